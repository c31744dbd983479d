// Stand-in for the framework's RequestObject: the URL, method and form parameters of one request.
package com.fommii.android.framework.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestObject {
    public enum METHOD { GET, POST }

    private String url;
    private METHOD method = METHOD.GET;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setMethod(METHOD method) {
        this.method = method;
    }

    public METHOD getMethod() {
        return method;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}

// Stand-in for the framework's DataObject (the framework is not in the repo and no registry
// serves it): a holder of named values, written from its callers.
package com.fommii.android.framework.dataobject;

import java.util.HashMap;
import java.util.Map;

public class DataObject {
    private final Map<String, Object> variables = new HashMap<>();

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }
}

// Stand-in for the framework's RequestHandler: sends one HTTP request off the main thread (POST
// as form-encoded parameters) and reports to its listeners on the main thread.
package com.fommii.android.framework.request;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestHandler {
    private final List<RequestCallback> listeners = new ArrayList<>();
    private String receiveString;

    public void addListener(RequestCallback callback) {
        listeners.add(callback);
    }

    public String getReceiveString() {
        return receiveString;
    }

    public void request(final RequestObject requestObject) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final RequestCallback.RequestStatus status = send(requestObject);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RequestCallback callback : new ArrayList<>(listeners)) {
                            callback.detectRequestStatus(RequestHandler.this, status);
                        }
                    }
                });
            }
        }).start();
    }

    private RequestCallback.RequestStatus send(RequestObject requestObject) {
        ConnectivityManager connectivity = (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return RequestCallback.RequestStatus.NoNetworkConnection;
        }
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> parameter : requestObject.getParameters().entrySet()) {
                if (form.length() > 0) form.append('&');
                String value = parameter.getValue() == null ? "" : parameter.getValue();
                form.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            boolean post = requestObject.getMethod() == RequestObject.METHOD.POST;
            String url = requestObject.getUrl();
            if (!post && form.length() > 0) url += (url.contains("?") ? "&" : "?") + form;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
                // Streamed: a request is sent once, never silently again.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            if (connection.getResponseCode() >= 400) {
                return RequestCallback.RequestStatus.Fail;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                receiveString = body.toString("UTF-8");
            }
            return RequestCallback.RequestStatus.Finish;
        } catch (Exception e) {
            return RequestCallback.RequestStatus.Fail;
        }
    }
}

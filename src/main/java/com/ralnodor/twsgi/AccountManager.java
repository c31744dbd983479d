/*
 * Keeps the login in the app's shared preferences and asks the server whether it still holds. The
 * static save and get methods go through read and write, which also remember the application
 * context that getDeviceId later needs, so some stored value must be read or written before the
 * first getDeviceId call. The single instance carries isCheckFinished, which checkLogin2Server
 * clears before posting the token and sets again on any request status. Only a finished request
 * with a parsable body reaches the callback, with true when the body's code is 200.
 */
package com.ralnodor.twsgi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fommii.android.framework.Commander;
import com.fommii.android.framework.request.RequestCallback;
import com.fommii.android.framework.request.RequestHandler;
import com.fommii.android.framework.request.RequestObject;

import org.json.JSONObject;

import java.util.UUID;

/**
 * The stored login (token, name, photo URL) and the server's check of it.
 */
public class AccountManager {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_NAME = "name";
    private static final String KEY_PHOTO_URL = "photo_url";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * One shared instance, so isCheckFinished is seen by every caller of instance().
     */
    private static final AccountManager accountManager = new AccountManager();
    /**
     * Set by every read and write; stays null until the first of them runs.
     */
    private static Context appContext = null;

    /** True while no login check is under way. */
    public boolean isCheckFinished = true;

    /**
     * Told whether the server accepted the stored token; never called when the request fails or
     * its answer cannot be parsed.
     */
    public interface AccountManagerCallback {
        void onIsLogin(boolean logined);
    }

    public static AccountManager instance() {
        return accountManager;
    }

    private static String read(Context context, String key) {
        appContext = context.getApplicationContext();
        return Constants.get(context, key);
    }

    private static void write(Context context, String key, String value) {
        appContext = context.getApplicationContext();
        Constants.set(context, key, value);
    }

    /**
     * A local check only: true whenever any token is stored, even one the server would reject.
     */
    public static boolean isLogin(Context context) {
        return getToken(context) != null;
    }

    public static void saveToken(Context context, String token) {
        write(context, KEY_TOKEN, token);
    }

    public static void saveName(Context context, String name) {
        write(context, KEY_NAME, name);
    }

    public static void savePhotoUrl(Context context, String url) {
        write(context, KEY_PHOTO_URL, url);
    }

    public static String getToken(Context context) {
        return read(context, KEY_TOKEN);
    }

    public static String getName(Context context) {
        return read(context, KEY_NAME);
    }

    /** An id of this installation, kept once made. */
    public static String getDeviceId() {
        // The id survives logout, since clearLogData removes only the token, name and photo URL.
        String id = read(appContext, KEY_DEVICE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            write(appContext, KEY_DEVICE_ID, id);
        }
        return id;
    }

    public void clearLogData(Activity activity) {
        Constants.preferences(activity).edit().remove(KEY_TOKEN).remove(KEY_NAME).remove(KEY_PHOTO_URL).apply();
    }

    public void doLogout(Activity activity) {
        // Cleared first, so receivers of the logout broadcast already read no token.
        clearLogData(activity);
        activity.sendBroadcast(new Intent(Constants.kLogoutSuccess));
    }

    /** Asks the server whether the stored token is still valid; answers on the main thread. */
    public void checkLogin2Server(Activity activity, final AccountManagerCallback callback) {
        isCheckFinished = false;
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject request = new RequestObject();
        request.setUrl(Constants.API_DOMAIN + Constants.API_CHECK_LOGIN);
        request.setMethod(RequestObject.METHOD.POST);
        request.addParameter("token", getToken(activity));
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                isCheckFinished = true;
                // Errors and other statuses end the check without calling back, leaving the caller
                // with no answer.
                if (requestStatus != RequestStatus.Finish) return;
                try {
                    // Any parse failure, such as a body that is not JSON or has no code, lands in
                    // the catch and is only logged.
                    callback.onIsLogin(new JSONObject(requestHandler.getReceiveString()).getInt("code") == 200);
                } catch (Exception e) {
                    android.util.Log.e("AccountManager", "check login: " + e);
                }
            }
        });
        handler.request(request);
    }
}

/*
 * Holds the server paths, broadcast actions and small helpers that pages share. Every stored
 * string lives in one private preferences file: get reads it and returns null when a key is
 * absent, and set writes with apply. Later reads in this process see the value at once, while the
 * disk write happens in the background. The API_GET and API_DO paths are relative, and callers
 * prefix API_DOMAIN; the login, search and page URLs already include it.
 */
package com.ralnodor.twsgi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import library.com.fommii.fmalertlib.FMAlertView;

/**
 * Server addresses, broadcast actions, stored values and the dialogs every page uses.
 */
public class Constants {
    public static final boolean dev = false;
    public static final String TEST_ACCOUNT = "reader";
    public static final String TEST_PASSWORD = "twsgi2026";

    /** The news server; the system property twsgi.server points it elsewhere (read once). */
    public static final String API_DOMAIN = System.getProperty("twsgi.server", "http://127.0.0.1:18080/");
    /**
     * Relative paths; AccountManager, for one, builds its URL as API_DOMAIN plus API_CHECK_LOGIN.
     */
    public static final String API_GET_NEWS_NUMBER = "api/news_number";
    public static final String API_GET_NEWS = "api/news";
    public static final String API_DO_SAVE_NEWS = "api/save_news";
    public static final String API_GET_SAVE_NEWS = "api/saved_news";
    public static final String API_DO_REMOVE_NEWS = "api/remove_news";
    public static final String API_GET_READ_BETA = "api/read";
    public static final String API_CHECK_LOGIN = "api/check_login";
    /**
     * Built at class initialisation, so these full URLs follow whatever API_DOMAIN held then.
     */
    public static final String API_LOGIN = API_DOMAIN + "api/login";
    public static final String API_SEARCH_NEWS = API_DOMAIN + "api/search";

    public static final String URL_CONTROL = API_DOMAIN + "page/control.html";
    public static final String URL_README = API_DOMAIN + "page/readme.html";
    public static final String URL_PRIVACY = API_DOMAIN + "page/privacy.html";
    public static final String URL_COPYRIGHT = API_DOMAIN + "page/copyright.html";
    public static final String URL_FAQ = API_DOMAIN + "page/faq.pdf";

    /**
     * Broadcast actions; doLogout sends kLogoutSuccess after clearing the stored login.
     */
    public static final String kLoginSuccess = "com.ralnodor.twsgi.kLoginSuccess";
    public static final String kLoginCancel = "com.ralnodor.twsgi.kLoginCancel";
    public static final String kLogoutSuccess = "com.ralnodor.twsgi.kLogoutSuccess";

    private static final String PREFERENCES = "twsgi";
    private static final String KEY_NEWS_NUMBER = "news_number_data";

    /**
     * Hands all arguments to the alert library unchanged.
     */
    public static AlertDialog ErrorAlertDialog(Activity activity, String title, String message, String positiveText, String neutralText,
                                               DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener neutralListener) {
        return FMAlertView.ErrorAlertDialog(activity, title, message, positiveText, neutralText, positiveListener, neutralListener);
    }

    /**
     * Returned unshown; the caller calls show and dismiss.
     */
    public static ProgressDialog ProgressDialog(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        return dialog;
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    /**
     * A null value removes the key, as SharedPreferences treats putString with null.
     */
    public static void set(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void setNewsNumberDataString(Context context, String data) {
        set(context, KEY_NEWS_NUMBER, data);
    }

    public static String getNewsNumberDataString(Context context) {
        return get(context, KEY_NEWS_NUMBER);
    }

    /** Milliseconds as "mm:ss": 83000 gives "01:23". */
    public static String convertAudioTime(int milliseconds) {
        // Integer division drops the remainder: 1999 gives "00:01", and 3599999 gives "59:59";
        // minutes past 99 just take more digits.
        int seconds = milliseconds / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}

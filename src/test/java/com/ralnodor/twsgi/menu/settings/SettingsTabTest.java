/*
 * Robolectric tests of the settings tab under main.fgSettings cover login and logout, the rows
 * that open pages, the shake that shows the version, and the login recheck when a page appears.
 * The login screen is not started by the host: openLogin takes the intent that the settings button
 * started, pauses the host through controller, and builds LoginActivity itself. A test must
 * therefore call controller.resume before the host shows the result of a login. broadcasts lists
 * every action the app has sent, which is how cancel and success are checked.
 */
package com.ralnodor.twsgi.menu.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnodor.twsgi.AccountManager;
import com.ralnodor.twsgi.AppTestBase;
import com.ralnodor.twsgi.Constants;
import com.ralnodor.twsgi.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

public class SettingsTabTest extends AppTestBase {

    private <T extends View> T find(int id) {
        return main.fgSettings.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void openSettings() {
        startApp();
        showTab(4);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    /** The settings button opens LoginActivity, which the host then starts. */
    private LoginActivity openLogin() {
        click(find(R.id.settings_btn_login));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The host is paused before the login screen is built. In the login test, resume followed
        // by idle is what brings the new button text and greeting.
        controller.pause();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void logInWith(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_edit_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_edit_password)).setText(password);
        click(login.findViewById(R.id.login_btn_login));
    }

    @Test
    public void loginSendsNothingWhenEmptyShowsTheServersReasonAndStoresTheLogin() {
        openSettings();
        assertEquals("會員登入", text(R.id.settings_btn_login));
        LoginActivity login = openLogin();
        // With either the account or the password empty, nothing is sent: no server reason appears
        // and the screen stays open.
        logInWith(login, Constants.TEST_ACCOUNT, "");
        logInWith(login, "", Constants.TEST_PASSWORD);
        settle();
        assertNull(alertWith("帳號或密碼錯誤")); // a request would have been refused
        assertFalse(login.isFinishing());

        // A wrong password shows the server's reason and stores no login.
        logInWith(login, Constants.TEST_ACCOUNT, "wrong");
        waitFor("the reason", () -> alertWith("帳號或密碼錯誤") != null);
        assertFalse(login.isFinishing());
        assertFalse(AccountManager.isLogin(app));

        logInWith(login, Constants.TEST_ACCOUNT, Constants.TEST_PASSWORD);
        // A correct login finishes the screen, broadcasts kLoginSuccess, and stores the name and
        // the photo URL.
        waitFor("the login", login::isFinishing);
        assertTrue(broadcasts().contains(Constants.kLoginSuccess));
        assertEquals("林讀者", AccountManager.getName(app));
        assertEquals(Constants.API_DOMAIN + "img/member.png", Constants.get(app, "photo_url"));
        controller.resume();
        idle();
        assertEquals("會員登出", text(R.id.settings_btn_login));
        assertEquals("林讀者，你好！", text(R.id.settings_txt_name));
    }

    @Test
    public void cancelAndBackBroadcastLoginCancelAndClose() {
        openSettings();
        LoginActivity login = openLogin();
        click(login.findViewById(R.id.login_btn_cancel));
        assertTrue(login.isFinishing());
        // Both cancel and the back key finish the screen and broadcast kLoginCancel, so the list
        // grows by one action each time.
        assertEquals(List.of(Constants.kLoginCancel), broadcasts());
        login = openLogin();
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
        assertEquals(List.of(Constants.kLoginCancel, Constants.kLoginCancel), broadcasts());
    }

    @Test
    public void logoutAsksFirstThenClearsTheLoginAndThePageRefreshes() throws Exception {
        logIn();
        openSettings();
        showTab(0);
        showTab(4);
        // After the tab is left and shown again, exactly one receiver for kLogoutSuccess is
        // registered.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Constants.kLogoutSuccess)).size());
        assertEquals("林讀者，你好！", text(R.id.settings_txt_name));
        click(find(R.id.settings_btn_login));
        // Here the negative button keeps the login and the neutral button logs out.
        alertWith("您確定要登出帳號嗎?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(AccountManager.isLogin(app));
        click(find(R.id.settings_btn_login));
        alertWith("您確定要登出帳號嗎?").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(AccountManager.isLogin(app));
        assertEquals("會員登入", text(R.id.settings_btn_login));
        assertEquals("訪客，你好！", text(R.id.settings_txt_name));
    }

    @Test
    public void eachRowOpensItsPageThePdfGoesToAViewerAndCloseReturns() {
        openSettings();
        int[] rows = {R.id.linear_control, R.id.linear_readme, R.id.linear_privacy, R.id.linear_copyright};
        String[] urls = {Constants.URL_CONTROL, Constants.URL_README, Constants.URL_PRIVACY, Constants.URL_COPYRIGHT};
        for (int i = 0; i < rows.length; i++) {
            click(find(rows[i]));
            idle();
            // Each row loads its URL into web_content. Close removes the web view, so find returns
            // null before the next row is clicked.
            assertEquals(urls[i], shadowOf((WebView) find(R.id.web_content)).getLastLoadedUrl());
            click(find(R.id.web_btn_close));
            idle();
            assertNull(find(R.id.web_content));
        }
        // The FAQ goes to a viewer as an ACTION_VIEW intent with the PDF MIME type, and no web
        // view opens.
        click(find(R.id.linear_faq));
        idle();
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Constants.URL_FAQ, viewer.getDataString());
        assertNull(find(R.id.web_content));
    }

    @Test
    public void aShakeShowsTheVersionOnceAndAWeakMovementNothing() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        openSettings();
        // A reading near gravity, then a small change from it, do not count as a shake, so no
        // version alert appears.
        move(sensors, accelerometer, 0, 0, 9.8f);
        move(sensors, accelerometer, 0.5f, 0.2f, 9.6f);
        assertNull(alertWith("目前版本號:1.0.0"));

        move(sensors, accelerometer, 60, 60, 60);
        AlertDialog version = alertWith("目前版本號:1.0.0");
        assertNotNull(version);
        // Further strong movements show no second dialog: the number of shown dialogs stays the
        // same.
        move(sensors, accelerometer, -60, -60, -60);
        int shown = ShadowDialog.getShownDialogs().size();
        move(sensors, accelerometer, 60, 60, 60);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private void move(SensorManager sensors, Sensor sensor, float x, float y, float z) throws InterruptedException {
        // The events are spaced 100 ms apart in real time. idle then runs whatever the listener
        // posted to the main looper.
        Thread.sleep(100);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
        idle();
    }

    @Test
    public void aPageThatAppearsRechecksTheLoginAndLogsOutWhenTheServerSaysNo() throws Exception {
        logIn();
        openSettings();
        showTab(2);
        settle();
        assertTrue(AccountManager.isLogin(app));
        assertNull(alertWith("你的帳號已被登出"));

        // Once the server revokes the account's tokens, showing the settings page rechecks the
        // login. The check fails, so the app logs out and the greeting changes to the guest one.
        server.revokeTokens(Constants.TEST_ACCOUNT);
        showTab(4);
        waitFor("the logout", () -> alertWith("你的帳號已被登出") != null);
        assertFalse(AccountManager.isLogin(app));
        assertEquals("訪客，你好！", text(R.id.settings_txt_name));
    }
}

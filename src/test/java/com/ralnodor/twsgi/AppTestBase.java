/*
 * Base for tests that drive the app through Robolectric against a local news server at API_DOMAIN,
 * started before each test and stopped after it. The helpers advance the main looper by small
 * steps and draw a frame each time, so posted work, delayed runnables and drawing-time animations
 * all make progress. waitFor repeats this until a condition holds, since server answers arrive on
 * other threads. Touch helpers send real motion-event sequences, and logIn stores a login fetched
 * straight from the server. The empty shadow classes replace Robolectric's own shadows for the tab
 * and activity-group classes, so their framework code runs.
 */
package com.ralnodor.twsgi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ActivityThread;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;


import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

/**
 * Starts the news-server stand-in and the app as a user does (MainTabActivity), on a host where
 * the real TabHost runs its tab activities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.HostTabHost.class, AppTestBase.HostTabSpec.class, AppTestBase.HostTabActivity.class,
        AppTestBase.HostActivityGroup.class, AppTestBase.HostSdkSandbox.class})
public abstract class AppTestBase {
    protected NewsServer server;
    protected MainTabActivity main;
    protected ActivityController<MainTabActivity> controller;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Framework code that asks the activity thread for its system context gets the
        // application's base context instead of its default.
        ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext", ((ContextWrapper) app).getBaseContext());
        server = new NewsServer(Constants.API_DOMAIN).start();
        // The AccountManager instance outlives a test, so a check left running by an earlier test
        // must not carry over.
        AccountManager.instance().isCheckFinished = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainTabActivity startApp() {
        // A finger, not a keypad, drives the app.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
        // setup runs create, start and resume and makes the window visible, so the tab host starts
        // the first tab's activity.
        controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    protected void showTab(int index) {
        // Goes through the click listener MainTabActivity sets, so switching here also sets
        // popToRoot.
        main.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
        idle();
    }

    /** From the news tab's issue page or page reader: list mode, the first version, its n-th article. */
    protected void openFromListMode(int n) {
        click(main.fgNews.findViewById(R.id.btn_listmode));
        settle();
        ExpandableListView list = main.fgNews.findViewById(R.id.list_expand);
        // Row 0 is the first version's group; tapping it expands the group so its articles follow
        // from row 1, and article n sits at row 1 + n.
        clickRow(list, 0);
        clickRow(list, 1 + n);
        settle();
    }

    /** Runs the main looper until the condition holds (answers come from other threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Fails after 15 seconds of wall time, checking after every idle step and 20 ms sleep.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            pause(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs what is due on the main looper, frames and short delays included. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        drawFrame();
    }

    /** A frame: the drawing clock advances as the display's does, and the screen is drawn. */
    protected Bitmap drawFrame() {
        if (main == null) return null;
        View screen = main.getWindow().getDecorView();
        // Animations timed by drawing time read mDrawingTime, so setting it to now lets them
        // advance on each frame.
        ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // At least 1 by 1, since a bitmap cannot have a zero side before the window is laid out.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(frame));
        return frame;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets animations such as a pager's scroll run their frames to the end. */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            // Ten rounds give one second of looper time and about 300 ms of real time for other
            // threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawFrame();
            pause(30);
        }
    }

    protected void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Five moves 10 ms apart; from y 50 to 350 they pass 110, 170, 230, 290 and 350.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
        }
        // The finger rests before it lifts: no fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 510, MotionEvent.ACTION_UP, toX, toY, 0));
        settle();
    }

    /** A finger moves a list's content up by about its height. */
    protected void swipeUp(AbsListView list) {
        // From 10 pixels above the bottom to 10 pixels below the top.
        drag(list, 100, list.getHeight() - 10, 100, 10);
    }

    /** Swipes a list back to its top row. */
    protected void scrollToTop(AbsListView list) {
        // At most six swipes, stopping once the list cannot scroll further up.
        for (int i = 0; i < 6 && list.canScrollList(-1); i++) drag(list, 100, 10, 100, list.getHeight() - 10);
    }

    /**
     * Pulls the layout down until it refreshes. The layout tells its listener at the end of its
     * circle's animation, which Robolectric's view-animation shadow never reports to the view;
     * so that last step is taken here.
     */
    protected void pullToRefresh(SwipeRefreshLayout layout) {
        // A 300-pixel pull starting at y 50; the assert below checks that it started the refresh.
        drag(layout, 100, 50, 100, 350);
        assertTrue(layout.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    /** Taps a row of a list, as a user's tap reaches the list's item-click handling. */
    protected void clickRow(AbsListView list, int position) {
        idle();
        // The row must be on screen: positions count from the list's start, while children count
        // from the first visible row.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A showing alert whose message is the given text, or null. */
    protected static AlertDialog alertWith(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a dialog without a message into "null", so such a dialog
            // matches only that text.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Logs the test account in with the server and stores the login as LoginActivity does. */
    protected String logIn() throws Exception {
        // Posts the form straight to the server, bypassing the login page.
        JSONObject data = new JSONObject(post(Constants.API_LOGIN, "account=" + Constants.TEST_ACCOUNT + "&password=" + Constants.TEST_PASSWORD)).getJSONObject("data");
        // Written through the application context, which also gives AccountManager the context
        // getDeviceId uses.
        AccountManager.saveToken(app, data.getString("token"));
        AccountManager.saveName(app, data.getString("name"));
        return data.getString("token");
    }

    protected static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter reads the whole body as one token; an empty body makes next throw.
            return scanner.useDelimiter("\\A").next();
        }
    }

    protected static void click(View view) {
        view.performClick();
    }

    // No implementation methods, so the real TabHost code runs in place of Robolectric's default
    // shadow.
    @Implements(TabHost.class)
    public static class HostTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class HostTabSpec {
    }

    @Implements(TabActivity.class)
    public static class HostTabActivity extends ShadowActivity {
    }

    // Same for ActivityGroup, so the real child-activity handling runs.
    @Implements(ActivityGroup.class)
    public static class HostActivityGroup extends ShadowActivity {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class HostSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Every intent is treated as an ordinary activity intent, never as one for the SDK
            // sandbox.
            return false;
        }
    }
}

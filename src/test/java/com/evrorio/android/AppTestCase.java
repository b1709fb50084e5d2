package com.evrorio.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrorio.android.global.ParseApp;
import com.evrorio.android.model.User;
import com.evrorio.android.util.BusUtils;
import com.evrorio.android.util.StringUtils;
import com.parse.ParseConfig;
import com.parse.ParseTestReset;
import com.squareup.otto.Bus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the app runs as its manifest makes it (App, Parse against the stand-ins),
 * and these helpers wait for its background work and start the screens it asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Granted at install on a device; Parse's saveEventually needs it. */
    @Before
    public void grantNetworkState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Lets the app's start-up calls finish, so that none calls back into the next test, then resets Parse. */
    @After
    public void resetParse() {
        if (((App) RuntimeEnvironment.getApplication()).parseInitialized()) {
            waitFor("the app's config and activities", () -> ParseConfig.getCurrentConfig().getInt("requiredVersionCode") > 0
                    && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                            .anyMatch(i -> ParseApp.Action.PARSE_INITIALIZED.equals(i.getAction())));
        }
        ParseTestReset.reset();
        forgetBusSubscribers();
    }

    /** Screens a test leaves resumed stay on the app's one bus; the next test must not reach them. */
    private static void forgetBusSubscribers() {
        try {
            Field handlers = Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(BusUtils.getInstance())).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is posted to the main thread until nothing is left. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run while background work goes on, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets the main thread run for a while, for background work that leaves no sign when it is done. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    /** Starts, resumes and shows the activity an intent names, as the platform would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The platform dialog fragments the activity shows. */
    public static List<DialogFragment> dialogs(Activity activity) {
        List<DialogFragment> dialogs = new ArrayList<>();
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                dialogs.add((DialogFragment) f);
            }
        }
        return dialogs;
    }

    /** The message of the dialog shown last, or null when none shows. */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Whether the view or one inside it shows the text (a snackbar, say). */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Presses a button of an alert dialog. */
    public static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** What the Parse stand-in holds under a REST path, read with the master key. */
    public static JSONObject server(String path) throws Exception {
        return rest("GET", path, null, null);
    }

    /** A call to the Parse stand-in's REST API, with the master key or else a user's session. */
    public static JSONObject rest(String method, String path, Object body, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.parse.com/1/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", ParseApp.Development.APP_ID);
        c.setRequestProperty("X-Parse-Client-Key", ParseApp.Development.CLIENT_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty(session == null ? "X-Parse-Master-Key" : "X-Parse-Session-Token",
                session == null ? "stub-master-key" : session);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        return new JSONObject(StringUtils.convertInputStream(c.getInputStream()));
    }

    /**
     * Ends a session on the server, as a log-out elsewhere does. A request still under way may
     * leave the session in the server's cache for a few seconds, so this waits until a query with
     * it is refused.
     */
    public static void endSession(String session) throws Exception {
        rest("POST", "logout", new JSONObject(), session);
        waitFor("the server to refuse the ended session", () -> {
            try {
                rest("GET", "classes/Fireteam?limit=0", null, session);
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }

    /** Signs up a new user of the stand-in with a unique email, logged in as the current user. */
    public static User signUp(String gamertag, String console) throws Exception {
        User user = new User();
        String email = "user" + System.nanoTime() + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret1");
        user.put("gamertag", gamertag);
        user.put("console", console);
        user.signUp();
        return user;
    }
}

/*
 * Drives the settings screens, the Xbox Live connection and the web view under Robolectric, then
 * checks what the server and the screens show. Each test signs up a fresh user and opens one
 * settings section, usually through settings(row). Saves and lookups finish asynchronously, so
 * results are polled with waitFor and read back through server(). The Xbox Live state depends on a
 * session cookie kept in CookieManager under XBLConnection.URL_MESSAGE: signIn puts it there and
 * disconnecting removes it. The web view is opened through BaseActivity's startWebViewForResult,
 * and its result is handed back by hand with receiveResult.
 */
package com.evrorio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorio.android.model.User;
import com.evrorio.android.service.XBLConnection;
import com.evrorio.android.ui.BaseActivity;
import com.evrorio.android.ui.FireteamViewActivity;
import com.evrorio.android.ui.SettingsActivity;
import com.evrorio.android.ui.SettingsGuardiansFragment;
import com.evrorio.android.ui.WebViewActivity;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, the Xbox Live connection and the web view. */
public class SettingsTest extends AppTestCase {

    /**
     * Membership ids the server should store for the gamertags StubXboxPlayer and StubXboxFriend;
     * on Xbox, the first account loads three guardians and the second loads two.
     */
    static final String XBOX_PLAYER = "4611686018400000001";
    static final String XBOX_FRIEND = "4611686018400000003";

    /** Opens the settings as the lobby's menu does and taps a row of the list. */
    private static SettingsActivity settings(int row) {
        // start comes from AppTestCase; the row click opens a section fragment, and idle() lets
        // that transaction commit before the caller looks up the section's views.
        SettingsActivity a = (SettingsActivity) start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        a.findViewById(row).performClick();
        idle();
        return a;
    }

    /**
     * A status label stays empty until its check finishes, so the tests wait for a non-empty text
     * before comparing it.
     */
    private static String text(BaseActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileSavesEmailConsoleGamertagAndNotifications() throws Exception {
        final User user = signUp("StubXboxPlayer", "PlayStation 4");
        final String me = "users/" + user.getObjectId();
        SettingsActivity a = settings(R.id.settings_account);
        EditText email = (EditText) a.findViewById(R.id.settings_account_email_input);
        EditText gamertag = (EditText) a.findViewById(R.id.settings_account_gamertag_input);

        // A field is saved when it loses focus, so each edit is followed by moving focus to the
        // other field; the incomplete address is refused with a toast.
        email.requestFocus();
        email.setText("guardian@");
        gamertag.requestFocus();
        assertEquals(a.getString(R.string.error_email_invalid), ShadowToast.getTextOfLatestToast());

        // nanoTime makes the address unique between runs, so it cannot collide with an account
        // left on the server.
        final String newEmail = "new" + System.nanoTime() + "@example.com";
        email.requestFocus();
        // The address is typed in upper case, but the wait below expects the lower-case form, and
        // the username must equal the email too.
        email.setText(newEmail.toUpperCase());
        gamertag.requestFocus();
        waitFor("the email saved", () -> newEmail.equals(server(me).optString("email")));
        assertEquals(newEmail, server(me).getString("username"));

        // A taken email is refused and taken back, so the next save goes through.
        String taken = "taken" + System.nanoTime() + "@example.com";
        // Creates a second account over REST that already owns the address, so saving it here has
        // to be refused.
        rest("POST", "users", LobbyTest.json("username", taken, "password", "secret1", "email", taken), "");
        email.requestFocus();
        email.setText(taken);
        gamertag.requestFocus();
        waitFor("the refusal", () -> a.getString(R.string.error_email_taken).equals(ShadowToast.getTextOfLatestToast()));
        // Puts the saved address back, so later focus changes do not resend the refused one.
        email.setText(newEmail);

        ((Spinner) a.findViewById(R.id.settings_account_console_input)).setSelection(0);
        waitFor("the membership on Xbox", () -> XBOX_PLAYER.equals(server(me).optString("bungieMembershipId")));
        assertEquals("XBOX One", server(me).getString("console"));
        waitFor("the guardians loaded", () -> User.getCurrent().getGuardians().size() == 3);

        // The new gamertag is saved when focus moves to the email field, and it has a different
        // membership with two guardians.
        gamertag.setText("StubXboxFriend");
        email.requestFocus();
        waitFor("the membership of the new gamertag", () -> XBOX_FRIEND.equals(server(me).optString("bungieMembershipId")));
        assertEquals("StubXboxFriend", server(me).getString("gamertag"));
        waitFor("the guardians loaded", () -> User.getCurrent().getGuardians().size() == 2);

        CheckBox notifications = (CheckBox) a.findViewById(R.id.notifications_input);
        // Notifications start off; the click sets pushEnabled on the installation, and the
        // objectId check is there because the installation has no id until it is saved.
        assertFalse(notifications.isChecked());
        notifications.performClick();
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        waitFor("pushEnabled saved", () -> installation.getObjectId() != null
                && server("installations/" + installation.getObjectId()).optBoolean("pushEnabled"));
    }

    @Test
    public void guardiansShowAndRefreshByMenuAndSwipe() throws Exception {
        // The membership id is saved up front, so the guardians fragment loads XBOX_PLAYER's three
        // banners when it opens.
        User user = signUp("StubXboxPlayer", "XBOX 360");
        user.put("bungieMembershipId", XBOX_PLAYER);
        user.save();
        SettingsActivity a = settings(R.id.settings_guardians);
        final SettingsGuardiansFragment guardians = (SettingsGuardiansFragment)
                a.getSupportFragmentManager().findFragmentById(R.id.root_container);
        waitFor("three banners", () -> banners(guardians) == 3);

        // Changes only the in-memory user, so the next refresh is what loads the other account's
        // banners.
        User.getCurrent().setBungieMembershipId(XBOX_FRIEND);
        shadowOf(a).clickMenuItem(R.id.menu_action_refresh);
        waitFor("the other account's two banners", () -> banners(guardians) == 2);

        User.getCurrent().setBungieMembershipId(XBOX_PLAYER);
        // Robolectric cannot perform a swipe, so the listener is read from SwipeRefreshLayout's
        // private field; the fragment's root view is that layout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(guardians.getView())).onRefresh();
        waitFor("three banners again", () -> banners(guardians) == 3);
    }

    /**
     * Before the first load the adapter is null, which counts as zero banners.
     */
    private static int banners(SettingsGuardiansFragment f) {
        ListAdapter adapter = f.getListAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The sign-in pages leave the session cookie in the web view's store. */
    private static void signIn() throws Exception {
        // Reading the header sends the sign-in request, and its Set-Cookie value is stored under
        // URL_MESSAGE, which is where the app looks for a session.
        HttpURLConnection signIn = (HttpURLConnection) new URL(XBLConnection.URL_LOGIN).openConnection();
        CookieManager.getInstance().setCookie(XBLConnection.URL_MESSAGE, signIn.getHeaderField("Set-Cookie"));
    }

    @Test
    public void xboxLiveConnectsThroughTheLoginPageAndDisconnects() throws Exception {
        signUp("StubXboxPlayer", "XBOX One");
        final SettingsActivity a = settings(R.id.settings_xbox_live);
        // The screen checks for a session on opening; with no cookie yet, the status is
        // disconnected.
        waitFor("the status checked", () -> text(a, R.id.xbl_status).length() > 0);
        assertEquals(a.getString(R.string.label_disconnected), text(a, R.id.xbl_status));

        // While disconnected, the button starts WebViewActivity for a result with URL_MESSAGE.
        a.findViewById(R.id.xbl_connect).performClick();
        Intent login = shadowOf(a).getNextStartedActivity();
        Activity page = start(login);
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals(XBLConnection.URL_MESSAGE, shadowOf(web).getLastLoadedUrl());
        signIn();
        // The Robolectric web view loads nothing, so the page-finished callback is called by hand;
        // with the cookie now present, the page finishes with a result.
        shadowOf(web).getWebViewClient().onPageFinished(web, XBLConnection.URL_MESSAGE);
        assertTrue(page.isFinishing());
        // Robolectric does not deliver activity results by itself, so the login page's result is
        // passed to the settings screen here.
        shadowOf(a).receiveResult(login, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(a.getString(R.string.label_connected), text(a, R.id.xbl_status));

        // Auto-send is switched on and the section is left and reopened, so the check below reads
        // the stored value and not the live checkbox.
        a.findViewById(R.id.xbl_auto_send).performClick();
        a.onBackPressed();
        idle();
        a.findViewById(R.id.settings_xbox_live).performClick();
        idle();
        assertTrue(((CheckBox) a.findViewById(R.id.xbl_auto_send)).isChecked());
        waitFor("the session checked", () -> text(a, R.id.xbl_status).length() > 0);
        assertEquals(a.getString(R.string.label_connected), text(a, R.id.xbl_status));

        // While connected, the same button asks before disconnecting; confirming clears the
        // cookie, sets the status and shows a toast.
        a.findViewById(R.id.xbl_connect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(CookieManager.getInstance().getCookie(XBLConnection.URL_MESSAGE));
        assertEquals(a.getString(R.string.label_disconnected), text(a, R.id.xbl_status));
        assertEquals(a.getString(R.string.dialog_message_xbl_disconnect_success), ShadowToast.getTextOfLatestToast());

        a.onBackPressed();
        idle();
        a.findViewById(R.id.settings_about).performClick();
        idle();
        // The about section's fragment has a TextView as its root view.
        TextView about = (TextView) a.getSupportFragmentManager().findFragmentById(R.id.root_container).getView();
        assertEquals(a.getString(R.string.about_text), about.getText().toString());
    }

    @Test
    public void xboxLiveOpenedDirectlyOrRecreatedDisconnects() throws Exception {
        signUp("StubXboxPlayer", "XBOX One");
        // EXTRA_SECTION opens the Xbox Live section directly; the first pass sets the activity up
        // and the second recreates it.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SettingsActivity.class).putExtra(SettingsActivity.EXTRA_SECTION, SettingsActivity.XBOX_LIVE));
        for (int i = 0; i < 2; i++) {
            // The previous pass's disconnect removed the cookie, so each pass signs in again.
            signIn();
            SettingsActivity a = (i == 0 ? c.setup() : c.recreate()).get();
            // After recreation, only the restored section fragment may be present; a second one
            // would be added on top of it.
            assertEquals(1, a.getSupportFragmentManager().getFragments().size());
            waitFor("the session checked", () -> a.getString(R.string.label_connected).equals(text(a, R.id.xbl_status)));
            a.findViewById(R.id.xbl_connect).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(a.getString(R.string.label_disconnected), text(a, R.id.xbl_status));
        }
    }

    @Test
    public void webViewLoadsItsUrlElseTheFireteamViewToastsInvalidUrl() throws Exception {
        Activity fireteam = start(new Intent(RuntimeEnvironment.getApplication(), FireteamViewActivity.class));
        // The method is not public, so it is made accessible and called on the fireteam screen,
        // which then receives the result.
        Method open = BaseActivity.class.getDeclaredMethod("startWebViewForResult", String.class, String.class);
        open.setAccessible(true);

        open.invoke(fireteam, "https://account.xbox.com/Messages?gamertag=StubXboxPlayer", "Xbox Live");
        Activity page = start(shadowOf(fireteam).getNextStartedActivity());
        assertEquals("https://account.xbox.com/Messages?gamertag=StubXboxPlayer",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // An empty URL makes WebViewActivity finish at once with RESULT_INVALID_URL, and the
        // fireteam screen answers that result with a toast.
        open.invoke(fireteam, "", "Xbox Live");
        Intent none = shadowOf(fireteam).getNextStartedActivity();
        page = start(none);
        assertTrue(page.isFinishing());
        assertEquals(WebViewActivity.RESULT_INVALID_URL, shadowOf(page).getResultCode());
        shadowOf(fireteam).receiveResult(none, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(fireteam.getString(R.string.error_invalid_url), ShadowToast.getTextOfLatestToast());
    }
}

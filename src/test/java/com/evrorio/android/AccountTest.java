/*
 * Drives the account screens through Robolectric against the Parse server the tests call: each
 * test launches the app, fills the login activity's fields by view id, presses buttons and waits
 * for toasts, dialogs or the next started activity. loginForm records the launched activity and
 * its login intent in mMain and mLoginIntent, and afterLogin reads both, so afterLogin must follow
 * loginForm in the same test. Results are checked in the UI and also by reading the saved user and
 * installation back over REST. Accounts stay on the server after a test, so every email carries
 * System.nanoTime() to stay unique.
 */
package com.evrorio.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.evrorio.android.model.User;
import com.evrorio.android.ui.AccountChangePasswordDialog;
import com.evrorio.android.ui.AccountForgotPasswordFragment;
import com.evrorio.android.ui.AccountLoginActivity;
import com.evrorio.android.ui.AccountLoginFragment;
import com.evrorio.android.ui.AccountLogoutDialog;
import com.evrorio.android.ui.AccountSignupAnonymousFragment;
import com.evrorio.android.ui.BaseActivity;
import com.evrorio.android.ui.FireteamActivitySelectActivity;
import com.evrorio.android.ui.SettingsActivity;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static com.evrorio.android.LaunchTest.launch;
import static com.evrorio.android.LaunchTest.next;
import static com.evrorio.android.LaunchTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: sign up, log in, forgot password, anonymous completion, log out, change password. */
public class AccountTest extends AppTestCase {

    /**
     * The activity launch(null) returned; afterLogin hands it the login form's result and reads
     * the screen it opens next.
     */
    private Activity mMain;
    /**
     * The intent that activity started for the login form; the result is delivered back against
     * this same intent.
     */
    private Intent mLoginIntent;

    /** Launches the app with no user and opens the login form it asks for. */
    private AccountLoginActivity loginForm() {
        mMain = launch(null);
        // next reads the intent the launched activity started, which here is the login form's.
        mLoginIntent = next(mMain);
        // start uses setup(), so the form is created, resumed and visible before any field is
        // typed.
        return (AccountLoginActivity) start(mLoginIntent);
    }

    /** Hands the login form's result back to MainActivity, which opens the next screen. */
    private Intent afterLogin(Activity form, int resultCode) {
        // The form finishes only after its background Parse call returns, so this polls rather
        // than idling once; the result code then shows which branch the form took.
        waitFor("the login form to close", form::isFinishing);
        assertEquals(resultCode, shadowOf(form).getResultCode());
        // Robolectric does not pass results between activities, so the recorded result is
        // delivered to MainActivity by hand before reading what it starts next.
        shadowOf(mMain).receiveResult(mLoginIntent, resultCode, null);
        return next(mMain);
    }

    /**
     * Sets the text by view id; if the current layout has no such view, findViewById gives null
     * and setText throws a NullPointerException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // idle runs only what the click posted to the main thread; work on background threads may
        // still be pending, which is why callers wait with waitFor afterwards.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void clickForToast(Activity activity, int button, String toast) {
        // Resetting first means a toast left over from an earlier click with the same text cannot
        // satisfy the wait.
        ShadowToast.reset();
        click(activity, button);
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(int resource) {
        // Expected texts come from the app's resources so the checks follow string changes; a few
        // messages are compared as literals instead.
        return RuntimeEnvironment.getApplication().getString(resource);
    }

    /** An account that exists on the server while no one is logged in; gives its email. */
    private static String existingAccount() throws Exception {
        // Signing up through the SDK makes this user current; logging out leaves the account on
        // the server with no user in the app, so the next launch asks for the login form.
        String email = signUp("StubXboxFriend", "XBOX One").getEmail();
        ParseUser.logOut();
        return email;
    }

    @Test
    public void signUpCreatesTheAccountAndOpensTheLobbyWithTheWelcome() throws Exception {
        AccountLoginActivity form = loginForm();
        // nanoTime keeps the address unique across runs against the same server, and the mixed
        // case lets the check below see that the username was saved in lowercase.
        String email = "Signup" + System.nanoTime() + "@Example.com";
        type(form, R.id.login_email_input, email);
        type(form, R.id.login_password_input, "secret1");
        click(form, R.id.signup_button);
        // The sign-up form takes the email and password over.
        type(form, R.id.signup_gamertag_input, "StubXboxPlayer");
        ((Spinner) form.findViewById(R.id.signup_console_input)).setSelection(0);
        // Joining signs up in the background; the expected result is RESULT_OK_SHOW_WELCOME rather
        // than plain RESULT_OK, and the lobby started next must then show the welcome dialog.
        click(form, R.id.signup_join_button);
        Intent lobby = afterLogin(form, AccountLoginActivity.RESULT_OK_SHOW_WELCOME);

        User user = User.getCurrent();
        // The saved user is read back over REST, so these checks cover what reached the server:
        // the email lowercased as username, plus the gamertag and the console that setSelection(0)
        // picked.
        JSONObject saved = server("users/" + user.getObjectId());
        assertEquals(email.toLowerCase(), saved.getString("username"));
        assertEquals("StubXboxPlayer", saved.getString("gamertag"));
        assertEquals("XBOX One", saved.getString("console"));
        // The installation is saved in the background and may have no object id yet, so the id is
        // checked for null before querying; the wait ends only when push is enabled, the
        // installation points at the new user and its channels match.
        waitFor("the installation with user, push and broadcast channel", () -> {
            String id = ParseInstallation.getCurrentInstallation().getObjectId();
            JSONObject installation = id == null ? null : server("installations/" + id);
            return installation != null && installation.optBoolean("pushEnabled")
                    && user.getObjectId().equals(installation.getJSONObject("User").getString("objectId"))
                    && "[\"\"]".equals(String.valueOf(installation.optJSONArray("channels")));
        });

        // screen gives the class name the lobby intent targets; starting that intent must then
        // show the welcome message.
        assertEquals(FireteamActivitySelectActivity.class.getName(), screen(lobby));
        start(lobby);
        assertEquals(text(R.string.dialog_message_welcome), latestDialogMessage());
    }

    @Test
    public void signUpToastsEachEmptyFieldAShortPasswordAndATakenEmail() throws Exception {
        // The taken address belongs to a real account, so the last click reaches the server's
        // duplicate check instead of failing locally.
        String taken = existingAccount();
        AccountLoginActivity form = loginForm();
        click(form, R.id.signup_button);
        // Each click, with one more field filled, expects the next error, so this sequence fixes
        // the order of the form's checks: email, password, password length, gamertag, console,
        // then the server.
        clickForToast(form, R.id.signup_join_button, text(R.string.error_email_required));
        // Typed in upper case, yet the final click still expects the taken-email error for this
        // address.
        type(form, R.id.signup_email_input, taken.toUpperCase());
        clickForToast(form, R.id.signup_join_button, text(R.string.error_password_required));
        type(form, R.id.signup_password_input, "12345");
        // Five characters must be refused; this message is compared as a literal, not as a
        // resource.
        clickForToast(form, R.id.signup_join_button, "The password needs at least 6 characters.");
        type(form, R.id.signup_password_input, "secret1");
        clickForToast(form, R.id.signup_join_button, text(R.string.error_gamertag_required));
        type(form, R.id.signup_gamertag_input, "StubXboxFriend");
        // Until setSelection(0) below, the console error is expected, so the spinner's starting
        // selection must not count as a chosen console.
        clickForToast(form, R.id.signup_join_button, text(R.string.error_console_required));
        ((Spinner) form.findViewById(R.id.signup_console_input)).setSelection(0);
        clickForToast(form, R.id.signup_join_button, text(R.string.error_email_taken));
        // A refused sign-up must leave no current user behind.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void logInToastsEmptyFieldsAndAWrongPasswordThenOpensTheLobby() throws Exception {
        String email = existingAccount();
        AccountLoginActivity form = loginForm();
        clickForToast(form, R.id.login_button, text(R.string.error_email_required));
        // Typed in upper case, yet the log-in below is expected to succeed and give back the
        // account's stored email.
        type(form, R.id.login_email_input, email.toUpperCase());
        clickForToast(form, R.id.login_button, text(R.string.error_password_required));
        type(form, R.id.login_password_input, "wrong12");
        // A wrong password gives the failed-login toast and keeps the form open for another try.
        clickForToast(form, R.id.login_button, text(R.string.error_login_failed));
        type(form, R.id.login_password_input, "secret1");
        click(form, R.id.login_button);
        // Plain RESULT_OK marks a returning user rather than a new one.
        Intent lobby = afterLogin(form, Activity.RESULT_OK);
        assertEquals(email, User.getCurrent().getEmail());
        assertEquals(FireteamActivitySelectActivity.class.getName(), screen(lobby));
        // The lookup defaults to true, so a missing extra fails this check as surely as a true
        // one: the lobby intent must say explicitly not to show the welcome.
        assertFalse(lobby.getBooleanExtra(FireteamActivitySelectActivity.EXTRA_SHOW_WELCOME, true));
    }

    @Test
    public void forgotPasswordMailsTheResetAndReturnsToTheLoginForm() throws Exception {
        String email = existingAccount();
        AccountLoginActivity form = loginForm();
        click(form, R.id.forgot_password_button);
        // Forgot password swaps the fragment in fragment_container instead of starting another
        // activity.
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountForgotPasswordFragment);
        clickForToast(form, R.id.login_help_submit, text(R.string.error_email_required));
        type(form, R.id.login_help_email_input, email);
        // With a valid address the success toast shows and the login fragment comes back into the
        // same container.
        clickForToast(form, R.id.login_help_submit, text(R.string.dialog_message_forgot_password_success));
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountLoginFragment);
        // Sent mail is appended to this file, one JSON object per line; the path is relative to
        // the working directory of the test process.
        Path mails = Paths.get("stubs/.run/mail.jsonl");
        // The file may not exist before the first mail and may be written after the toast shows,
        // so existence and the recipient line are polled together.
        waitFor("the reset mail", () -> Files.exists(mails)
                && new String(Files.readAllBytes(mails), "UTF-8").contains("\"to\":\"" + email + "\""));
    }

    @Test
    public void anAnonymousUserCompletesTheAccountFromTheLaunch() throws Exception {
        // waitForCompletion blocks until the anonymous log-in is done, so the launch sees an
        // anonymous current user.
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        AccountLoginActivity form = loginForm();
        // The request code travels as an intent extra; with 0 as the default, a missing extra
        // fails the check.
        assertEquals(BaseActivity.LOGIN_ANONYMOUS_REQUEST, mLoginIntent.getIntExtra(AccountLoginActivity.EXTRA_REQUEST_CODE, 0));
        // For an anonymous user the form opens on the anonymous sign-up fragment instead of the
        // login one.
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AccountSignupAnonymousFragment);

        String email = "Anonymous" + System.nanoTime() + "@Example.com";
        type(form, R.id.signup_email_input, email);
        type(form, R.id.signup_password_input, "12345");
        // The same minimum length is enforced here as in the ordinary sign-up.
        clickForToast(form, R.id.signup_join_button, "The password needs at least 6 characters.");
        type(form, R.id.signup_password_input, "secret1");
        click(form, R.id.signup_join_button);
        Intent lobby = afterLogin(form, Activity.RESULT_OK);
        // Completing the account must leave the user no longer linked as anonymous.
        assertFalse(ParseAnonymousUtils.isLinked(User.getCurrent()));
        assertEquals(FireteamActivitySelectActivity.class.getName(), screen(lobby));

        // The login form lowercases the email it logs in with.
        ParseUser.logOut();
        // The address was typed with upper case; logging in with its lowercase form and getting
        // that form back shows how the account was stored.
        assertEquals(email.toLowerCase(), ParseUser.logIn(email.toLowerCase(), "secret1").getEmail());
    }

    @Test
    public void logOutFromSettingsLeavesNoUserAndShowsTheLoginForm() throws Exception {
        // The user signed up here is current, so settings opens with no login flow in between.
        signUp("StubXboxPlayer", "XBOX One");
        Activity settings = start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        click(settings, R.id.settings_logout);
        // LaunchTest.dialog is expected to return the logout dialog showing this message; its
        // positive button confirms the log-out.
        AlertDialog dialog = LaunchTest.dialog(settings, AccountLogoutDialog.class, R.string.dialog_message_logout);
        LaunchTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(ParseUser.getCurrentUser());
        Activity main = start(next(settings));
        // After logging out, settings starts MainActivity, and with no user MainActivity starts
        // the login form.
        assertEquals(AccountLoginActivity.class.getName(), screen(next(main)));
    }

    @Test
    public void changePasswordChecksTheOldOneAndSavesTheNewOne() throws Exception {
        String email = signUp("StubXboxPlayer", "XBOX One").getEmail();
        Activity settings = start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        click(settings, R.id.settings_account);
        // The wrong old password goes first, so the dialog is opened twice with the same steps:
        // once to be refused and once to save.
        for (String old : new String[]{"wrong12", "secret1"}) {
            // Reset each round so the wrong-password toast can only come from the round that
            // expects it.
            ShadowToast.reset();
            click(settings, R.id.settings_account_password_input);
            AlertDialog dialog = (AlertDialog) dialogs(settings).get(0).getDialog();
            assertTrue(dialogs(settings).get(0) instanceof AccountChangePasswordDialog);
            ((EditText) dialog.findViewById(R.id.change_password_old_input)).setText(old);
            ((EditText) dialog.findViewById(R.id.change_password_new_input)).setText("secret2");
            LaunchTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
            // Only the wrong round waits for its toast; the right round is checked afterwards by
            // the snackbar and by a new log-in.
            if (old.startsWith("wrong")) {
                waitFor("the wrong password toast", () -> text(R.string.error_old_password_invalid).equals(ShadowToast.getTextOfLatestToast()));
            }
        }
        // shows walks the whole decor view, because the snackbar is not a view the activity holds
        // by id.
        waitFor("the saved snackbar", () -> shows(settings.getWindow().getDecorView(), text(R.string.dialog_message_change_password_success)));
        ParseUser.logOut();
        // Logging in again with the new password proves the change was saved on the server.
        assertEquals(email, ParseUser.logIn(email, "secret2").getEmail());
    }
}

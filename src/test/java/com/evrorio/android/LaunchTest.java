/*
 * Robolectric tests that start MainActivity through the package's launch intent and check where
 * each starting state leads, judged by the intents it starts and the dialogs it shows. The states
 * are no user, a signed-up user, a user with a fireteam in each state, no network, a raised
 * required version, the request-exceeded extra and an application whose Parse setup fails. launch,
 * next, screen and dialog are the shared steps: launch builds and sets up the activity, next takes
 * the next started intent recorded by Robolectric, and dialog asserts the single dialog fragment
 * shown. Robolectric records started activities without running them, so tests that follow a
 * redirect start the recorded intent themselves.
 */
package com.evrorio.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.evrorio.android.global.ParseApp;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.User;
import com.evrorio.android.ui.AccountLoginActivity;
import com.evrorio.android.ui.AccountLoginFragment;
import com.evrorio.android.ui.FireteamActivitySelectActivity;
import com.evrorio.android.ui.FireteamViewActivity;
import com.evrorio.android.ui.InternetRequiredDialog;
import com.evrorio.android.ui.MainActivity;
import com.evrorio.android.ui.ParseRequestsExceededDialog;
import com.evrorio.android.ui.ParseUnreachableDialog;
import com.evrorio.android.ui.UpdateRequiredDialog;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseTestConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Where MainActivity, the launcher's screen, leads, and the dialogs it shows instead. */
public class LaunchTest extends AppTestCase {

    /** Starts MainActivity as the launcher does, with the extra (if any) set to true. */
    static Activity launch(String extra) {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's launcher entry, so the test enters
        // through the same intent filter as the home screen; it returns null when no launcher
        // activity is declared, and putExtra would then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null) {
            launch.putExtra(extra, true);
        }
        // setup() drives create, start, post-create, resume and visible, so intents started during
        // any of these steps are already recorded when launch returns.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return main;
    }

    static Intent next(Activity activity) {
        // getNextStartedActivity removes and returns the oldest recorded intent, so repeated calls
        // walk the starts in order and return null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        // getComponent is null for an implicit intent, which would throw here, so this suits only
        // the explicit intents these screens start.
        return intent.getComponent().getClassName();
    }

    /** The only dialog the activity shows, checked for its type and message. */
    static AlertDialog dialog(Activity activity, Class<? extends DialogFragment> type, int message) {
        // Exactly one dialog fragment is required, so a screen that stacks a second dialog fails
        // here before the type is checked.
        assertEquals(1, dialogs(activity).size());
        DialogFragment fragment = dialogs(activity).get(0);
        assertEquals(type, fragment.getClass());
        // The expected text is resolved through the activity's resources, so the check follows
        // whatever string resources the test runs with.
        assertEquals(activity.getString(message), latestDialogMessage());
        // The cast assumes the fragment builds a support AlertDialog, which click then needs to
        // reach its buttons.
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void freshInstallOpensTheLoginFormAndALoggedInUserTheLobby() throws Exception {
        // No extra is set, so this is the plain launcher start.
        Activity main = launch(null);
        Intent login = next(main);
        assertEquals(AccountLoginActivity.class.getName(), screen(login));
        // It stays, to take the login form's result.
        assertFalse(main.isFinishing());
        // The recorded intent is started by hand to inspect the form it opens.
        Activity form = start(login);
        // The form must host AccountLoginFragment in fragment_container, not some other step.
        assertTrue(((AccountLoginActivity) form).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof AccountLoginFragment);

        // After a sign-up the same plain launch must lead to the lobby, and MainActivity finishes
        // because no result comes back to it.
        signUp("StubXboxPlayer", "XBOX One");
        main = launch(null);
        assertEquals(FireteamActivitySelectActivity.class.getName(), screen(next(main)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPendingOrActiveFireteamOpensItsViewAndAnEndedOneIsCleared() throws Exception {
        User user = signUp("StubXboxPlayer", "XBOX One");
        // The user's activeFireteam pointer is reassigned on each pass, so each launch sees only
        // that pass's fireteam.
        for (String state : new String[]{Fireteam.State.PENDING, Fireteam.State.ACTIVE, Fireteam.State.DISBANDED}) {
            Fireteam fireteam = new Fireteam();
            fireteam.put("state", state);
            // The fireteam is saved before it is pointed to, so the pointer carries an object id.
            fireteam.save();
            user.put("activeFireteam", fireteam);
            user.save();

            Intent opened = next(launch(null));
            if (state.equals(Fireteam.State.DISBANDED)) {
                assertEquals(FireteamActivitySelectActivity.class.getName(), screen(opened));
                // The pointer is read from the User object the test holds, without a fetch, so the
                // clearing must be visible through it.
                assertNull(user.get("activeFireteam"));
            } else {
                // The state string is the assertion message, so a failure names the state that was
                // routed wrongly.
                assertEquals(state, FireteamViewActivity.class.getName(), screen(opened));
                // The view receives the fireteam by its object id in the FIRETEAM_ID string extra.
                assertEquals(fireteam.getObjectId(), opened.getStringExtra("FIRETEAM_ID"));
            }
        }
    }

    @Test
    public void withoutInternetTheDialogShowsAndRetryStartsAgain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored before the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network is how the test models being offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        // The launched screen hands over to one that does not redirect again.
        Activity main = launch(null);
        Intent redirect = next(main);
        // MainActivity finishes and passes the dialog choice on as a boolean extra rather than
        // showing the dialog itself.
        assertTrue(main.isFinishing());
        assertTrue(redirect.getBooleanExtra(MainActivity.SHOW_NO_INTERNET_DIALOG_TAG, false));
        main = start(redirect);
        AlertDialog dialog = dialog(main, InternetRequiredDialog.class, R.string.dialog_message_internet_required);

        // The network is restored before the click, so the retried start runs online.
        shadowOf(cm).setActiveNetworkInfo(network);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // Retry finishes this screen and starts a new one, which now leads to the login form as on
        // a fresh install.
        Activity retried = start(next(main));
        assertEquals(AccountLoginActivity.class.getName(), screen(next(retried)));
    }

    @Test
    public void aRequiredVersionAboveThisOneShowsTheUpdateDialog() throws Exception {
        // The app's own fetch at start fills the cached config; then the required version rises.
        waitFor("the config fetch", () -> ParseConfig.getCurrentConfig().getInt(ParseApp.Config.REQUIRED_VERSION) == 30);
        // Only the cached current config is replaced, with a required version one above the value
        // the wait confirmed.
        ParseTestConfig.setCurrent(Collections.<String, Object>singletonMap(ParseApp.Config.REQUIRED_VERSION, 31));

        // Each screen hands over to a MainActivity with the dialog, the login form it opens too.
        Activity main = launch(null);
        // The first MainActivity starts two screens in this order, the login form and then the
        // redirect; reading them in another order would swap the checks below.
        Intent login = next(main);
        Intent redirect = next(main);
        assertTrue(main.isFinishing());
        // The login form, started by hand, also finishes at once under the raised version.
        assertTrue(start(login).isFinishing());
        assertTrue(redirect.getBooleanExtra(MainActivity.SHOW_UPDATE_DIALOG_REQUIRED_TAG, false));
        main = start(redirect);
        AlertDialog dialog = dialog(main, UpdateRequiredDialog.class, R.string.dialog_message_update_required);
        // The update dialog keeps its screen open until its positive button is pressed.
        assertFalse(main.isFinishing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void tooManyRequestsShowsItsDialogAndCloseCloses() {
        // The extra is set directly, so only the dialog path is tested, not what would normally
        // raise the condition.
        Activity main = launch(MainActivity.SHOW_PARSE_REQUEST_EXCEEDED);
        AlertDialog dialog = dialog(main, ParseRequestsExceededDialog.class, R.string.dialog_message_parse_requests_exceeded);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void activitiesThatCannotBeFetchedReportTheErrorToThePin() throws Exception {
        // Waiting for the PARSE_INITIALIZED broadcast puts the app's start-up work ahead of the
        // session end below.
        waitFor("the start's pin", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ParseApp.Action.PARSE_INITIALIZED.equals(i.getAction())));
        // The session ended on the server (a log-out elsewhere), so the fetch is refused.
        endSession(signUp("StubXboxPlayer", "XBOX One").getSessionToken());
        // A one-element array lets the lambda record the error, since captured locals must be
        // effectively final.
        final ParseException[] error = new ParseException[1];
        FireteamActivity.pinActivitiesInBackground(e -> error[0] = e);
        // The test passes only when the callback receives a non-null ParseException; a successful
        // fetch leaves the wait unmet.
        waitFor("the pin's error", () -> error[0] != null);
    }

    /** Parse is already set up when App initializes it, so App's Parse.initialize throws. */
    public static class ParseFailingApp extends App {
        @Override
        public void onCreate() {
            // The local datastore must be enabled before Parse.initialize, as Parse requires.
            Parse.enableLocalDatastore(this);
            Parse.initialize(this, ParseApp.Development.APP_ID, ParseApp.Development.CLIENT_KEY);
            // super.onCreate runs last, so App's own setup meets a Parse that is already
            // initialized.
            super.onCreate();
        }
    }

    @Test
    @Config(application = ParseFailingApp.class)
    public void parseNotInitializedShowsTheUnreachableDialogAndRetryStartsAgain() {
        // The application itself reports that its Parse setup did not succeed.
        assertFalse(((App) RuntimeEnvironment.getApplication()).parseInitialized());
        Activity main = launch(null);
        AlertDialog dialog = dialog(main, ParseUnreachableDialog.class, R.string.dialog_message_parse_unreachable);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // Retry starts MainActivity again directly instead of handing over through a redirect
        // extra.
        assertEquals(MainActivity.class.getName(), screen(next(main)));
    }
}

/*
 * Drives FireteamViewActivity against the Parse server the tests call: players, guardians and
 * fireteams are created through the app's model classes and cloud functions, then the view is
 * opened as a chosen user and its slots, status text, dialogs and snackbars are checked. Each
 * sign-up or log-in changes the current user, so tests call become before acting as someone. open,
 * back and closeScreens keep mScreens as a back stack of activity controllers, pausing the screen
 * below a new one and tearing every screen down after each test. Pushes go straight into
 * PushDispatchReceiver, and the invite tests count lines in stubs/.run/xbl.jsonl.
 */
package com.evrorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.ReservedGuardianHolder;
import com.evrorio.android.model.User;
import com.evrorio.android.receiver.PushDispatchReceiver;
import com.evrorio.android.service.XBLConnection;
import com.evrorio.android.ui.FireteamActivitySelectActivity;
import com.evrorio.android.ui.FireteamGuardianActionDialog;
import com.evrorio.android.ui.FireteamGuardianReserveDialog;
import com.evrorio.android.ui.FireteamLeaveDialog;
import com.evrorio.android.ui.FireteamViewActivity;
import com.evrorio.android.ui.GuardianListFireteamAdapter;
import com.evrorio.android.ui.WebViewActivity;
import com.evrorio.android.ui.XboxLiveLoginActivity;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fireteam view, its leader and member actions, pushes and invite requests. */
public class FireteamViewTest extends AppTestCase {
    /**
     * Gamertags used throughout; the expected texts below quote them literally.
     */
    private static final String PLAYER = "StubXboxPlayer";
    private static final String FRIEND = "StubXboxFriend";
    /**
     * The console every player signs up with.
     */
    private static final String XBOX = "XBOX One";

    /**
     * Controllers of the screens opened in this test, bottom first; only the last one is resumed.
     */
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();

    /**
     * Starts a screen as the platform does, pausing the one below it; each is closed after the
     * test (the bus and the push receivers hold resumed screens).
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // Only the top screen is resumed, so it is paused before the new one resumes, matching the
        // platform's order.
        if (!mScreens.isEmpty()) {
            mScreens.get(mScreens.size() - 1).pause();
        }
        // The activity class comes from the intent's component, so only explicit intents can be
        // opened.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup creates, starts, resumes and shows the activity before it is recorded as the new
        // top.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(c);
        return c.get();
    }

    /** The top screen has finished: it goes and the one below resumes. */
    private void back() {
        // The top controller is paused, stopped and destroyed, then the one below resumes; with
        // fewer than two screens the get(-1) throws.
        mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
        mScreens.get(mScreens.size() - 1).resume();
    }

    @After
    public void closeScreens() {
        // Only the top screen is still resumed and needs a pause; the ones below were paused when
        // covered, so they are only stopped and destroyed.
        for (int i = 0; i < mScreens.size(); i++) {
            (i == mScreens.size() - 1 ? mScreens.get(i).pause() : mScreens.get(i)).stop().destroy();
        }
    }

    // ---- set-up through the app's own calls ----

    private static User player(String gamertag, String klass, int power) throws Exception {
        // signUp makes the new user current; the guardian saved next is active and parented to
        // that user, which is how guardianOf finds it.
        User user = signUp(gamertag, XBOX);
        Guardian g = new Guardian();
        g.setParent(user);
        g.setActive(true);
        g.setKlass(klass);
        g.setRace("Human", "Male");
        g.setPowerLevel(power);
        g.save();
        return user;
    }

    private static Guardian guardianOf(User user) throws ParseException {
        // player saves one guardian per user, so the first guardian with this parent is that
        // user's.
        return ParseQuery.getQuery(Guardian.class).whereEqualTo("parent", user).getFirst();
    }

    /** Logs the user in again (a sign-up or log-in of another user ends its session). */
    private static void become(User user) throws ParseException {
        // Uses the username and the fixed password that AppTestCase.signUp sets; the log-in makes
        // this user current again.
        ParseUser.logIn(user.getUsername(), "secret1");
    }

    private static void confirm(Fireteam f) throws ParseException {
        HashMap<String, Object> p = new HashMap<>();
        p.put("fireteamId", f.getId());
        // The cloud function runs as the current user, so the preceding become decides who
        // confirms.
        ParseCloud.callFunction("fireteam_confirm_join", p);
    }

    /** A fireteam created by the leader, with the member added; the leader is the current user. */
    private static Fireteam fireteam(String activityId, User leader, User member) throws Exception {
        // The leader must be current when the fireteam is created, which is what makes it theirs.
        become(leader);
        FireteamActivity activity = ParseQuery.getQuery(FireteamActivity.class).get(activityId);
        Fireteam f = Fireteam.create(activity, null, null, 0, "", new ArrayList<ReservedGuardianHolder>());
        // The member's guardian is added directly, without the member joining or confirming.
        Fireteam.addGuardian(f, guardianOf(member));
        return f;
    }

    /**
     * Players joining with the same tag land in the same fireteam in the tests below; companions
     * of 1 shows up there as one reserved slot.
     */
    private static Map<String, Object> join(String tag, int companions) throws ParseException {
        HashMap<String, Object> p = new HashMap<>();
        p.put("activityId", "actIronBanner");
        // guardianOf only finds a guardian for a current user that player created.
        p.put("guardianId", guardianOf(User.getCurrent()).getId());
        p.put("companions", companions);
        p.put("difficulty", tag);
        return p;
    }

    private static Fireteam load(String id) throws ParseException {
        // The includes make the guardians' parent and friendOf pointers and the leader arrive
        // filled in rather than as bare pointers, for the checks that read them.
        ParseQuery<Fireteam> q = ParseQuery.getQuery(Fireteam.class);
        q.include("guardians.parent");
        q.include("guardians.friendOf");
        q.include("leader");
        return q.get(id);
    }

    private FireteamViewActivity view(Fireteam f, boolean justConfirmed) throws Exception {
        // EXTRA_JUST_CONFIRMED true is the case the invite tests use to get the prompt with the
        // auto-send option.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FireteamViewActivity.class)
                .putExtra(FireteamViewActivity.EXTRA_FIRETEAM_ID, f.getId())
                .putExtra(FireteamViewActivity.EXTRA_JUST_CONFIRMED, justConfirmed);
        final FireteamViewActivity activity = open(intent);
        // The fireteam loads in the background; waiting for the list's adapter waits for that
        // load.
        waitFor("the slots", () -> list(activity).getAdapter() != null);
        return activity;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.guardians_list);
    }

    /** The primary, sub and power texts of each slot as the adapter draws them. */
    private static List<String> rows(Activity a) {
        ListView list = list(a);
        List<String> rows = new ArrayList<>();
        // Each row is drawn fresh through getView, so the strings follow the adapter's current
        // data even if the ListView has not laid itself out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // A hidden sub text counts as empty, so an open slot reads "Open slot||".
            rows.add(text(v, R.id.primary_text) + "|" + (v.findViewById(R.id.sub_text).getVisibility() == View.VISIBLE
                    ? text(v, R.id.sub_text) : "") + "|" + text(v, R.id.power_level));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void tap(Activity a, int position) {
        // performItemClick with a null view calls the list's item click listener for that
        // position, the path a tap takes.
        list(a).performItemClick(null, position, 0);
        idle();
    }

    private static void waitForSnackbar(final Activity a, final String text) {
        waitFor("snackbar " + text, () -> shows(a.getWindow().getDecorView(), text));
    }

    private static AlertDialog latest() {
        // The latest platform dialog, cast for its buttons and views; only valid when that dialog
        // is an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Dialog fragmentDialog(Activity a, String tag) {
        // The fragment is found by its tag in the platform fragment manager; if none shows, the
        // cast gives null and getDialog throws.
        return ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Delivers a push as the platform does, through PushDispatchReceiver. Robolectric hands each
     * receiver the sender's base context, where a device gives the view's receiver its activity;
     * so the activity sends it, and its base context gets the activity's theme for the dialogs.
     */
    private static void push(Activity a, String code, String fireteamId, String gamertag) throws Exception {
        // The payload carries the action code, the fireteam id and the acting gamertag, plus the
        // code again as the alert.
        JSONObject data = new JSONObject().put("actionCode", code).put("fireteamId", fireteamId)
                .put("actingGamertag", gamertag).put("alert", code);
        // Wrapped as Parse's push receive action, with the payload under com.parse.Data as a JSON
        // string.
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data.toString());
        a.getBaseContext().setTheme(R.style.AppTheme);
        // Called directly rather than broadcast, so the push is handled on the spot and idle then
        // runs whatever it posted.
        new PushDispatchReceiver().onReceive(a, intent);
        idle();
    }

    // ---- the view: header, slots, status line, refresh; an unknown fireteam ----

    @Test
    public void viewShowsHeaderSlotsStatusAndRefreshes() throws Exception {
        User leader = player(PLAYER, "Hunter", 302);
        User member = player(FRIEND, "Titan", 290);
        // Leader and member are both in the fireteam; viewing it as the member selects the
        // member's status text and the Leave button.
        Fireteam f = fireteam("actIronBanner", leader, member);
        become(member);
        FireteamViewActivity a = view(f, false);

        assertEquals("Iron Banner", ((TextView) a.findViewById(R.id.name)).getText().toString());
        assertEquals("Any Level", ((TextView) a.findViewById(R.id.details)).getText().toString());
        assertEquals("Wait for StubXboxPlayer to invite you on Xbox Live, or tap the leader to request an invite.",
                ((TextView) a.findViewById(R.id.fireteam_message)).getText().toString());
        assertEquals("Leave", ((Button) a.findViewById(R.id.header_container).findViewWithTag("LEAVE_BUTTON")).getText().toString());
        List<String> rows = rows(a);
        // Six slots in all at this point; the one after the two members is open.
        assertEquals(6, rows.size());
        // A row reads primary|sub|power, where the sub text joins class and race as "Hunter //
        // Human Male".
        assertEquals("StubXboxPlayer|Hunter // Human Male|Power 302", rows.get(0));
        assertEquals("StubXboxFriend|Titan // Human Male|Power 290", rows.get(1));
        assertEquals("Open slot||", rows.get(2));

        // A seat reserved elsewhere shows after a refresh from the menu, another after a swipe.
        Fireteam.addReservedGuardian(f, new ReservedGuardianHolder("Warlock", 280));
        shadowOf(a).clickMenuItem(R.id.menu_action_refresh);
        waitFor("the reserved slot", () -> rows(a).get(2).equals("Reserved|Warlock|Power 280"));
        Fireteam.addReservedGuardian(f, new ReservedGuardianHolder("Hunter", 270));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.refresh_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The second reservation lands in slot 3, after the first.
        waitFor("the second reserved slot", () -> rows(a).get(3).equals("Reserved|Hunter|Power 270"));
    }

    @Test
    public void unknownFireteamShowsNotFound() throws Exception {
        // The viewer only needs to be logged in; no fireteam is created.
        player(FRIEND, "Titan", 290);
        Activity a = open(new Intent(RuntimeEnvironment.getApplication(), FireteamViewActivity.class)
                .putExtra(FireteamViewActivity.EXTRA_FIRETEAM_ID, "noSuchTeam"));
        // The lookup fails in the background, so the not-found dialog is waited for.
        waitFor("not-found dialog", () -> "This fireteam could not be found.".equals(latestDialogMessage()));
        // A push while no fireteam is loaded is passed on.
        push(a, "FIRETEAM_DISBANDED", "noSuchTeam", PLAYER);
        // The not-found message is still the latest, so the push did not put up the disbanded
        // dialog.
        assertEquals("This fireteam could not be found.", latestDialogMessage());
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the not-found dialog leaves for the lobby screen.
        assertEquals(FireteamActivitySelectActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- what the view rests on: slot lists and member levels ----

    @Test
    public void pendingListShowsIncomingThenActiveListFillsOpenSlots() throws Exception {
        // A fresh tag so only these two players are matched together.
        String tag = "pending" + System.nanoTime();
        User first = player(PLAYER, "Hunter", 302);
        // fireteam_join returns the fireteam the first player joined; the second join with the
        // same tag is expected to land in it too.
        Fireteam f = ParseCloud.callFunction("fireteam_join", join(tag, 0));
        User second = player(FRIEND, "Titan", 290);
        ParseCloud.callFunction("fireteam_join", join(tag, 1));
        become(first);
        // Only the first player confirms, so the fireteam stays pending with the second as an
        // unconfirmed guest.
        confirm(f);

        Fireteam pending = load(f.getId());
        assertTrue(pending.isPending());
        // The confirmed first player is MATCHMADE_LEADER and the unconfirmed second is GUEST.
        assertEquals(Fireteam.UserLevel.MATCHMADE_LEADER, pending.getMemberLevel(first.getId()));
        assertEquals(Fireteam.UserLevel.GUEST, pending.getMemberLevel(second.getId()));
        // createList orders the slots as the confirmed leader, then the unconfirmed guest, then
        // the guest's reserved seat, then open seats.
        List<Guardian> slots = GuardianListFireteamAdapter.createList(pending);
        assertEquals(6, slots.size());
        assertEquals(first.getId(), slots.get(0).getParentId());
        assertTrue(slots.get(0).getFireteamJoinConfirmed());
        assertEquals(second.getId(), slots.get(1).getParentId());
        assertFalse(slots.get(1).getFireteamJoinConfirmed());
        assertTrue(slots.get(2).isReservedGuardian());
        assertFalse(slots.get(2).getFireteamJoinConfirmed());
        assertTrue(slots.get(3).isOpen());
        FireteamViewActivity a = view(pending, false);
        // An unconfirmed member's sub text reads Incoming instead of class and race.
        assertEquals("StubXboxFriend|Incoming|Power 290", rows(a).get(1));
        assertEquals("Waiting for the fireteam to fill up.", ((TextView) a.findViewById(R.id.fireteam_message)).getText().toString());

        // The second confirms: the fireteam is active, its leader first, the reserved seat after the members.
        become(second);
        confirm(f);
        Fireteam active = load(f.getId());
        // Once the second player confirms, their level becomes MEMBER.
        assertEquals(Fireteam.UserLevel.MEMBER, active.getMemberLevel(second.getId()));
        slots = GuardianListFireteamAdapter.createList(active);
        assertEquals(first.getId(), slots.get(0).getParentId());
        assertEquals(second.getId(), slots.get(1).getParentId());
        assertTrue(slots.get(2).isReservedGuardian());
        // The reserved seat stays right after the members, and slot 5, the last of the six, is
        // open.
        assertTrue(slots.get(5).isOpen());

        become(first);
        a = view(active, false);
        // A matched leader sees "You now lead", unlike the "You lead" text that the leader who
        // created a fireteam sees below.
        assertEquals("You now lead this fireteam. Invite the other members on Xbox Live.",
                ((TextView) a.findViewById(R.id.fireteam_message)).getText().toString());
        // A matched leader gets the Leave button, where a leader who created the fireteam gets
        // Disband.
        assertTrue(a.findViewById(R.id.header_container).findViewWithTag("LEAVE_BUTTON") != null);
    }

    @Test
    public void reloadAfterTheLeaderRemovedTheMemberShowsRemoved() throws Exception {
        User leader = player(PLAYER, "Hunter", 302);
        User member = player(FRIEND, "Titan", 290);
        Fireteam f = fireteam("actIronBanner", leader, member);
        become(member);
        FireteamViewActivity a = view(f, false);
        // The member is removed on the server while the view still shows them; only the refresh
        // reveals it.
        Fireteam.removeGuardian(f, guardianOf(member));
        shadowOf(a).clickMenuItem(R.id.menu_action_refresh);
        waitFor("the removed dialog", () -> "The leader removed you from this fireteam.".equals(latestDialogMessage()));
    }

    // ---- leader actions: reserving a slot, removing a member ----

    @Test
    public void leaderReservesAnOpenSlotAndRemovesAMember() throws Exception {
        User leader = player(PLAYER, "Hunter", 302);
        User member = player(FRIEND, "Titan", 290);
        // Viewed by its own leader, the current user after fireteam().
        Fireteam f = fireteam("actTrials", leader, member);
        FireteamViewActivity a = view(f, false);
        assertEquals("You lead this fireteam. Invite your members on Xbox Live.",
                ((TextView) a.findViewById(R.id.fireteam_message)).getText().toString());
        // A leader who created the fireteam gets the Disband button in the header.
        assertTrue(a.findViewById(R.id.header_container).findViewWithTag("DISBAND_BUTTON") != null);

        // Slot 2 is open, so tapping it as leader opens the reserve dialog.
        tap(a, 2);
        Dialog reserve = fragmentDialog(a, FireteamGuardianReserveDialog.TAG);
        ((Spinner) reserve.findViewById(R.id.klass)).setSelection(2);
        ((Spinner) reserve.findViewById(R.id.power_level)).setSelection(0);
        // The chosen class is read back from the spinner so the expected row does not depend on
        // the class order; the row is expected to show Power 34 for the first power entry.
        String klass = (String) ((Spinner) reserve.findViewById(R.id.klass)).getSelectedItem();
        click(reserve, AlertDialog.BUTTON_POSITIVE);
        waitFor("the reserved guardian", () -> rows(a).get(2).equals("Reserved|" + klass + "|Power 34"));

        tap(a, 1);
        // Tapping the member opens the action dialog, and its remove button asks again in a second
        // dialog.
        fragmentDialog(a, FireteamGuardianActionDialog.TAG).findViewById(R.id.remove_guardian).performClick();
        idle();
        assertEquals("Remove StubXboxFriend from the fireteam?", latestDialogMessage());
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        // Once the member is gone the reserved seat moves up into slot 1.
        waitFor("the member removed", () -> rows(a).get(1).startsWith("Reserved"));
        // The member is also gone from the fireteam stored on the server.
        assertFalse(load(f.getId()).isMember(member.getId()));
    }

    @Test
    public void reservingTheLastSeatTakenMeanwhileShowsFull() throws Exception {
        User leader = player(PLAYER, "Hunter", 302);
        Fireteam f = fireteam("actTrials", leader, player(FRIEND, "Titan", 290));
        FireteamViewActivity a = view(f, false);
        tap(a, 2);
        // The seat is taken on the server while the reserve dialog is open, so confirming meets a
        // fireteam with no seat left and shows the full dialog.
        Fireteam.addReservedGuardian(f, new ReservedGuardianHolder("Warlock", 280));
        click(fragmentDialog(a, FireteamGuardianReserveDialog.TAG), AlertDialog.BUTTON_POSITIVE);
        waitFor("the full dialog", () -> "This fireteam is full.".equals(latestDialogMessage()));
    }

    // ---- leaving and disbanding ----

    @Test
    public void memberLeavesFromTheButtonAndLeaderDisbandsFromBack() throws Exception {
        User leader = player(PLAYER, "Hunter", 302);
        User member = player(FRIEND, "Titan", 290);
        Fireteam f = fireteam("actIronBanner", leader, member);

        become(member);
        FireteamViewActivity a = view(f, false);
        // The Leave button lives in the header and is found by its tag.
        a.findViewById(R.id.header_container).findViewWithTag("LEAVE_BUTTON").performClick();
        idle();
        // Confirming leaves on the server, finishes the view and starts the lobby.
        click(fragmentDialog(a, FireteamLeaveDialog.TAG), AlertDialog.BUTTON_POSITIVE);
        waitFor("the lobby", () -> a.isFinishing());
        assertEquals(FireteamActivitySelectActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // fetch reloads the user, so the cleared activeFireteam reflects the server rather than
        // the cached object.
        assertNull(User.getCurrent().fetch().get("activeFireteam"));

        become(leader);
        FireteamViewActivity b = view(f, false);
        // For the leader, Back opens the same leave dialog fragment, with its positive button
        // labelled Disband.
        b.onBackPressed();
        idle();
        Dialog disband = fragmentDialog(b, FireteamLeaveDialog.TAG);
        assertEquals("Disband", ((AlertDialog) disband).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(disband, AlertDialog.BUTTON_POSITIVE);
        waitFor("the lobby", () -> b.isFinishing());
        assertEquals(FireteamActivitySelectActivity.class.getName(),
                shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertNull(User.getCurrent().fetch().get("activeFireteam"));
        // The fireteam is marked disbanded on the server, not only left by the leader.
        assertTrue(load(f.getId()).isDisbanded());
    }

    @Test
    public void leaveRefusedByTheServerKeepsTheViewAndTheMember() throws Exception {
        User leader = player(PLAYER, "Hunter", 302);
        User member = player(FRIEND, "Titan", 290);
        Fireteam f = fireteam("actIronBanner", leader, member);
        become(member);
        FireteamViewActivity a = view(f, false);
        // The session ends on the server (a log-out elsewhere), so the leave call is refused.
        endSession(User.getCurrent().getSessionToken());
        a.findViewById(R.id.header_container).findViewWithTag("LEAVE_BUTTON").performClick();
        idle();
        click(fragmentDialog(a, FireteamLeaveDialog.TAG), AlertDialog.BUTTON_POSITIVE);
        // The refusal shows the generic error, and the view stays open.
        waitFor("the error", () -> a.getString(R.string.error_generic).equals(latestDialogMessage()));
        assertFalse(a.isFinishing());
        // Read with the master key, since the member's session is ended: both guardians are still
        // in the fireteam.
        assertEquals(2, server("classes/Fireteam/" + f.getId()).getJSONArray("guardians").length());
    }

    // ---- pushes while the view shows ----

    @Test
    public void pushesForThisFireteamShowWhileTheViewShows() throws Exception {
        User leader = player(PLAYER, "Hunter", 302);
        User member = player(FRIEND, "Titan", 290);
        Fireteam f = fireteam("actIronBanner", leader, member);
        become(member);
        FireteamViewActivity a = view(f, false);

        // Joined, left and leader change show as snackbars naming the acting gamertag; full,
        // booted and disbanded show dialogs instead.
        push(a, "USER_JOINED_FIRETEAM", f.getId(), "Someone");
        waitForSnackbar(a, "Someone joined the fireteam.");
        push(a, "USER_LEFT_FIRETEAM", f.getId(), "Someone");
        waitForSnackbar(a, "Someone left the fireteam.");
        push(a, "FIRETEAM_LEADER_CHANGE", f.getId(), PLAYER);
        waitForSnackbar(a, "The fireteam has a new leader.");
        push(a, "FIRETEAM_FULL", f.getId(), PLAYER);
        // Checked right after the push with no wait, because the receiver call and idle have
        // already shown the dialog.
        assertEquals("Your fireteam is full. Wait for StubXboxPlayer to invite you.", latestDialogMessage());
        // Closed by its button, so each following dialog becomes the latest.
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        push(a, "BOOTED_FROM_FIRETEAM", f.getId(), PLAYER);
        assertEquals("The leader removed you from this fireteam.", latestDialogMessage());
        push(a, "FIRETEAM_DISBANDED", f.getId(), PLAYER);
        assertEquals("This fireteam was disbanded.", latestDialogMessage());

        // Pushes for another fireteam or from the user's own gamertag are left alone.
        latest().dismiss();
        push(a, "FIRETEAM_DISBANDED", "otherTeam", PLAYER);
        push(a, "FIRETEAM_DISBANDED", f.getId(), FRIEND);
        // Null because the last dialog was dismissed and neither of the two pushes showed a new
        // one.
        assertNull(latestDialogMessage());
    }

    @Test
    public void leaderChangePushTellsTheNewLeader() throws Exception {
        String tag = "lead" + System.nanoTime();
        User first = player(PLAYER, "Hunter", 302);
        Fireteam f = ParseCloud.callFunction("fireteam_join", join(tag, 0));
        User second = player(FRIEND, "Titan", 290);
        // Both players join with no companions; the first confirm runs as the second player,
        // current after player(), then become switches to the first.
        ParseCloud.callFunction("fireteam_join", join(tag, 0));
        confirm(f);
        become(first);
        confirm(f);
        become(second);
        FireteamViewActivity a = view(f, false);
        // The first player, the leader, is removed before the leader-change push, so the second is
        // the only member left when it arrives and is told they lead.
        Fireteam.removeGuardian(f, guardianOf(first));
        push(a, "FIRETEAM_LEADER_CHANGE", f.getId(), PLAYER);
        waitForSnackbar(a, "You are now the fireteam leader.");
    }

    @Test
    public void fullPushTellsAMatchmadeLeaderToInvite() throws Exception {
        player(PLAYER, "Hunter", 302);
        // A single player joins and confirms, leading the matched fireteam alone.
        Fireteam f = ParseCloud.callFunction("fireteam_join", join("full" + System.nanoTime(), 0));
        confirm(f);
        FireteamViewActivity a = view(f, false);
        // The push names the other gamertag, since pushes naming the viewer's own gamertag are
        // ignored.
        push(a, "FIRETEAM_FULL", f.getId(), FRIEND);
        assertEquals("Your fireteam is full. Invite your members and go!", latestDialogMessage());
    }

    // ---- invite requests over Xbox Live ----

    /** What the Xbox Live sign-in in the web view leaves behind: the session cookie of the stand-in. */
    private void signInToXboxLive(Activity view) throws Exception {
        // Opening the message URL without a cookie returns a session cookie; only the name=value
        // part before the first ";" is kept.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(XBLConnection.URL_MESSAGE).openConnection();
        String cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
        conn.getInputStream().close();
        // The cookie goes where the web view's sign-in would leave it.
        android.webkit.CookieManager.getInstance().setCookie(XBLConnection.URL_MESSAGE, cookie);
        Intent login = new Intent(view, XboxLiveLoginActivity.class);
        Activity loginScreen = open(login);
        android.webkit.WebView web = (android.webkit.WebView) loginScreen.findViewById(R.id.webview);
        // A finished page at the message URL is what the login screen treats as a finished
        // sign-in, so it finishes, as asserted.
        shadowOf(web).getWebViewClient().onPageFinished(web, XBLConnection.URL_MESSAGE);
        assertTrue(loginScreen.isFinishing());
        // back pops the login screen and resumes the fireteam view below it.
        back();
    }

    private static long xblLines() throws Exception {
        java.nio.file.Path p = Paths.get("stubs/.run/xbl.jsonl");
        // The file does not exist before the first message, which counts as zero lines.
        return Files.exists(p) ? Files.readAllLines(p).size() : 0;
    }

    private static String lastXblLine() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("stubs/.run/xbl.jsonl"));
        // Needs at least one line in the file, or the index is -1.
        return lines.get(lines.size() - 1);
    }

    @Test
    public void memberRequestsAnInviteOverXboxLive() throws Exception {
        User leader = player(PLAYER, "Hunter", 302);
        User member = player(FRIEND, "Titan", 290);
        Fireteam f = fireteam("actIronBanner", leader, member);
        become(member);
        FireteamViewActivity a = view(f, false);
        signInToXboxLive(a);

        // Counting lines before and after shows that exactly one message was sent.
        long before = xblLines();
        tap(a, 0);
        // Tapping the leader as a member opens the invite prompt; without EXTRA_JUST_CONFIRMED its
        // auto-send box stays hidden.
        assertEquals(View.GONE, latest().findViewById(R.id.xbl_auto_send).getVisibility());
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        waitForSnackbar(a, "Invite request sent to StubXboxPlayer.");
        assertEquals(before + 1, xblLines());
        JSONObject sent = new JSONObject(lastXblLine());
        assertEquals(PLAYER, sent.getString("recipients"));
        // The message names the fireteam's activity, here Iron Banner.
        assertEquals("Please invite me to your fireteam for Iron Banner.", sent.getString("message"));

        // Right after confirming, the prompt offers auto-send; once on, the next request goes by itself.
        FireteamViewActivity confirmed = view(f, true);
        ((CheckBox) latest().findViewById(R.id.xbl_auto_send)).setChecked(true);
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        waitForSnackbar(confirmed, "Invite request sent to StubXboxPlayer.");
        // With auto-send on, a fresh view opened right after confirming sends the request with no
        // prompt, so the snackbar shows and no dialog message does.
        FireteamViewActivity auto = view(f, true);
        waitForSnackbar(auto, "Invite request sent to StubXboxPlayer.");
        assertNull(latestDialogMessage());
    }

    @Test
    public void confirmingMatchmadeLeaderAsksNobodyForAnInvite() throws Exception {
        player(PLAYER, "Hunter", 302);
        Fireteam f = ParseCloud.callFunction("fireteam_join", join("self" + System.nanoTime(), 0));
        confirm(f);
        // Signed in first, so a missing request cannot come from being disconnected.
        signInToXboxLive(view(f, false));
        long before = xblLines();
        view(f, true);
        assertNull(latestDialogMessage());
        // The confirming player leads the matched fireteam alone, so no prompt shows and no
        // message line is added.
        assertEquals(before, xblLines());
    }

    @Test
    public void memberNotConnectedIsOfferedToConnectOrTheWebPage() throws Exception {
        User leader = player(PLAYER, "Hunter", 302);
        User member = player(FRIEND, "Titan", 290);
        Fireteam f = fireteam("actIronBanner", leader, member);
        become(member);
        FireteamViewActivity a = view(f, false);
        tap(a, 0);
        // Not signed in, the prompt's positive button starts the sign-in screen for a result.
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(XboxLiveLoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(a, 0);
        // The negative button opens a web page for a result instead.
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        Intent web = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The page address carries the leader's gamertag as a query parameter.
        assertEquals("https://account.xbox.com/Messages?gamertag=StubXboxPlayer", web.getStringExtra(WebViewActivity.EXTRA_URL));
    }
}

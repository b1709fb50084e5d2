/*
 * Robolectric tests that drive the lobby, the join dialog and the active fireteam list of one
 * activity against server data. Each test first creates fireteams as another player through cloud
 * functions or REST calls, then sets up the app's user and taps rows, picks spinner entries and
 * clicks dialog buttons. Results are read from three places: the next started activity's intent (a
 * FireteamViewActivity with FIRETEAM_ID), the local waitlist entry, and the fireteam record
 * fetched back over REST. Loads answer asynchronously, so the helpers poll with waitFor rather
 * than reading views at once. The last tests call Fireteam's member levels, seat counts and query
 * filters directly.
 */
package com.evrorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.FireteamActivityWaitlistEntry;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.User;
import com.evrorio.android.ui.ActiveFireteamListActivity;
import com.evrorio.android.ui.ActiveFireteamListFragment;
import com.evrorio.android.ui.FireteamActivityJoinDialog;
import com.evrorio.android.ui.FireteamViewActivity;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.evrorio.android.LobbyTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Joining through an activity or a listed fireteam, the waitlist; and their rules. */
public class JoinTest extends AppTestCase {

    /**
     * Runs disbandAll before each test, because later tests expect exact row counts and exact
     * query result sets.
     */
    @Before
    public void setUp() throws Exception {
        disbandAll();
    }

    /** The join dialog once it has loaded what it joins. */
    private static Dialog joinDialog(Activity activity) {
        // A one-element array lets the lambda passed to waitFor store its find. The loop doesn't
        // break, so if several dialogs match, the last one wins.
        Dialog[] dialog = new Dialog[1];
        waitFor("join dialog", () -> {
            for (DialogFragment d : dialogs(activity)) {
                // The dialog counts as loaded only once the looking-for spinner has an adapter, so
                // callers never read spinners that are still empty.
                if (d instanceof FireteamActivityJoinDialog && d.getDialog() != null
                        && spinner(d.getDialog(), R.id.looking_for_input).getAdapter() != null) {
                    dialog[0] = d.getDialog();
                }
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    private static void tap(Activity lobby, int row) {
        // Clicks the background of one of the seven lobby rows. The tests use index 0 for
        // Nightfall, 1 for the King's Fall raid, 3 for crucible and 4 for Iron Banner.
        rows(lobby, 7).get(row).findViewById(R.id.background).performClick();
    }

    private static Spinner spinner(Dialog dialog, int id) {
        return (Spinner) dialog.findViewById(id);
    }

    private static void select(Spinner spinner, String text) {
        // Matches by the label each adapter row renders, since that text is what the test knows.
        // getView with a null convertView builds a fresh row for each position.
        for (int i = 0; i < spinner.getCount(); i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            if (text.equals(LobbyTest.find(row, TextView.class).getText().toString())) {
                // Selects without animation, then idles so the selection's effects run before the
                // caller reads them. For example, choosing Skirmish refills the looking-for
                // spinner with 2 and 1.
                spinner.setSelection(i, false);
                idle();
                return;
            }
        }
        // A label that no row shows fails the test here, instead of silently keeping the old
        // selection.
        throw new AssertionError("no " + text);
    }

    /** The fireteam view the screen starts. */
    private static Intent fireteamView(Activity activity) {
        // Peeking first leaves the intent in place while waiting. getNextStartedActivity then
        // removes it, so it can be taken only once.
        waitFor("fireteam view", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FireteamViewActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static JSONObject fireteam(String id) throws Exception {
        return rest("GET", "classes/Fireteam/" + id, null, null);
    }

    private static JSONObject join(JSONObject player, String activityId, String difficulty) throws Exception {
        // A null difficulty is sent as JSONObject.NULL so the key stays in the payload with a null
        // value. companions 0 means the player joins alone.
        return cloud(player, "fireteam_join", json("activityId", activityId, "guardianId", player.getString("guardianId"),
                "companions", 0, "difficulty", difficulty == null ? JSONObject.NULL : difficulty));
    }

    // ---- joining from a lobby row ----

    @Test
    public void raidJoinWithDifficultyAndCheckpointOpensTheActiveFireteam() throws Exception {
        // The other player's King's Fall team is on Hard at Golgoroth. The selections below pick
        // the same pair, so the join lands in this team.
        String team = cloud(otherPlayer(), "fireteam_create", json("activityId", "actKingsFall", "difficulty", "Hard",
                "checkpoint", "Golgoroth")).getString("objectId");
        player();
        Activity lobby = lobby();
        tap(lobby, 1);
        Dialog dialog = joinDialog(lobby);
        // The raid's dialog shows the checkpoint picker.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.checkpoint_container).getVisibility());
        select(spinner(dialog, R.id.mode_input), "Hard");
        select(spinner(dialog, R.id.checkpoint_input), "Golgoroth");
        click(dialog, Dialog.BUTTON_POSITIVE);

        assertEquals(team, fireteamView(lobby).getStringExtra("FIRETEAM_ID"));
        // After the join, the server record reports 4 seats available.
        assertEquals(4, fireteam(team).getInt("seatsAvailable"));
    }

    @Test
    public void crucibleJoinAloneGoesOnTheWaitlistWithBadge() throws Exception {
        player();
        Activity lobby = lobby();
        tap(lobby, 3);
        Dialog dialog = joinDialog(lobby);
        Spinner modes = spinner(dialog, R.id.mode_input);
        // Crucible offers four modes.
        assertEquals(4, modes.getCount());
        select(modes, "Skirmish");
        // Skirmish is played by three: looking for two or one
        Spinner lookingFor = spinner(dialog, R.id.looking_for_input);
        // The looking-for spinner holds the counts themselves. Choosing position 1, the value 1,
        // is what later shows on the server as reserved 1.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(lookingFor.getItemAtPosition(0), lookingFor.getItemAtPosition(1)));
        lookingFor.setSelection(1);
        click(dialog, Dialog.BUTTON_POSITIVE);

        // With no Skirmish fireteam to join, the dialog offers the waitlist. Accepting stores a
        // local entry under actCrucible whose activity id is actSkirmish.
        click(waitDialog(string(R.string.dialog_message_no_fireteams_available)), Dialog.BUTTON_POSITIVE);
        FireteamActivityWaitlistEntry entry = FireteamActivityWaitlistEntry.get(app(), "actCrucible");
        assertEquals("actSkirmish", entry.getActivityId());
        JSONObject waiting = fireteam(entry.getFireteamId()).getJSONArray("waitlist").getJSONObject(0);
        assertEquals(1, waiting.getInt("reserved"));
        // Row 3 is the crucible row; its waitlist badge becomes visible.
        waitVisible(rows(lobby, 7).get(3).findViewById(R.id.waitlist_active), true);
    }

    @Test
    public void nightfallJoinOfASecondGuardianConfirmsAndOpensTheFireteam() throws Exception {
        // The other player's Nightfall join returns a fireteam id without any team having been
        // created first. After the app's user joins, the server record names the user as leader.
        String team = join(otherPlayer(), "actNightfall", null).getString("objectId");
        User user = player();
        Activity lobby = lobby();
        tap(lobby, 0);
        Dialog dialog = joinDialog(lobby);
        // Nightfall's dialog shows the strike name as subtext and hides the mode picker.
        assertEquals("The Shadow Thief", ((TextView) dialog.findViewById(R.id.header_subtext)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.mode_container).getVisibility());
        click(dialog, Dialog.BUTTON_POSITIVE);

        assertEquals(team, fireteamView(lobby).getStringExtra("FIRETEAM_ID"));
        assertEquals(user.getObjectId(), fireteam(team).getJSONObject("leader").getString("objectId"));
    }

    // ---- the waitlist: leaving it, the ready fireteam confirmed or cancelled ----

    @Test
    public void waitlistedRowOffersToLeaveTheWaitlist() throws Exception {
        player();
        // The app's user goes on the Iron Banner waitlist alone, and the id of that waiting
        // fireteam is kept.
        String team = waitAlone("actIronBanner");
        Activity lobby = lobby();
        tap(lobby, 4);
        // Tapping a row that is already waitlisted asks to leave. Confirming removes the local
        // entry, and the server fireteam ends up disbanded.
        click(waitDialog(string(R.string.dialog_message_already_on_waitlist)), Dialog.BUTTON_POSITIVE);

        assertNull(FireteamActivityWaitlistEntry.get(app(), "actIronBanner"));
        waitFor("left the waitlist", () -> fireteam(team).getString("state").equals("disbanded"));
    }

    /**
     * Set by readyLobby so both ready tests can check the same fireteam.
     */
    private String mTeam;

    /** The app's user waits for Trials and a second player joins: the lobby row's fireteam is ready. */
    private Activity readyLobby() throws Exception {
        JSONObject other = otherPlayer();
        player();
        mTeam = waitAlone("actTrials");
        // The other player's Trials join is what makes the user's waiting fireteam ready.
        join(other, "actTrials", null);
        Activity lobby = lobby();
        // Waiting for all seven rows makes sure the lobby has loaded before the ready dialog is
        // awaited.
        rows(lobby, 7);
        return lobby;
    }

    @Test
    public void readyFireteamConfirmedOpensTheFireteamView() throws Exception {
        Activity lobby = readyLobby();
        // The pending row broadcasts that the fireteam is ready to join
        click(waitDialog(string(R.string.dialog_message_fireteam_ready)), Dialog.BUTTON_POSITIVE);

        Intent view = fireteamView(lobby);
        assertEquals(mTeam, view.getStringExtra("FIRETEAM_ID"));
        // The confirmed path marks the started view with JUST_CONFIRMED set to true.
        assertTrue(view.getBooleanExtra("JUST_CONFIRMED", false));
        waitFor("entry removed", () -> !FireteamActivityWaitlistEntry.exists(app(), "actTrials"));
    }

    @Test
    public void readyFireteamCancelledDeniesTheJoin() throws Exception {
        readyLobby();
        // Cancelling removes the local entry and leaves the server fireteam inactive.
        click(waitDialog(string(R.string.dialog_message_fireteam_ready)), Dialog.BUTTON_NEGATIVE);
        waitFor("entry removed and join denied", () -> !FireteamActivityWaitlistEntry.exists(app(), "actTrials")
                && fireteam(mTeam).getString("state").equals("inactive"));
    }

    // ---- the active fireteams of one activity ----

    @Test
    public void activeFireteamListJoinsOneAndCreatesFromTheMenu() throws Exception {
        String team = cloud(otherPlayer(), "fireteam_create", json("activityId", "actVault", "difficulty", "Normal",
                "checkpoint", "Templar")).getString("objectId");
        // The other player's Hard join yields a second Vault fireteam, so the list shows two rows.
        join(otherPlayer(), "actVault", "Hard");
        player();
        Activity list = start(new Intent(app(), ActiveFireteamListActivity.class)
                .putExtra(ActiveFireteamListActivity.Extra.ACTIVITY_ID, "actVault"));
        List<View> rows = rows(list, 2);
        // Row order isn't fixed, so the Templar row is located by its primary text. open is its
        // index and 1 - open is the other row.
        int open = text(rows.get(0), R.id.primary_text).equals("Templar") ? 0 : 1;
        assertEquals("Normal", text(rows.get(open), R.id.secondary_text));
        assertEquals("Hard", text(rows.get(1 - open), R.id.secondary_text));

        // The create menu opens the same dialog class with the mode picker shown. It is dismissed
        // and idled before the join dialog opens.
        shadowOf(list).clickMenuItem(R.id.menu_action_create);
        Dialog create = joinDialog(list);
        assertEquals(View.VISIBLE, create.findViewById(R.id.mode_container).getVisibility());
        create.dismiss();
        idle();

        rows.get(open).findViewById(R.id.join_button).performClick();
        Dialog dialog = joinDialog(list);
        // Joining a listed fireteam hides the mode picker.
        assertEquals(View.GONE, dialog.findViewById(R.id.mode_container).getVisibility());
        click(dialog, Dialog.BUTTON_POSITIVE);
        assertEquals(team, fireteamView(list).getStringExtra("FIRETEAM_ID"));
    }

    @Test
    public void joiningAListedFireteamWithoutDifficultyLandsInIt() throws Exception {
        // This Trials fireteam is created with no difficulty, and the join still lands in it.
        String team = cloud(otherPlayer(), "fireteam_create", json("activityId", "actTrials")).getString("objectId");
        player();
        Activity list = start(new Intent(app(), ActiveFireteamListActivity.class)
                .putExtra(ActiveFireteamListActivity.Extra.ACTIVITY_ID, "actTrials"));
        rows(list, 1).get(0).findViewById(R.id.join_button).performClick();
        click(joinDialog(list), Dialog.BUTTON_POSITIVE);
        assertEquals(team, fireteamView(list).getStringExtra("FIRETEAM_ID"));
    }

    @Test
    public void confirmOfAGuardianNotOnTheWaitlistShowsItsError() throws Exception {
        String team = cloud(otherPlayer(), "fireteam_create", json("activityId", "actKingsFall")).getString("objectId");
        player();
        // The local waitlist entry is added directly, without the user being on the server
        // waitlist. The confirm that follows the ready broadcast therefore ends in the
        // no-longer-exists error.
        FireteamActivityWaitlistEntry.add(app(), fireteamOf(team, "actKingsFall"));
        Activity list = start(new Intent(app(), ActiveFireteamListActivity.class)
                .putExtra(ActiveFireteamListActivity.Extra.ACTIVITY_ID, "actKingsFall"));
        sendReady(team, "actKingsFall");
        click(waitDialog(string(R.string.dialog_message_fireteam_ready)), Dialog.BUTTON_POSITIVE);
        waitDialog(string(R.string.error_fireteam_no_longer_exists));
    }

    @Test
    public void activeFireteamListLeftBeforeItLoadsThenRecreatedTakesTheReadyBroadcast() throws Exception {
        String team = cloud(otherPlayer(), "fireteam_create", json("activityId", "actKingsFall")).getString("objectId");
        player();
        FireteamActivityWaitlistEntry.add(app(), fireteamOf(team, "actKingsFall"));
        ActivityController<ActiveFireteamListActivity> list = Robolectric.buildActivity(ActiveFireteamListActivity.class,
                new Intent(app(), ActiveFireteamListActivity.class).putExtra(ActiveFireteamListActivity.Extra.ACTIVITY_ID, "actKingsFall"));
        // Takes the list through pause, a saved state and stop, then waits for the fragment to be
        // present under its TAG.
        list.create().start().resume().pause().saveInstanceState(new Bundle()).stop();
        waitFor("the list added", () -> list.get().getSupportFragmentManager().findFragmentByTag(ActiveFireteamListFragment.TAG) != null);
        // After a restart and recreate, the new instance must still receive the ready broadcast
        // and show its dialog.
        list.start().resume().recreate();
        sendReady(team, "actKingsFall");
        waitDialog(string(R.string.dialog_message_fireteam_ready));
        list.pause().stop().destroy();
    }

    @Test
    public void joinDialogWhoseFireteamIsGoneOrWhoseScreenClosedSendsNothing() throws Exception {
        String team = cloud(otherPlayer(), "fireteam_create", json("activityId", "actKingsFall")).getString("objectId");
        player();
        ActivityController<ActiveFireteamListActivity> list = Robolectric.buildActivity(ActiveFireteamListActivity.class,
                new Intent(app(), ActiveFireteamListActivity.class).putExtra(ActiveFireteamListActivity.Extra.ACTIVITY_ID, "actKingsFall")).setup();
        // An id with no record makes the dialog's load fail, which shows up as a log line under
        // the dialog's TAG. Confirming after that must start no activity.
        FireteamActivityJoinDialog.newInstance(ParseObject.createWithoutData(Fireteam.class, "noSuchTeam"))
                .show(list.get().getFragmentManager(), FireteamActivityJoinDialog.TAG);
        waitFor("the failed load", () -> ShadowLog.getLogsForTag(FireteamActivityJoinDialog.TAG).stream()
                .anyMatch(log -> log.msg.startsWith("Unable to Load Fireteam")));
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        FireteamActivityJoinDialog.newInstance(fireteamOf(team, "actKingsFall")).show(list.get().getFragmentManager(), FireteamActivityJoinDialog.TAG);
        // Executes the pending transaction so the second dialog is attached before the screen is
        // destroyed.
        list.get().getFragmentManager().executePendingTransactions();
        list.pause().stop().destroy();
        // Lets the load answer arrive after destruction. With no assertion here, the test only
        // requires that nothing is thrown.
        runFor(1000); // the fireteam's load answers
    }

    // ---- rules ----

    @Test
    public void memberLevelsAndSeatCounts() {
        // The objects are built locally with createWithoutData and are never saved.
        User leader = ParseObject.createWithoutData(User.class, "leaderId");
        Guardian led = new Guardian();
        led.setParent(leader);
        Guardian member = new Guardian();
        member.setParent(ParseObject.createWithoutData(User.class, "memberId"));
        // The third guardian has no parent user.
        Guardian reserved = new Guardian();
        Fireteam f = new Fireteam();
        f.put("leader", leader);
        f.put("guardians", Arrays.asList(led, member, reserved));
        f.put("matchmade", false);
        assertEquals(Fireteam.UserLevel.LEADER, f.getMemberLevel("leaderId"));
        assertEquals(Fireteam.UserLevel.MEMBER, f.getMemberLevel("memberId"));
        assertEquals(Fireteam.UserLevel.GUEST, f.getMemberLevel("someoneElse"));
        // With matchmade true, the leader's level becomes MATCHMADE_LEADER and isLeader returns
        // false for that user.
        f.put("matchmade", true);
        assertEquals(Fireteam.UserLevel.MATCHMADE_LEADER, f.getMemberLevel("leaderId"));
        assertFalse(f.isLeader("leaderId"));

        // While forming, waitlisted guardians take seats too
        f.put("seatsAvailable", 3);
        f.put("waitlistCount", 2);
        f.put("state", Fireteam.State.ACTIVE);
        // ACTIVE returns the stored 3. INACTIVE gives 1, which is 3 minus the 2 waiting, so the
        // team isn't full. With 4 waiting, more than the 3 seats, isFull holds.
        assertEquals(3, f.getSeatsAvailable());
        f.put("state", Fireteam.State.INACTIVE);
        assertEquals(1, f.getSeatsAvailable());
        assertFalse(f.isFull());
        f.put("waitlistCount", 4);
        assertTrue(f.isFull());
    }

    @Test
    public void fireteamQueryFilters() throws Exception {
        // Five fireteams are written straight to the server: four for Vault, one of them
        // disbanded, and one for Skirmish.
        String activeTemplar = make("actVault", "active", 3, "Normal", "Templar");
        String inactiveHard = make("actVault", "inactive", 6, "Hard", null);
        String full = make("actVault", "active", 0, "Normal", null);
        make("actVault", "disbanded", 6, "Normal", null);
        String skirmish = make("actSkirmish", "active", 2, null, null);
        player();
        FireteamActivity vault = FireteamActivity.loadLocal("actVault");

        Fireteam.QueryFilter filter = new Fireteam.QueryFilter();
        filter.states.addAll(Arrays.asList("active", "inactive"));
        filter.activity = vault;
        // States leave out the disbanded team, and the activity leaves out the Skirmish one.
        assertEquals(set(activeTemplar, inactiveHard, full), found(filter));
        filter.seatsAvailable = 0;
        filter.difficulty = string(R.string.label_any_difficulty);
        // seatsAvailable 0 drops the team with 0 seats, and the any-difficulty label keeps both
        // Normal and Hard.
        assertEquals(set(activeTemplar, inactiveHard), found(filter));
        filter.difficulty = "Normal";
        filter.checkpoint = "Templar";
        // Difficulty Normal plus checkpoint Templar leave one team.
        assertEquals(set(activeTemplar), found(filter));

        // A crucible filter takes every crucible mode and leaves the activity aside
        Fireteam.QueryFilter crucible = new Fireteam.QueryFilter();
        crucible.states.add("active");
        crucible.type = "crucible";
        crucible.activity = vault;
        // With type crucible set, the Vault activity is ignored and only the Skirmish team is
        // found.
        assertEquals(set(skirmish), found(crucible));

        // The fireteams come with their activity, also one added on the server after the pin.
        String added = rest("POST", "classes/Activity", json("name", "Patrol", "type", "patrol", "size", 3), null).getString("objectId");
        try {
            make(added, "active", 2, null, null);
            Fireteam.QueryFilter patrol = new Fireteam.QueryFilter();
            patrol.activity = ParseObject.createWithoutData(FireteamActivity.class, added);
            assertEquals("patrol", Fireteam.getFireteamQuery(app(), patrol).getFirst().getActivity().getType());
        } finally {
            rest("DELETE", "classes/Activity/" + added, null, null);
        }
    }

    private static String make(String activityId, String state, int seats, String difficulty, String checkpoint) throws Exception {
        // Builds the fireteam with maxSize 6 and an empty guardian list. A null difficulty or
        // checkpoint is stored as JSON null.
        return rest("POST", "classes/Fireteam", json("activity", pointer("Activity", activityId), "console", CONSOLE,
                "state", state, "seatsAvailable", seats, "maxSize", 6, "guardians", new JSONArray(),
                "difficulty", difficulty == null ? JSONObject.NULL : difficulty,
                "checkpoint", checkpoint == null ? JSONObject.NULL : checkpoint), null).getString("objectId");
    }

    private static Set<String> found(Fireteam.QueryFilter filter) throws Exception {
        Set<String> ids = new HashSet<>();
        // Ids go into a set, so the server's result order doesn't affect the comparison.
        for (Fireteam f : Fireteam.getFireteamQuery(app(), filter).find()) {
            ids.add(f.getObjectId());
        }
        return ids;
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}

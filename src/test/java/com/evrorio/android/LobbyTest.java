/*
 * Robolectric tests of the lobby screen, FireteamActivitySelectActivity, run against the backend
 * reached through Parse and the rest helper, plus unit rules for News and the waitlist entries
 * kept in shared preferences. The static helpers set up the data: player and otherPlayer create
 * users with guardians, waitAlone puts the current user on a fireteam's waitlist both on the
 * server and locally, and lobby starts the screen once activities are pinned. rows, find and views
 * walk the view tree to read the list. Fireteams are confined to CONSOLE, and disbandAll clears
 * leftovers there so a test starts with no open fireteam on it.
 */
package com.evrorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.FireteamActivityWaitlistEntry;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.News;
import com.evrorio.android.model.User;
import com.evrorio.android.ui.FireteamActivitySelectActivity;
import com.evrorio.android.ui.SettingsActivity;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lobby list, its welcome and news dialogs, the Bungie import; and their rules. */
public class LobbyTest extends AppTestCase {

    /** Fireteams of these tests live on this console only, so other tests' fireteams stay apart. */
    static final String CONSOLE = "XBOX 360";

    // ---- helpers shared with JoinTest ----

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static JSONObject json(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value; an odd count makes pairs[i + 1] throw, a non-String
        // key throws ClassCastException, and a repeated key keeps its last value. json("a", 1,
        // "b", 2) gives {"a":1,"b":2}.
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    static JSONObject pointer(String cls, String id) throws Exception {
        // This is the pointer shape Parse's REST interface expects for a reference to another
        // object.
        return json("__type", "Pointer", "className", cls, "objectId", id);
    }

    /** Disbands what earlier runs left forming or active on this tests' console. */
    static void disbandAll() throws Exception {
        // The where clause matches fireteams on CONSOLE whose state is not "disbanded"; it is
        // URL-encoded as UTF-8 to go into the query string.
        String where = java.net.URLEncoder.encode(json("console", CONSOLE, "state", json("$ne", "disbanded")).toString(), "UTF-8");
        // One request returns at most 1000 results, so leftovers beyond that page are not
        // disbanded by this call.
        JSONArray left = rest("GET", "classes/Fireteam?limit=1000&where=" + where, null, null).getJSONArray("results");
        for (int i = 0; i < left.length(); i++) {
            // Each leftover is set to "disbanded" with its own PUT.
            rest("PUT", "classes/Fireteam/" + left.getJSONObject(i).getString("objectId"), json("state", "disbanded"), null);
        }
    }

    /** A guardian of the user, created over REST; returns its id. */
    static String guardian(String userId) throws Exception {
        // The parent pointer ties the guardian to the user; class, levels and the active flag are
        // fixed values.
        return rest("POST", "classes/Guardian", json("parent", pointer("_User", userId), "klass", "Titan",
                "level", 34, "powerLevel", 300, "active", true), null).getString("objectId");
    }

    /** Another player with a guardian, outside the app (the app's current user stays). */
    static JSONObject otherPlayer() throws Exception {
        // nanoTime makes each address distinct, so the sign-up does not meet a user left by an
        // earlier run.
        String email = "other" + System.nanoTime() + "@example.com";
        JSONObject user = rest("POST", "users", json("username", email, "password", "secret1", "gamertag",
                "StubXboxFriend", "console", CONSOLE), "");
        // The new guardian's id is added to the returned user JSON under guardianId for the
        // caller.
        user.put("guardianId", guardian(user.getString("objectId")));
        return user;
    }

    static JSONObject cloud(JSONObject player, String function, JSONObject params) throws Exception {
        // The Cloud Code function runs under the given player's session token, and only its
        // "result" object is returned.
        return rest("POST", "functions/" + function, params, player.getString("sessionToken")).getJSONObject("result");
    }

    /** The app's user on this tests' console, with a membership id and one guardian. */
    static User player() throws Exception {
        User user = signUp("StubXboxPlayer", CONSOLE);
        // The membership id is saved on the user before the guardian is created and the pins are
        // awaited.
        user.put("bungieMembershipId", SettingsTest.XBOX_PLAYER);
        user.save();
        guardian(user.getObjectId());
        // player returns only once activities are pinned, so a lobby started next has its list.
        waitPinned();
        return user;
    }

    /** The app's user alone on the waitlist of a forming fireteam, with its local entry. */
    static String waitAlone(String activityId) throws Exception {
        User user = User.getCurrent();
        // cloud reads only sessionToken from the player, so a JSON holding just the current user's
        // token is enough; the join uses the user's first guardian with zero companions.
        String id = cloud(json("sessionToken", user.getSessionToken()), "fireteam_join", json("activityId", activityId,
                "guardianId", user.getGuardians().get(0).getId(), "companions", 0)).getString("objectId");
        // The server join is mirrored by a local waitlist entry, built from a Fireteam stub that
        // carries only an id and an activity.
        FireteamActivityWaitlistEntry.add(app(), fireteamOf(id, activityId));
        return id;
    }

    static Fireteam fireteamOf(String id, String activityId) {
        // createWithoutData gives an unfetched object with only its id; the activity comes from
        // the local pin, so it must be pinned first.
        Fireteam f = ParseObject.createWithoutData(Fireteam.class, id);
        f.put("activity", FireteamActivity.loadLocal(activityId));
        return f;
    }

    static void waitPinned() {
        // A non-empty FireteamActivity.get() is taken as the pin having finished.
        waitFor("activities pinned", () -> FireteamActivity.get().size() > 0);
    }

    static FireteamActivitySelectActivity lobby(String... booleanExtras) {
        waitPinned();
        Intent intent = new Intent(app(), FireteamActivitySelectActivity.class);
        // Each named extra is set to true; with none, this is a plain lobby start.
        for (String extra : booleanExtras) {
            intent.putExtra(extra, true);
        }
        return (FireteamActivitySelectActivity) start(intent);
    }

    /** The view and all views below it. */
    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        // A pre-order walk: the root first, then each child's subtree in turn. A root with
        // children A (holding A1) and B gives root, A, A1, B.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /**
     * Returns the first view of the type in that pre-order, or null when none matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        for (View v : views(root)) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        return null;
    }

    /** The list's rows, laid out once the list (which a screen may add after a load) holds count items. */
    static List<View> rows(Activity activity, int count) {
        waitFor("list rows", () -> {
            // The list is looked up again on each check, because a screen may add the RecyclerView
            // only after a load.
            RecyclerView shown = find(activity.getWindow().getDecorView(), RecyclerView.class);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getItemCount() == count;
        });
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // The list is measured and laid out at 1080 px wide and 400 px per item, so a RecyclerView
        // creates children for all count rows as long as each row fits in 400 px; seven rows give
        // a 2800 px tall list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(count * 400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, count * 400);
        List<View> rows = new ArrayList<>();
        // Children are taken in layout order, which at the top of the list matches adapter
        // positions.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View row, int id) {
        // The cast assumes the view with this id in the row is a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void waitVisible(View view, boolean visible) {
        // Both GONE and INVISIBLE count as not visible.
        waitFor("visibility", () -> (view.getVisibility() == View.VISIBLE) == visible);
    }

    static AlertDialog waitDialog(String message) {
        waitFor("dialog " + message, () -> message.equals(latestDialogMessage()));
        // The latest dialog is returned on the assumption that it is the one whose message was
        // just matched.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What the lobby's rows send when a waitlisted fireteam is ready to join. */
    static void sendReady(String fireteamId, String activityId) {
        // Sent as an ordered broadcast with no receiver permission, so a receiver can stop it
        // before lower-priority ones see it.
        app().sendOrderedBroadcast(new Intent("com.evrorio.android.intent.FIRETEAM_READY_TO_JOIN.RECEIVE")
                .putExtra("fireteamId", fireteamId).putExtra("activityId", activityId), null);
    }

    static String string(int res) {
        return app().getString(res);
    }

    // ---- the lobby: its list, dialogs and Bungie import ----

    @Test
    public void lobbyListsPinnedActivitiesWithBadgeAndOpensSettings() throws Exception {
        // Leftover fireteams on CONSOLE are disbanded before the user joins a new one.
        disbandAll();
        player();
        // The user waits alone on actPrison, so only the Prison of Elders row, position 6, should
        // show the waitlist badge.
        waitAlone("actPrison");

        Activity lobby = lobby();
        // Seven rows are expected, in the order of the names below.
        List<View> rows = rows(lobby, 7);
        String[] names = {"Nightfall", "King's Fall", "Vault of Glass", "Crucible", "Iron Banner", "Trials of Osiris", "Prison of Elders"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(rows.get(i), R.id.name));
            assertNotNull(((ImageView) rows.get(i).findViewById(R.id.icon)).getDrawable());
        }
        // Only some activities have subtext: Nightfall shows it and King's Fall hides it with
        // GONE.
        assertEquals("// The Shadow Thief", text(rows.get(0), R.id.subtext));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.subtext).getVisibility());
        // The badge appears only after an asynchronous lookup, so it is awaited rather than read
        // at once.
        waitVisible(rows.get(6).findViewById(R.id.waitlist_active), true);
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.waitlist_active).getVisibility());

        // A row rebound to another activity before its lookup returns keeps that activity's badge.
        RecyclerView list = find(lobby.getWindow().getDecorView(), RecyclerView.class);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Row 6's holder is bound to 6 and then straight away to 0, so its lookup for position 6
        // is still pending while it shows row 0.
        RecyclerView.ViewHolder rebound = list.getChildViewHolder(rows.get(6));
        adapter.bindViewHolder(rebound, 6);
        adapter.bindViewHolder(rebound, 0);
        // A second holder bound to 6 serves as a marker: once its badge has a color filter, the
        // lookups have answered.
        RecyclerView.ViewHolder other = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(other, 6);
        waitFor("the other row's lookup", () -> other.itemView.findViewById(R.id.waitlist_active).getBackground().getColorFilter() != null);
        runFor(500); // the rebound row's lookup answers
        // The late answer for position 6 must not show the badge on a holder that now shows row 0.
        assertEquals(View.GONE, rebound.itemView.findViewById(R.id.waitlist_active).getVisibility());

        // The settings menu item must start SettingsActivity.
        shadowOf(lobby).clickMenuItem(R.id.menu_action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeThenNewsWhoseOkMarksItRead() throws Exception {
        player();
        // EXTRA_SHOW_WELCOME makes the lobby open with the welcome dialog.
        lobby(FireteamActivitySelectActivity.EXTRA_SHOW_WELCOME);
        AlertDialog welcome = waitDialog(string(R.string.dialog_message_welcome));
        click(welcome, Dialog.BUTTON_POSITIVE);
        // The news dialog is recognised as a different dialog object from the welcome one that has
        // a message.
        waitFor("news dialog", () -> ShadowDialog.getLatestDialog() != welcome && latestDialogMessage() != null);
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // Pressing OK on the news stores a last-read timestamp above zero.
        assertTrue(News.getLastReadTimestamp(app()) > 0);

        // Back in the lobby, no unread news is left to show
        lobby();
        // After the news was marked read, the unread list is empty and no dialog is shown.
        assertTrue(unreadNews().isEmpty());
        idle();
        assertNull(latestDialogMessage());
    }

    @Test
    public void lobbyEntryImportsGuardiansFromBungie() throws Exception {
        User user = signUp("StubXboxPlayer", "XBOX One");
        // Two guardians with character ids exist before the import; gone should end up inactive
        // and kept updated.
        Guardian gone = guardian(user, "2305843009299999999");
        Guardian kept = guardian(user, "2305843009200000011");
        // EXTRA_LOAD_FROM_BUNGIE makes the lobby import on entry; completion is seen as the loaded
        // text anywhere in the view tree.
        Activity lobby = lobby(FireteamActivitySelectActivity.EXTRA_LOAD_FROM_BUNGIE);
        String loaded = string(R.string.dialog_message_bungie_guardians_loaded);
        waitFor("snackbar", () -> views(lobby.getWindow().getDecorView()).stream()
                .anyMatch(v -> v instanceof TextView && loaded.equals(((TextView) v).getText().toString())));

        // The user is fetched to read the membership id that the import saved on the server.
        user.fetch();
        assertEquals(SettingsTest.XBOX_PLAYER, user.getBungieMembershipId());
        List<Guardian> guardians = ParseQuery.getQuery(Guardian.class).whereEqualTo("parent", user).find();
        // Four guardians remain, gone among them, so guardians missing from the import are kept
        // but marked inactive rather than deleted.
        assertEquals(4, guardians.size());
        for (Guardian g : guardians) {
            boolean stillListed = !g.getId().equals(gone.getId());
            assertEquals(stillListed, g.getActive());
            if (g.getId().equals(kept.getId())) {
                // kept now carries the imported class and power level, 302.
                assertEquals("Hunter", g.getKlass());
                assertEquals(302, g.getPowerLevel());
            }
        }
    }

    @Test
    public void unknownGamertagGivesTheMembershipErrorToast() throws Exception {
        // The nanoTime suffix gives a gamertag that no lookup should find.
        signUp("NoSuchGamertag" + System.nanoTime(), "XBOX One");
        lobby();
        waitFor("toast", () -> string(R.string.error_bungie_loading_membership).equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- rules ----

    @Test
    public void unreadNewsLeavesOutExpiredItems() throws Exception {
        // The read mark is set first and 10 ms pass, so news saved next are newer than the mark.
        News.markLastReadNow(app());
        Thread.sleep(10);
        // One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
        long day = 24 * 3600 * 1000L;
        // One item has no expiry, one expires tomorrow and one expired yesterday; only the last
        // should be left out.
        News plain = news(null), later = news(new Date(System.currentTimeMillis() + day)),
                expired = news(new Date(System.currentTimeMillis() - day));
        try {
            List<News> unread = unreadNews();
            assertTrue(unread.contains(plain) && unread.contains(later));
            assertFalse(unread.contains(expired));
        } finally {
            // The news are deleted in finally, so other tests' unread lists stay unaffected even
            // when an assertion fails.
            ParseObject.deleteAll(java.util.Arrays.asList(plain, later, expired));
        }
    }

    @Test
    public void waitlistEntriesAreKeyedByRaidOrTypeAndTimeOut() throws Exception {
        waitPinned();
        // A Skirmish entry is found by looking up actCrucible: crucible activities share the key
        // "crucible", so one entry covers the type.
        FireteamActivityWaitlistEntry.add(app(), fireteamOf("ftSkirmish", "actSkirmish"));
        FireteamActivityWaitlistEntry entry = FireteamActivityWaitlistEntry.get(app(), "actCrucible");
        assertEquals("ftSkirmish", entry.getFireteamId());
        assertEquals("actSkirmish", entry.getActivityId());
        assertEquals("crucible", entry.getActivityKey());
        // An entry added this way is not pending.
        assertFalse(entry.isPending());
        // A second entry of the type replaces the first
        FireteamActivityWaitlistEntry.add(app(), fireteamOf("ftClash", "actClash"));
        // A second entry of the same type replaces the first.
        assertEquals("ftClash", FireteamActivityWaitlistEntry.get(app(), "actCrucible").getFireteamId());

        // Each raid has its own entry
        FireteamActivityWaitlistEntry.add(app(), fireteamOf("ftKingsFall", "actKingsFall"));
        // The King's Fall entry does not answer for actVault, so each raid is keyed by its own
        // activity.
        assertNull(FireteamActivityWaitlistEntry.get(app(), "actVault"));
        assertTrue(FireteamActivityWaitlistEntry.exists(app(), "actKingsFall"));

        // Entries older than 30 minutes are dropped
        age(29);
        assertTrue(FireteamActivityWaitlistEntry.exists(app(), "actKingsFall"));
        // An entry dated 30 minutes back already fails exists, so the limit lies between 29 and 30
        // minutes.
        age(30);
        assertFalse(FireteamActivityWaitlistEntry.exists(app(), "actKingsFall"));
        // exists also removes the stale entry from the preferences, not only hiding it.
        assertFalse(app().getSharedPreferences("FIRETEAM_WAITLIST", Context.MODE_PRIVATE).contains("actKingsFall"));
    }

    /** Dates the King's Fall entry minutes back. */
    private static void age(int minutes) throws Exception {
        android.content.SharedPreferences prefs = app().getSharedPreferences("FIRETEAM_WAITLIST", Context.MODE_PRIVATE);
        // Each entry is a JSON string stored under the activity id; only its timestamp is
        // rewritten, for example 29 minutes gives now minus 1,740,000 ms. commit writes
        // synchronously, so the next read sees it; the entry must already exist.
        prefs.edit().putString("actKingsFall", new JSONObject(prefs.getString("actKingsFall", null))
                .put("timestamp", System.currentTimeMillis() - minutes * 60000L).toString()).commit();
    }

    private static News news(Date expiresAt) throws ParseException {
        News n = new News();
        n.put("content", "Test news " + System.nanoTime());
        // expiresAt is set only when given, so null means news that never expires.
        if (expiresAt != null) {
            n.put("expiresAt", expiresAt);
        }
        n.save();
        return n;
    }

    private static List<News> unreadNews() {
        List<List<News>> result = new ArrayList<>();
        // The callback's error is not checked; whatever list arrives first is returned, null
        // included.
        News.getUnreadNewsInBackground(app(), (list, e) -> result.add(list));
        // A list wrapper lets the lambda hand the result out.
        waitFor("unread news", () -> !result.isEmpty());
        return result.get(0);
    }

    private static Guardian guardian(User user, String characterId) throws ParseException {
        Guardian g = new Guardian();
        g.setParent(user);
        g.setCharacterId(characterId);
        g.setKlass("Titan");
        g.setActive(true);
        // The guardian is saved to the server with the given character id and a fixed class.
        g.save();
        return g;
    }
}

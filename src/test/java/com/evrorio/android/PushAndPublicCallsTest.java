/*
 * Robolectric tests that deliver Parse push intents to the app's receivers and check the
 * notifications, rebroadcasts and started activities they cause. They then call fireteam, rating
 * and Bungie service code with no screen, and finally check the pure rules of PushData, Endpoint
 * and Response. push builds the action and extra a Parse push carries and idles, notifications
 * reads Robolectric's notification record, and guardian, activity and members set up and read
 * fireteam data on the server. Users are signed up on CONSOLE, so fireteams created here stay
 * apart from those of the other classes.
 */
package com.evrorio.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrorio.android.bungie.DestinyService;
import com.evrorio.android.bungie.Endpoint;
import com.evrorio.android.bungie.Response;
import com.evrorio.android.bungie.UserService;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.FireteamActivityWaitlistEntry;
import com.evrorio.android.model.FireteamMemberRating;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.ReservedGuardianHolder;
import com.evrorio.android.model.User;
import com.evrorio.android.receiver.PushData;
import com.evrorio.android.ui.FireteamActivitySelectActivity;
import com.evrorio.android.service.BungieEventListener;
import com.evrorio.android.service.BungieUpdateMembershipTask;
import com.evrorio.android.ui.FireteamMemberRatingsAdapter;
import com.evrorio.android.ui.WebViewActivity;
import com.evrorio.android.util.BusUtils;
import com.evrorio.android.util.DownloadImageTask;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.evrorio.android.SettingsTest.XBOX_PLAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push receivers as the platform starts them, member ratings and the public calls
 * without a screen; then the rules of PushData, Endpoint and Response they rest on.
 */
public class PushAndPublicCallsTest extends AppTestCase {

    /** Fireteams of these tests live on a console the other test classes leave alone. */
    private static final String CONSOLE = "PlayStation 3";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push as Parse's push service does: com.parse.push.intent.<what> to this package. */
    private void push(String what, String data) {
        // The action is the Parse prefix plus RECEIVE, OPEN or DELETE; setPackage keeps the
        // broadcast within this app, and the JSON payload travels under PushData.Key.EXTRA_NAME.
        app.sendBroadcast(new Intent("com.parse.push.intent." + what).setPackage(app.getPackageName())
                .putExtra(PushData.Key.EXTRA_NAME, data));
        idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Guardian guardian(User parent, String klass) throws ParseException {
        Guardian g = new Guardian();
        g.setParent(parent);
        g.setKlass(klass);
        // The guardian is saved as active, with power level 300 and the given class.
        g.setPowerLevel(300);
        g.setActive(true);
        g.save();
        return g;
    }

    private static FireteamActivity activity(String id) throws ParseException {
        // The activity is fetched from the server by object id; ParseQuery.get throws a
        // ParseException when the id does not exist.
        return ParseQuery.getQuery(FireteamActivity.class).get(id);
    }

    private static int members(Fireteam f) throws Exception {
        // The count comes from the guardians array in the server's JSON for the fireteam, not from
        // the local object.
        return server("classes/Fireteam/" + f.getId()).getJSONArray("guardians").length();
    }

    @Test
    public void dispatcherRebroadcastsActionPushesAndTheActiveReceiverNotifiesOnlyMembers() throws Exception {
        User user = signUp("StubXboxPlayer", CONSOLE);
        guardian(user, "Hunter");

        // A push with no actionCode becomes a plain notification whose text is the alert.
        push("RECEIVE", "{\"alert\":\"Plain\"}");
        assertEquals(1, notifications().size());
        assertEquals("Plain", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        String joined = "{\"alert\":\"Joined\",\"actionCode\":\"USER_JOINED_FIRETEAM\"}";
        // With USER_JOINED_FIRETEAM, the push is rebroadcast within the package as
        // FIRETEAM_MEMBER_JOINED_RECEIVE, but no notification follows while the user has no active
        // fireteam.
        push("RECEIVE", joined);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> app.getPackageName().equals(i.getPackage())
                && PushData.Action.FIRETEAM_MEMBER_JOINED_RECEIVE.equals(i.getAction())));
        assertEquals(1, notifications().size());

        // A fireteam is created and the user is fetched, so the same push now finds an active
        // fireteam.
        Fireteam.create(activity("actNightfall"), null, null, 0, "", Collections.<ReservedGuardianHolder>emptyList());
        user.fetch();
        push("RECEIVE", joined);
        // The count is cumulative within the test: 1 from the plain push, still 1 after the first
        // join, then 2.
        assertEquals(2, notifications().size());

        push("OPEN", joined);
        Intent lobby = shadowOf(app).getNextStartedActivity();
        assertEquals(FireteamActivitySelectActivity.class.getName(), lobby.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the lobby is started from a receiver, not from
        // an activity.
        assertTrue((lobby.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void readyToJoinNotifiesTheWaitlistedCancelsOnDismissAndOpensTheConfirmDialog() throws Exception {
        User user = signUp("StubPsnPlayer", CONSOLE);
        user.put("bungieMembershipId", "4611686018400000002");
        user.save();
        Guardian g = guardian(user, "Warlock");
        // joinInBackground takes the locally pinned activity, so the pin of actTrials is awaited
        // first.
        waitFor("the activities pinned", () -> FireteamActivity.loadLocal("actTrials") != null);
        final Fireteam[] joined = new Fireteam[1];
        Fireteam.joinInBackground(FireteamActivity.loadLocal("actTrials"), g, 0, null, null, (f, e) -> joined[0] = f);
        waitFor("the waitlist joined", () -> joined[0] != null);
        final String id = joined[0].getId();
        String ready = "{\"alert\":\"Ready\",\"actionCode\":\"FIRETEAM_READY_TO_JOIN\",\"activityId\":\"actTrials\",\"fireteamId\":\"" + id + "\"}";

        // Without a local waitlist entry the ready push is ignored; once the entry exists, the
        // same push notifies.
        push("RECEIVE", ready);
        assertEquals(0, notifications().size());
        FireteamActivityWaitlistEntry.add(app, joined[0]);
        push("RECEIVE", ready);
        assertEquals(1, notifications().size());

        // Dismissing the notification removes the local entry and cancels the join on the server,
        // so the user's id no longer appears in the fireteam's JSON.
        push("DELETE", ready);
        waitFor("the local entry removed", () -> !FireteamActivityWaitlistEntry.exists(app, "actTrials"));
        waitFor("the join cancelled", () -> !server("classes/Fireteam/" + id).toString().contains(user.getObjectId()));

        push("OPEN", ready);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(FireteamActivitySelectActivity.class.getName(), open.getComponent().getClassName());
        // The lobby set up with the open intent shows the ready confirmation at once.
        ActivityController<FireteamActivitySelectActivity> lobby = Robolectric.buildActivity(
                FireteamActivitySelectActivity.class, open).setup();
        String confirm = app.getString(R.string.dialog_message_fireteam_ready);
        assertEquals(confirm, latestDialogMessage());
        // Cancelled once, the confirmation does not come back when the lobby resumes.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Pause and resume must not bring back a confirmation that was cancelled.
        lobby.pause().resume();
        assertNotEquals(confirm, latestDialogMessage());
        // A recreated lobby still takes the ready broadcast.
        lobby.recreate();
        // The entry is added again, since the dismissal removed it.
        FireteamActivityWaitlistEntry.add(app, joined[0]);
        LobbyTest.sendReady(id, "actTrials");
        waitFor("the confirmation", () -> confirm.equals(latestDialogMessage()));
        // The lobby is taken through pause, stop and destroy before the user logs out.
        lobby.pause().stop().destroy();

        // With no one signed in the push is dropped.
        ParseUser.logOut();
        push("RECEIVE", ready);
        // The count stays at 1, so the ready push was dropped.
        assertEquals(1, notifications().size());
    }

    @Test
    public void memberRatingsAreSavedAndPositiveOnesCounted() throws Exception {
        User other = signUp("StubXboxFriend", CONSOLE);
        // me is signed up last and so becomes the current user, who creates the fireteam.
        User me = signUp("StubXboxPlayer", CONSOLE);
        guardian(me, "Titan");
        Fireteam f = Fireteam.create(activity("actNightfall"), null, null, 0, "", Collections.<ReservedGuardianHolder>emptyList());

        // Rows follow the list order: position 0 is me, position 1 is other.
        FireteamMemberRatingsAdapter adapter = new FireteamMemberRatingsAdapter(app, Arrays.asList(me, other));
        FrameLayout parent = new FrameLayout(app);
        View mine = adapter.getView(0, null, parent);
        View theirs = adapter.getView(1, null, parent);
        mine.findViewById(R.id.positive_rating).performClick();
        theirs.findViewById(R.id.positive_rating).performClick();
        theirs.findViewById(R.id.negative_rating).performClick();
        // A negative click after a positive one clears the positive tint, so a row holds one
        // rating at a time.
        assertNull(((ImageView) theirs.findViewById(R.id.positive_rating)).getColorFilter());
        // A recycled row shows its own member's rating.
        View recycled = adapter.getView(1, mine, parent);
        // The view reused for position 1 shows other's negative rating, not the positive one it
        // showed for me.
        assertNull(((ImageView) recycled.findViewById(R.id.positive_rating)).getColorFilter());
        assertNotNull(((ImageView) recycled.findViewById(R.id.negative_rating)).getColorFilter());
        recycled = adapter.getView(0, recycled, parent);
        assertNotNull(((ImageView) recycled.findViewById(R.id.positive_rating)).getColorFilter());
        assertNull(((ImageView) recycled.findViewById(R.id.negative_rating)).getColorFilter());

        final boolean[] saved = new boolean[1];
        // saved turns true only when saveAll reports no error.
        FireteamMemberRating.saveAll(f, adapter.getRatings(), (result, e) -> saved[0] = e == null);
        waitFor("the ratings saved", () -> saved[0]);
        FireteamActivity nightfall = activity("actNightfall");
        // me has one positive rating for Nightfall; other's negative rating adds nothing, so
        // getRating counts positive ratings only.
        assertEquals(1, (int) me.getRating(nightfall));
        assertEquals(0, (int) other.getRating(nightfall));
    }

    @Test
    public void publicCallsWithoutAScreen() throws Exception {
        User friend = signUp("StubXboxFriend", CONSOLE);
        Guardian friendGuardian = guardian(friend, "Titan");
        User me = signUp("StubXboxPlayer", CONSOLE);
        guardian(me, "Hunter");

        // The creator becomes the leader, and the one reserved guardian brings the members to 2.
        final Fireteam f = Fireteam.create(activity("actNightfall"), "Hard", null, 290, "Quick run",
                Collections.singletonList(new ReservedGuardianHolder("Warlock", 280)));
        assertEquals(me.getObjectId(), f.getLeaderId());
        waitFor("the reserved guardian added", () -> members(f) == 2);
        final Fireteam[] added = new Fireteam[1];
        // Adding the friend's guardian brings the members to 3.
        f.addGuardian(friendGuardian, (result, e) -> added[0] = result);
        waitFor("the friend added", () -> added[0] != null);
        assertEquals(3, members(f));
        try {
            // With three members the call must throw a ParseException whose message is "Fireteam
            // is full"; reaching fail means it was accepted.
            Fireteam.addReservedGuardian(f, new ReservedGuardianHolder("Titan", 290));
            fail("a full fireteam took a reserved guardian");
        } catch (ParseException e) {
            assertEquals("Fireteam is full", e.getMessage());
        }
        // The synchronous remove and add return the updated fireteam: 2 guardians, then 3 again.
        assertEquals(2, Fireteam.removeGuardian(f, friendGuardian).getGuardians().size());
        assertEquals(3, Fireteam.addGuardian(f, friendGuardian).getGuardians().size());

        Response users = new UserService().searchUsers("stubxbox");
        assertTrue(users.success());
        // Exactly two users match the search.
        assertEquals(2, users.getResponseArray().length());
        Response stats = new DestinyService().getCharacterStats("1", XBOX_PLAYER, "2305843009200000011");
        assertTrue(stats.success());
        assertTrue(stats.getResponseObject().has("activitiesCleared"));
        // A stats request for character "1" does not succeed.
        assertFalse(new DestinyService().getCharacterStats("1", XBOX_PLAYER, "1").success());

        final Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        final Bitmap[] image = new Bitmap[2];
        new DownloadImageTask(placeholder, bitmap -> image[0] = bitmap).execute("https://www.bungie.net/common/emblem.png");
        new DownloadImageTask(placeholder, bitmap -> image[1] = bitmap).execute("https://www.bungie.net/no-such-image");
        // The task passes on the downloaded bitmap for a good URL and the placeholder for one that
        // fails.
        waitFor("the image and the placeholder", () -> image[0] != null && image[1] == placeholder);
        // The downloaded image is a new 1 × 1 bitmap, distinct from the placeholder object.
        assertTrue(image[0] != placeholder && image[0].getWidth() == 1 && image[0].getHeight() == 1);

        final Response[] membership = new Response[1];
        // An anonymous Otto subscriber takes the task's ResponseEvent from the bus.
        Object subscriber = new Object() {
            @Subscribe
            public void onMembership(BungieUpdateMembershipTask.ResponseEvent event) {
                membership[0] = event.getResult();
            }
        };
        BusUtils.getInstance().register(subscriber);
        new BungieUpdateMembershipTask().execute();
        waitFor("the membership result", () -> membership[0] != null);
        // With no host, the task reports the membership error message for this user.
        assertEquals(app.getString(R.string.error_bungie_loading_membership), membership[0].getResultMessage());
    }

    @Test
    public void reservedGuardiansAddedAtOnceLeaveTheSeatCountRight() throws Exception {
        guardian(signUp("StubXboxPlayer", CONSOLE), "Hunter");
        Fireteam f = Fireteam.create(activity("actIronBanner"), null, null, 0, "",
                Arrays.asList(new ReservedGuardianHolder("Warlock", 280), new ReservedGuardianHolder("Titan", 290)));
        // Two reserved guardians plus the leader give three members once both adds reach the
        // server.
        waitFor("both reserved guardians added", () -> members(f) == 3);
        // seatsAvailable must read 3 after both adds, so adds made at the same moment must not
        // lose each other's seat change.
        assertEquals(3, server("classes/Fireteam/" + f.getId()).getInt("seatsAvailable"));
    }

    @Test
    public void bungieEventListenerOnTheBusChainsTheImportForItsActivity() throws Exception {
        final User me = signUp("StubXboxFriend", "XBOX One");
        // A WebViewActivity hosts the listener and the snackbar it shows.
        final WebViewActivity host = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra(WebViewActivity.EXTRA_URL, "https://www.bungie.net/x.png")).setup().get();
        BungieEventListener listener = new BungieEventListener(host);
        BusUtils.getInstance().register(listener);
        try {
            // With a host, the listener chains the guardian import after the membership update;
            // the snackbar marks the end and two guardians are then loaded.
            new BungieUpdateMembershipTask(host).execute();
            waitFor("the guardians snackbar", () -> shows(host.getWindow().getDecorView(),
                    host.getString(R.string.dialog_message_bungie_guardians_loaded)));
            assertEquals(2, me.loadGuardians().size());
        } finally {
            // The listener is unregistered in finally, so it leaves the shared bus even when the
            // test fails.
            BusUtils.getInstance().unregister(listener);
        }
    }

    @Test
    public void pushDataDerivesTheActionFromTheActionCode() {
        Intent intent = new Intent().putExtra(PushData.Key.EXTRA_NAME, "{\"actionCode\":\"FIRETEAM_FULL\",\"action\":\"sent\"}");
        PushData data = new PushData(app, intent);
        // actionCode FIRETEAM_FULL overrides the "sent" action field.
        assertEquals(PushData.Action.FIRETEAM_FULL, data.getAction());
        // The derived action is also written back into the intent's extra.
        assertTrue(intent.getStringExtra(PushData.Key.EXTRA_NAME).contains(PushData.Action.FIRETEAM_FULL));

        // Without an actionCode the action field is used as it stands.
        assertEquals("sent", new PushData(app, new Intent().putExtra(PushData.Key.EXTRA_NAME, "{\"action\":\"sent\"}")).getAction());
        PushData broken = new PushData(app, new Intent().putExtra(PushData.Key.EXTRA_NAME, "not json"));
        // Text that is not JSON gives an empty action and an empty JSON object as toString.
        assertEquals("", broken.getAction());
        assertEquals("{}", broken.toString());
    }

    @Test
    public void endpointEncodesArgumentsForAPath() throws Exception {
        HashMap<String, String> args = new HashMap<>();
        args.put(Endpoint.ARG_MEMBERSHIP_TYPE, "1");
        args.put(Endpoint.ARG_DISPLAY_NAME, "Crow Guy+1&x");
        // Path arguments are percent-encoded: a space becomes %20, + becomes %2B and & becomes
        // %26.
        assertEquals("https://www.bungie.net/platform/destiny/1/Stats/GetMembershipIdByDisplayName/Crow%20Guy%2B1%26x/?ignorecase=true",
                Endpoint.build(DestinyService.DestinyEndpoint.GET_MEMBERSHIP_ID_BY_DISPLAY_NAME, args));
        // An argument missing from the map stays in the URL as its placeholder text.
        assertTrue(Endpoint.build(DestinyService.DestinyEndpoint.GET_CHARACTER_STATS, args).contains(Endpoint.ARG_MEMBERSHIP_ID));
    }

    @Test
    public void responseSucceedsOnlyWithCodeOneAndSuccessAndTypesItsBody() {
        String ok = "{\"ErrorCode\":1,\"ErrorStatus\":\"Success\",\"Response\":";
        // The body type follows the JSON type of "Response": an object, an array or a string.
        assertEquals(Response.TYPE_OBJECT, new Response(ok + "{}}", "").getResponseType());
        assertEquals(Response.TYPE_ARRAY, new Response(ok + "[]}", "").getResponseType());
        assertEquals(Response.TYPE_STRING, new Response(ok + "\"4611\"}", "").getResponseType());
        // Success needs no body; a missing Response gives TYPE_INVALID.
        Response noBody = new Response("{\"ErrorCode\":1,\"ErrorStatus\":\"Success\"}", "");
        assertTrue(noBody.success());
        assertEquals(Response.TYPE_INVALID, noBody.getResponseType());

        // Success needs both ErrorCode 1 and ErrorStatus "Success"; either one alone fails.
        assertFalse(new Response("{\"ErrorCode\":1,\"ErrorStatus\":\"Failed\"}", "").success());
        assertFalse(new Response("{\"ErrorCode\":1601,\"ErrorStatus\":\"Success\"}", "").success());
        Response failed = new Response(ok + "{}}", "");
        // setError turns an otherwise successful response into a failure.
        failed.setError("down");
        assertFalse(failed.success());
        Response html = new Response("<html>", "");
        // Text that is not JSON neither succeeds nor has a body type.
        assertFalse(html.success());
        assertEquals(Response.TYPE_INVALID, html.getResponseType());
    }
}

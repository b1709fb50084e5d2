/*
 * Maps the Parse "Fireteam" class and wraps the cloud functions that create, join, confirm, deny
 * and change a fireteam's membership. Static helpers either block on ParseCloud.callFunction or
 * hand a FunctionCallback to the background variant; each instance overload passes a null
 * callback, for calls whose result is not needed. getFireteamQuery builds the listing query from a
 * QueryFilter scoped to the current user's console. The instance getters read the stored fields
 * and apply defaults, and the role checks compare a user id with the leader pointer and with each
 * guardian's parent id.
 */
package com.evrorio.android.model;

import android.content.Context;

import com.evrorio.android.R;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.evrorio.android.util.LogUtils.LOGD;
import static com.evrorio.android.util.LogUtils.LOGE;
import static com.evrorio.android.util.LogUtils.makeLogTag;

@ParseClassName("Fireteam")
public class Fireteam extends ParseObject {

    /**
     * ANY_DIFFICULTY is what getDifficulty returns for a missing or empty difficulty;
     * ANY_CHECKPOINT is a checkpoint value that hasCheckpoint treats as no checkpoint.
     */
    private static final String TAG              = makeLogTag(Fireteam.class);
    private static final String ANY_DIFFICULTY   = "Any Level";
    private static final String ANY_CHECKPOINT   = "Any";

    // Returns null if something went wrong during cloud function execution
    public static Fireteam create(FireteamActivity fireteamActivity,
                                  String difficulty, String checkpoint, Integer minimumLevel,
                                  String description, List<ReservedGuardianHolder> reservedGuardians) {

        // Runs fireteam_create synchronously, then queues one background
        // fireteam_add_reserved_guardian call per holder with no callback, so this returns before
        // those calls finish and their failures are not reported here.
        HashMap<String, Object> params = new HashMap<>();
        params.put("activityId", fireteamActivity.getId());
        params.put("difficulty", difficulty);
        params.put("checkpoint", checkpoint);
        params.put("minimumLevel", minimumLevel);
        params.put("description", description);

        Fireteam f;
        try {
            // Blocks the calling thread until the cloud function answers, so callers must run this
            // off the UI thread.
            f = ParseCloud.callFunction("fireteam_create", params);
            if (f != null) {
                for (ReservedGuardianHolder rg : reservedGuardians) {
                    f.addReservedGuardianInBackground(rg);
                }
            }
        } catch (ParseException e) {
            LOGE(TAG, e.getMessage(), e);
            f = null;
        }
        return f;

    }

    /**
     * The include calls make the server return the nested pointers filled in, such as each
     * guardian's parent and friendOf and the activity's activityMeta, which getters like
     * getLeaderName and getActivityName read without another fetch.
     */
    public static void getInBackground(String fireteamId, GetCallback<Fireteam> callback) {
        ParseQuery<Fireteam> query = ParseQuery.getQuery(Fireteam.class);
        query.include("guardians");
        query.include("guardians.parent");
        query.include("guardians.friendOf");
        query.include("membersLog");
        query.include("activity");
        query.include("activity.activityMeta");
        query.include("leader");
        query.getInBackground(fireteamId, callback);
    }

    public static ParseQuery<Fireteam> getFireteamQuery(Context context, QueryFilter filter) {
        ParseQuery<Fireteam> query = new ParseQuery<>("Fireteam");
        query.include("activity");
        query.include("guardians");

        // Every listing is limited to the current user's console, so a signed-in User must exist
        // before this is called.
        query.whereEqualTo("console", User.getCurrent().getConsoleName());

        if (filter != null) {
            // An empty states list adds no constraint; QueryFilter starts with an empty list, so
            // states must be added to filter by them.
            if (filter.states != null && filter.states.size() > 0) {
                query.whereContainedIn("state", filter.states);
            }
            if (filter.seatsAvailable != null) {
                // The comparison is strict: a seatsAvailable of 0 returns only fireteams with at
                // least one free seat.
                query.whereGreaterThan("seatsAvailable", filter.seatsAvailable);
            }
            // For "crucible" the fireteam is matched through a subquery on the Activity's type and
            // filter.activity is ignored; for any other type only an exact activity match is
            // applied.
            if (filter.type != null && filter.type.equals("crucible")) {
                ParseQuery<FireteamActivity> typeQuery = ParseQuery.getQuery("Activity");
                typeQuery.whereEqualTo("type", filter.type);
                query.whereMatchesQuery("activity", typeQuery);
            } else {
                if (filter.activity != null) query.whereEqualTo("activity", filter.activity);
            }
            // A value equal to the localized "any" label adds no constraint, so the "any" choice
            // in the UI returns every difficulty.
            if (filter.difficulty != null &&
                    !filter.difficulty.equals(context.getResources().getString(R.string.label_any_difficulty))) {
                query.whereEqualTo("difficulty", filter.difficulty);
            }
            if (filter.checkpoint != null &&
                    !filter.checkpoint.equals(context.getResources().getString(R.string.label_any_checkpoint))) {
                query.whereEqualTo("checkpoint", filter.checkpoint);
            }
        }

        query.orderByDescending("updatedAt");
        query.orderByAscending("seatsAvailable,updatedAt");

        return query;
    }

    /**
     * The guardianId parameter is sent only when a leader is given; difficulty and checkpoint are
     * passed as received.
     */
    public static void joinInBackground(FireteamActivity activity,
                                        Guardian leader, Integer companions,
                                        String difficulty, String checkpoint,
                                        FunctionCallback<Fireteam> callback) {

        LOGD(TAG, "Difficulty: " + difficulty);

        HashMap<String, Object> params = new HashMap<>();
        params.put("activityId", activity.getId());

        if (leader != null) {
            params.put("guardianId", leader.getId());
        }

        params.put("companions", companions);
        params.put("difficulty", difficulty);
        params.put("checkpoint", checkpoint);

        ParseCloud.callFunctionInBackground("fireteam_join", params, callback);
    }

    /**
     * Calls fireteam_deny_join; the one-argument overload below sends a null callback, so no
     * result is delivered.
     */
    public static void joinCancelInBackground(String fireteamId, FunctionCallback<Fireteam> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("fireteamId", fireteamId);
        ParseCloud.callFunctionInBackground("fireteam_deny_join", params, callback);
    }

    public static void joinCancelInBackground(String fireteamId) {
        joinCancelInBackground(fireteamId, null);
    }

    /**
     * Calls fireteam_confirm_join in the background; the one-argument overload below sends a null
     * callback.
     */
    public static void joinConfirmInBackground(String fireteamId, FunctionCallback<Fireteam> callback) {
        LOGD(TAG, "[joinConfirmInBackground]: Fireteam ID: " + fireteamId);
        HashMap<String, Object> params = new HashMap<>();
        params.put("fireteamId", fireteamId);
        ParseCloud.callFunctionInBackground("fireteam_confirm_join", params, callback);
    }

    public static void joinConfirmInBackground(String fireteamId) {
        joinConfirmInBackground(fireteamId, null);
    }

    /**
     * Blocking; on a ParseException the error is logged and the passed-in Fireteam is returned
     * unchanged, so callers cannot tell failure from success by the return value alone.
     */
    public static Fireteam removeGuardian(Fireteam f, Guardian g) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("fireteamId", f.getId());
        params.put("guardianId", g.getId());

        try {
            f = ParseCloud.callFunction("fireteam_remove_guardian", params);
            f.fetchIfNeeded();
        } catch (ParseException e) {
            LOGE(TAG, "fireteam_remove_guardian", e);
        }

        return f;
    }

    /**
     * Unlike the other blocking helpers this lets ParseException reach the caller; the parameters
     * start from the holder's map and gain the fireteamId.
     */
    public static Fireteam addReservedGuardian(Fireteam f, ReservedGuardianHolder g) throws ParseException {
        HashMap<String, String> params = g.getHashMap();
        params.put("fireteamId", f.getId());

        f = ParseCloud.callFunction("fireteam_add_reserved_guardian", params);
        f.fetchIfNeeded();

        return f;
    }

    public static Fireteam addGuardian(Fireteam f, Guardian g) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("fireteamId", f.getId());
        params.put("guardianId", g.getId());

        try {
            // After the guardian is added the current user is also refreshed in the background,
            // since its server-side data may have changed along with the team.
            f = ParseCloud.callFunction("fireteam_add_guardian", params);
            f.fetchIfNeeded();
            User.getCurrent().fetchInBackground();
        } catch (ParseException e) {
            LOGE(TAG, "fireteam_add_guardian", e);
        }
        return f;
    }

    /**
     * Background variant; the Guardian and id overloads below all arrive here, and those without a
     * callback pass null.
     */
    public void addGuardian(String guardianId, FunctionCallback<Fireteam> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("fireteamId", this.getId());
        params.put("guardianId", guardianId);
        ParseCloud.callFunctionInBackground("fireteam_add_guardian", params, callback);
    }

    public void addGuardian(Guardian guardian, FunctionCallback<Fireteam> callback) {
        this.addGuardian(guardian.getId(), callback);
    }

    public void addGuardian(Guardian guardian) {
        this.addGuardian(guardian, null);
    }

    public void addGuardian(String guardianId) {
        this.addGuardian(guardianId, null);
    }

    /**
     * Sends the holder's map plus this fireteam's object id to the same cloud function that
     * addReservedGuardian calls synchronously.
     */
    public void addReservedGuardianInBackground(ReservedGuardianHolder reservedGuardian, FunctionCallback<Fireteam> callback) {
        HashMap<String, String> params = reservedGuardian.getHashMap();
        params.put("fireteamId", this.getObjectId());
        ParseCloud.callFunctionInBackground("fireteam_add_reserved_guardian", params, callback);
    }

    public void addReservedGuardianInBackground(ReservedGuardianHolder reservedGuardian) {
        this.addReservedGuardianInBackground(reservedGuardian, null);
    }

    public void removeGuardian(String guardianId, FunctionCallback<Fireteam> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("fireteamId", this.getId());
        params.put("guardianId", guardianId);
        ParseCloud.callFunctionInBackground("fireteam_remove_guardian", params, callback);
    }

    public void removeGuardian(Guardian guardian, FunctionCallback<Fireteam> callback) {
        this.removeGuardian(guardian.getId(), callback);
    }

    public void removeGuardian(Guardian guardian) {
        this.removeGuardian(guardian, null);
    }

    public void removeGuardian(String guardianId) {this.removeGuardian(guardianId, null); }

    /**
     * Removes the first guardian whose parent id equals the user's id; if the user has no guardian
     * in the team, nothing is sent and the callback is never called.
     */
    public void removeMember(User user, FunctionCallback<Fireteam> callback) {
        List<Guardian> guardians = this.getGuardians();
        String removeGuardianId  = null;
        for (Guardian g : guardians) {
            if (g.getParentId() != null && g.getParentId().equals(user.getId())) {
                removeGuardianId = g.getId();
                break;
            }
        }

        if (removeGuardianId != null && !removeGuardianId.isEmpty()) {
            this.removeGuardian(removeGuardianId, callback);
        }
    }

    public void removeMember(User user) {
        this.removeMember(user, null);
    }

    /**
     * Returns null when no guardian in the list has the given object id.
     */
    public Guardian getGuardianById(String id) {
        List<Guardian> guardians = this.getGuardians();
        for(Guardian guardian : guardians) {
            if (guardian.getObjectId().equals(id))
                return guardian;
        }
        return null;
    }

    /**
     * Criteria read by getFireteamQuery; a null field adds no constraint, and name is not read
     * there.
     */
    public static class QueryFilter {
        public String         type;
        public String         name;
        public String         difficulty;
        public String         checkpoint;
        public Integer        seatsAvailable;
        public List<String>   states = new ArrayList<>();
        public FireteamActivity activity;
    }

    /**
     * Values stored in the "state" field and compared by getState-based checks such as isActive
     * and getSeatsAvailable.
     */
    public class State {
        public static final String PENDING  = "pending";
        public static final String ACTIVE   = "active";
        public static final String DISBANDED = "disbanded";
        public static final String INACTIVE = "inactive";
    }

    /**
     * Values returned by getMemberLevel, from GUEST at 0 up to MATCHMADE_LEADER at 3.
     */
    public class UserLevel {
        public final static int GUEST = 0;
        public final static int MEMBER = 1;
        public final static int LEADER = 2;
        public final static int MATCHMADE_LEADER = 3;
    }

    public List<Guardian> getGuardians() {
        return this.getList("guardians");
    }

    public FireteamWaitlist getWaitlist() {
        // Returns null both when the waitlist field is missing and when it is empty, so callers
        // must check for null.
        List<Map> list         = this.getList("waitlist");
        FireteamWaitlist waitlist = null;

        if (list != null && list.size() > 0) {
            waitlist = new FireteamWaitlist(list);
        }
        return waitlist;
    }

    public FireteamJoinLog getMembersLog() {
        // Like getWaitlist, a missing or empty membersLog gives null.
        List<Map> list         = this.getList("membersLog");
        FireteamJoinLog joinLog = null;

        if (list != null && list.size() > 0) {
            joinLog = new FireteamJoinLog(list);
        }
        return joinLog;
    }

    public String getId() {
        return this.getObjectId();
    }

    public Boolean getMatchmade() { return this.getBoolean("matchmade"); }

    public int getWaitlistCount() {
        return this.getInt("waitlistCount");
    }

    public String getLeaderId() {
        return (this.getParseObject("leader") == null ? null : this.getParseObject("leader").getObjectId());
    }

    public String getState() {
        // A missing state becomes an empty string, so the equals checks in isActive and the others
        // return false rather than throwing.
        return (this.getString("state") == null ? "" : this.getString("state"));
    }

    public String getLeaderName() {
        return (this.getParseObject("leader") == null ? null : this.getParseObject("leader").getString("gamertag"));
    }

    public FireteamActivity getActivity() {
        return (FireteamActivity) this.getParseObject("activity");
    }

    public String getDifficulty() {
        // A missing or empty difficulty is reported as "Any Level".
        return ((this.getString("difficulty") == null || this.getString("difficulty").isEmpty()) ? ANY_DIFFICULTY : this.getString("difficulty"));
    }

    public String getCheckpoint() {
        return this.getString("checkpoint");
    }

    public boolean hasCheckpoint() {
        // True only for a non-empty checkpoint other than "Any".
        return this.getCheckpoint() != null && !this.getCheckpoint().isEmpty() && !this.getCheckpoint().equals(ANY_CHECKPOINT);
    }

    public Console getConsole() {
        // Looks the stored console name up case-insensitively; an unknown name gives null.
        return Console.get(this.getString("console"));
    }

    public int getMinLevel() {
        return this.getInt("minLevel");
    }

    public String getDescription() {
        return this.getString("description");
    }

    public int getSeatsAvailable() {
        // For an inactive team the waitlist count is taken off the stored seats, e.g. 3 seats with
        // a waitlistCount of 1 gives 2; other states return the stored value.
        return this.getState().equals(State.INACTIVE) ? this.getInt("seatsAvailable") - this.getWaitlistCount() : this.getInt("seatsAvailable");
    }

    public int getMaxSize() {
        return this.getInt("maxSize");
    }

    public int getNumMembers() {
        return this.getList("guardians").size();
    }

    public String getActivityName() {
        return this.getActivity().getName();
    }

    public User getLeader() {
        return (User) this.getParseObject("leader");
    }

    public boolean isFull() {
        // Uses the adjusted seat count, so an inactive team whose waitlist covers every seat
        // counts as full, as does any negative result.
        return this.getSeatsAvailable() <= 0;
    }

    public String getDetails() {
        String description;
        FireteamActivity activity = this.getActivity();
        // The activity pointer must be loaded for getType and getMetaName; getFireteamQuery and
        // getInBackground both include it.
        switch(activity.getType()) {
            case "crucible":
                description = activity.getMetaName();
                break;
            case "trials_of_osiris":
                description = activity.getMetaName();
                break;
            case "raid":
                // Raids show both values, e.g. an empty difficulty with checkpoint "Any" gives
                // "Any Level  //  Any"; types not listed fall to difficulty alone.
                description = this.getDifficulty() + "  //  " + this.getCheckpoint();
                break;
            case "nightfall_strike":
                description = activity.getMetaName();
                break;
            default:
                description = this.getDifficulty();
                break;
        }
        return description;
    }

    /**
     * Checked in order, so the leader of a matchmade team gets MATCHMADE_LEADER even though it is
     * also a member, and a user matching none of the checks is GUEST.
     */
    public int getMemberLevel(String userid) {
        Integer memberType;
        if (this.isLeader(userid) && !this.isMatchMade()) {
            memberType = UserLevel.LEADER;
        } else if (this.isMatchmadeLeader(userid)) {
            memberType = UserLevel.MATCHMADE_LEADER;
        } else if (this.isMember(userid)) {
            memberType = UserLevel.MEMBER;
        } else {
            memberType = UserLevel.GUEST;
        }
        return memberType;
    }

    /**
     * A user is a member when any guardian's parent id equals the user id.
     */
    public Boolean isMember(String userid) {
        List<Guardian> members = this.getGuardians();

        for(Guardian g : members) {
            if (g.getParentId() != null && g.getParentId().equals(userid)) {
                return true;
            }
        }

        return false;
    }

    public Boolean isLeader(String userId) {
        Boolean isLeader = false;
        // True only for teams that are not matchmade; isMatchmadeLeader covers the matchmade case
        // with the same id comparison.
        if (!this.isMatchMade() && userId != null &&
                this.getLeaderId() != null && this.getLeaderId().equals(userId)) {
                    isLeader = true;
        }
        return isLeader;
    }

    public Boolean isMatchmadeLeader(String userId) {
        Boolean isLeader = false;
        if (this.isMatchMade() && userId != null &&
                this.getLeaderId() != null && this.getLeaderId().equals(userId)) {
                    isLeader = true;
        }
        return isLeader;
    }

    public Boolean isDisbanded() {
        return this.getState().equals(State.DISBANDED);
    }

    public Boolean isPending() {
        return this.getState().equals(State.PENDING);
    }

    public Boolean isInactive() {
        return this.getState().equals(State.INACTIVE);
    }

    public Boolean isActive() {
        return this.getState().equals(State.ACTIVE);
    }

    public Boolean isMatchMade() {
        // Parse's getBoolean gives false when the key is missing, so such teams count as not
        // matchmade.
        return this.getBoolean("matchmade");
    }

    public Integer getRating() {
        // Parse's getInt gives 0 when the rating is missing.
        return this.getInt("rating");
    }
}

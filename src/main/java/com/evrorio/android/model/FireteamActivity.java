/*
 * Maps the Parse "Activity" class and keeps a local copy of it pinned under one label.
 * pinActivities or pinActivitiesInBackground fetch every activity from the server, with its parent
 * and activityMeta, and replace the pinned set. get, getCrucibleModes, loadLocal and
 * getInBackground then read only that pinned copy, so they find nothing until a pin has run;
 * getParentActivities can read either source. Instance getters read fields of one activity and
 * turn its name or icon field into drawable resource ids.
 */
package com.evrorio.android.model;

import static com.evrorio.android.util.LogUtils.LOGD;
import static com.evrorio.android.util.LogUtils.LOGE;
import static com.evrorio.android.util.LogUtils.makeLogTag;

import android.content.Context;

import com.evrorio.android.R;
import com.evrorio.android.util.StringUtils;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@ParseClassName("Activity")
public class FireteamActivity extends ParseObject {
    public static final String TAG =
            makeLogTag(FireteamActivity.class);

    // static prefix definitions
    private static final String ACTIVITY_BACKGROUND_PREFIX = "activity_";
    /**
     * Prefix for the icon names built by getIconResId and getListIconResId;
     * ACTIVITY_BACKGROUND_PREFIX starts the background names in getBackgroundResId.
     */
    private static final String LIST_ICON_PREFIX = "ic_";

    // supported activity pin labels
    public static final String ACTIVITIES_LABEL = "ACTIVITIES";

    /**
     * Values matched against the type field. getActivityTypes returns the first six as the filter
     * for top-level queries, and getCrucibleModes uses TYPE_CRUCIBLE alone.
     */
    public static final String TYPE_NIGHTFALL = "nightfall_strike";
    public static final String TYPE_RAID = "raid";
    public static final String TYPE_CRUCIBLE = "crucible";
    public static final String TYPE_IRON_BANNER = "iron_banner";
    public static final String TYPE_TRIALS_OF_OSIRIS = "trials_of_osiris";
    public static final String TYPE_PRISONER_OF_ELDERS = "prison_of_elders";
    public static final String TYPE_HEROIC_STORY = "daily_heroic_story";
    public static final String TYPE_HEROIC_STRIKE = "weekly_heroic_strike";
    public static final String TYPE_STRIKE_PLAYLIST = "strike_playlist";


    /**
     * Sizes in dp for getIconResId, which appends them to the drawable name, so 36 gives a name
     * ending in _36dp.
     */
    public static final int ICON_SMALL = 24;
    public static final int ICON_MEDIUM = 36;
    public static final int ICON_LARGE = 48;

    // Fields
    public static final String DIFFICULTY_LEVEL_KEY =
            "level";
    /**
     * Key read from each map in the difficulty list by getMinLevel; its value must be an int.
     */
    public static final String DIFFICULTY_MIN_LEVEL_KEY =
            "minLevel";

    public static final String ID_TAG =
            "FIRETEAM_ACTIVITY_ID";

    /**
     * Blocking read of the pinned top-level activities: active, of a type from getActivityTypes,
     * with no parent, sorted by order. On a ParseException it logs and returns the empty list made
     * first, so callers never get null.
     */
    public static List<FireteamActivity> get() {
        List<FireteamActivity> fireteamActivities = new ArrayList<FireteamActivity>();
        try {
            ParseQuery<FireteamActivity> query = new ParseQuery<>("Activity");
            // include brings the activityMeta object along, so the getMeta getters can read it
            // without another fetch.
            query.include("activityMeta");
            query.whereEqualTo("active", true);
            query.whereContainedIn("type", getActivityTypes());
            query.whereDoesNotExist("parent");
            query.orderByAscending("order");
            // fromPin limits the query to the local datastore under ACTIVITIES_LABEL, so results
            // reflect the last pin, not the server.
            query.fromPin(ACTIVITIES_LABEL);

            fireteamActivities = query.find();
        } catch (ParseException e) {
            LOGE(TAG, "Error getting Active Fireteam Activities: " + e.getMessage());
        }

        return fireteamActivities;
    }

    /**
     * Reads the pinned active crucible activities that do have a parent, sorted by name rather
     * than order; returns an empty list on error.
     */
    public static List<FireteamActivity> getCrucibleModes() {
        List<FireteamActivity> fireteamActivities = new ArrayList<FireteamActivity>();
        try {
            ParseQuery<FireteamActivity> query = new ParseQuery<>("Activity");
            query.include("activityMeta");
            query.whereEqualTo("active", true);
            query.whereEqualTo("type", TYPE_CRUCIBLE);
            query.whereExists("parent");
            query.orderByAscending("name");
            query.fromPin(ACTIVITIES_LABEL);

            fireteamActivities = query.find();
        } catch (ParseException e) {
            LOGE(TAG, "Error getting Crucible Fireteam Activities: " + e.getMessage());
        }

        return fireteamActivities;
    }

    /**
     * Non-blocking form of get. With fromPin true it reads the local pin; with false it asks the
     * server. fromPin is unboxed, so it must not be null. Results and errors go to findCallback.
     */
    public static void getParentActivities(Boolean fromPin, final FindCallback<FireteamActivity> findCallback) {
        ParseQuery<FireteamActivity> query = new ParseQuery<FireteamActivity>("Activity");
        query.include("activityMeta");
        query.whereEqualTo("active", true);
        query.whereContainedIn("type", getActivityTypes());
        query.whereDoesNotExist("parent");
        query.orderByAscending("order");
        if(fromPin) query.fromPin(ACTIVITIES_LABEL);
        query.findInBackground(findCallback);
    }

    /**
     * Looks up one activity by object id in the pin, with activityMeta and parent included.
     * Returns null, after logging, when it isn't pinned or the query fails.
     */
    public static FireteamActivity loadLocal(String fireteamActivityId) {
        FireteamActivity fireteamActivity = null;

        try {
            ParseQuery<FireteamActivity> query = ParseQuery.getQuery(FireteamActivity.class);
            query.include("activityMeta");
            query.include("parent");
            query.fromPin(ACTIVITIES_LABEL);

            fireteamActivity = query.get(fireteamActivityId);
        } catch (ParseException e) {
            LOGE(TAG, e.getMessage());
        }

        return fireteamActivity;
    }

    /**
     * Non-blocking loadLocal: the same pinned query, with the result or error delivered to
     * getCallback.
     */
    public static void getInBackground(String objectId, GetCallback<FireteamActivity> getCallback) {
        ParseQuery<FireteamActivity> query = new ParseQuery<>("Activity");
        query.include("activityMeta");
        query.include("parent");
        query.fromPin(ACTIVITIES_LABEL);

        query.getInBackground(objectId, getCallback);
    }

    /**
     * Blocking refresh of the pin. It fetches every Activity from the server, without the active
     * or type filters, so the pinned set also holds inactive and child activities for the filtered
     * reads to sort out.
     */
    public static void pinActivities() {
        ParseQuery<FireteamActivity> query = ParseQuery.getQuery(FireteamActivity.class);
        query.include("parent");
        query.include("activityMeta");
        try {
            List<FireteamActivity> fireteamActivities = query.find();
            LOGD(TAG, "[pinActivities] # Activities: " + fireteamActivities.size());
            // Unpinning first means activities deleted on the server also leave the pin, rather
            // than lingering beside the new list.
            ParseObject.unpinAll(ACTIVITIES_LABEL);
            ParseObject.pinAll(ACTIVITIES_LABEL, fireteamActivities);
        } catch (ParseException e) {
            LOGE(TAG, "Error pinning FireteamActivities", e);
            // TODO: handle unable to pin case...
        }
    }

    /**
     * Same refresh without blocking: find, then unpin, then pin. Each step starts from the
     * previous callback, so the order holds; saveCallback may be null.
     */
    public static void pinActivitiesInBackground(final SaveCallback saveCallback) {
        ParseQuery<FireteamActivity> query = ParseQuery.getQuery(FireteamActivity.class);
        query.include("parent");
        query.include("activityMeta");
        query.findInBackground(new FindCallback<FireteamActivity>() {
            @Override
            public void done(final List<FireteamActivity> fireteamActivities, ParseException e) {
                if (e == null) {
                    LOGD(TAG, "[pinActivitiesInBackground] # Activities: " + fireteamActivities.size());
                    // The unpin error is ignored; pinning proceeds regardless. saveCallback
                    // receives the pin result, or the find's error when the find fails.
                    ParseObject.unpinAllInBackground(ACTIVITIES_LABEL, new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            ParseObject.pinAllInBackground(ACTIVITIES_LABEL, fireteamActivities, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if(saveCallback != null) saveCallback.done(e);
                                }
                            });
                        }
                    });
                } else {
                    // A failed find leaves the existing pin untouched.
                    LOGE(TAG, "[pinActivitiesInBackground] Error finding Fireteam Activities", e);
                    if(saveCallback != null) saveCallback.done(e);
                }
            }
        });
    }

    /**
     * Builds a new list on each call, so callers may change it. It holds six types; the heroic
     * story, heroic strike and strike playlist values are not in it, so activities of those types
     * are left out of get and getParentActivities.
     */
    public static  ArrayList<String> getActivityTypes() {
        ArrayList<String> activityTypes = new ArrayList<String>();
        activityTypes.add(TYPE_NIGHTFALL);
        activityTypes.add(TYPE_RAID);
        activityTypes.add(TYPE_CRUCIBLE);
        activityTypes.add(TYPE_IRON_BANNER);
        activityTypes.add(TYPE_TRIALS_OF_OSIRIS);
        activityTypes.add(TYPE_PRISONER_OF_ELDERS);

        return activityTypes;
    }

    public String getId() {
        return getObjectId();
    }

    public int getSize() {
        // getInt yields 0 when size is absent.
        return getInt("size");
    }

    public String getName() {
        return getString("name");
    }

    public String getFullName() {
        return getString("fullName");
    }

    public String getType() {
        return getString("type");
    }

    public String getIcon() {
        return getString("icon");
    }

    /**
     * Picks the subtitle. Crucible activities get the crucible label string. Others use the meta
     * name, except raids, which fall back to the meta location, as do activities without a meta
     * name; that location is null without activityMeta. For a raid whose meta has both name and
     * location, the location wins. getType must not return null.
     */
    public String getDetailText(Context context) {
        String detailText;
        if (getType().equals(TYPE_CRUCIBLE)) {
            detailText = context.getResources().getString(R.string.label_crucible);
        } else if (getMetaName() != null && !getType().equals(TYPE_RAID)){
           detailText = getMetaName();
        } else {
            detailText = getMetaLocation();
        }

        return detailText;
    }

    public ParseObject getParent() {
        return getParseObject("parent");
    }

    public String getParentId() {
        // null when the activity has no parent.
        return getParseObject("parent") != null ? getParseObject("parent").getObjectId() : null;
    }

    public Boolean isLobbyGroup() {
        return getBoolean("lobbyGroup");
    }

    /**
     * With no difficulties this returns Guardian.MIN_LEVEL. Otherwise it returns the smallest
     * minLevel, capped at Guardian.MAX_LEVEL. For minLevels 28 and 30 the result is 28. Each
     * difficulty map must hold an int under minLevel, or the cast fails.
     */
    public int getMinLevel() {
        int minLevel = Guardian.MIN_LEVEL;
        List<HashMap<String, Object>> difficulties = getDifficulties();
        if (difficulties.size() > 0) {
            minLevel = Guardian.MAX_LEVEL;
            for (HashMap<String, Object> m : difficulties) {
                if ((int) m.get(DIFFICULTY_MIN_LEVEL_KEY) < minLevel) {
                    minLevel = (int) m.get(DIFFICULTY_MIN_LEVEL_KEY);
                }
            }
        }
        return minLevel;
    }

    @SuppressWarnings("unchecked")
    public List<HashMap<String, Object>> getDifficulties() {
        // Never returns null: a missing difficulty field becomes an empty list, which getMinLevel
        // relies on for its size check.
        List<HashMap<String, Object>> result = getList("difficulty");
        if (result == null) {
            result = new ArrayList<HashMap<String, Object>>();
        }

        return result;
    }

    /**
     * Builds the drawable name from the icon field and size, so icon raid at size 36 gives
     * ic_raid_36dp, and looks it up in the app package; 0 means no such drawable exists.
     */
    public int getIconResId(Context context, int size) {
        String filename = LIST_ICON_PREFIX + getIcon() + "_" + size + "dp";
        return context.getResources().getIdentifier(filename, "drawable", "com.evrorio.android");
    }

    /**
     * Derives the drawable from the converted name. When none exists the lookup gives 0 and the
     * generic background is used instead, so callers never get 0 here.
     */
    public int getBackgroundResId(Context context) {
        String filename = ACTIVITY_BACKGROUND_PREFIX + StringUtils.convertToFilename(getName());
        int id = context.getResources().getIdentifier(filename, "drawable", "com.evrorio.android");
        if (id == 0) id = R.drawable.activity_generic;
        return id;
    }

    public Boolean hasCheckpoints() {
        // true only when checkpoints is present and non-empty; getCheckpoints itself can return
        // null.
        return getList("checkpoints") != null && getList("checkpoints").size() > 0;
    }

    public List<String> getCheckpoints() {
        return getList("checkpoints");
    }

    /**
     * Name-based list icon: ic_ plus the converted name, plus an underscore and the converted
     * suffix when suffix is not null. Unlike getBackgroundResId it has no fallback and can return
     * 0.
     */
    public int getListIconResId(Context context, String suffix) {
        String sfx = (suffix != null) ? "_" + StringUtils.convertToFilename(suffix) : "";
        String filename = LIST_ICON_PREFIX + StringUtils.convertToFilename(getName()) + sfx;
        return context.getResources().getIdentifier(filename, "drawable", "com.evrorio.android");
    }

    public int getListIconResId(Context context) {
        return getListIconResId(context, null);
    }

    /**
     * The meta getters return null when activityMeta is not set; its data must be loaded, which
     * the queries here ensure through include.
     */
    public String getMetaImageUrl() {
        return  getParseObject("activityMeta") != null ? getParseObject("activityMeta").getString("image") : null;
    }

    public String getMetaName() {
        return  getParseObject("activityMeta") != null ? getParseObject("activityMeta").getString("name") : null;
    }

    public String getMetaLocation() {
        return  getParseObject("activityMeta") != null ? getParseObject("activityMeta").getString("location") : null;
    }

    @SuppressWarnings("unchecked")
    public List<String> getModifiers() {
        // Unchecked list; null when modifiers is not set.
        return getList("modifiers");
    }

}

/*
 * Remembers, in a private SharedPreferences file, which fireteam the user is waiting on for an
 * activity. Each entry is a JSON string stored under an activity key: the activity id for raids
 * and the type for everything else, so non-raid activities of one type share one slot. add
 * replaces any entry for that key, get reads it back and drops it once it is 30 minutes old, and
 * remove or delete clear it.
 */
package com.evrorio.android.model;

import static com.evrorio.android.util.LogUtils.LOGD;
import static com.evrorio.android.util.LogUtils.LOGE;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrorio.android.base.GenericCallback;
import com.evrorio.android.util.LogUtils;
import com.parse.GetCallback;
import com.parse.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class FireteamActivityWaitlistEntry {
    public static final String TAG =
            LogUtils.makeLogTag(FireteamActivityWaitlistEntry.class);

    /**
     * 30 minutes, that is 1,800,000 ms, after which get treats an entry as expired.
     */
    private static final int TIMEOUT = (60 * 1000) * 30; // in milliseconds

    /**
     * JSON keys inside each stored entry; the value under ACTIVITY_KEY is also the preferences key
     * the entry is stored under.
     */
    private static final String ACTIVITY_KEY = "activityKey";
    private static final String FIRETEAM_ID  = "fireteamId";
    private static final String PENDING      = "pending";

    private static final String ACTIVITY_ID = "activityId";
    private static final String CREATED_AT  = "timestamp";

    private SharedPreferences mPrefs;
    /**
     * The parsed entry; save writes it back under its activity key.
     */
    private JSONObject mData;

    /**
     * Resolves the id through the local pin, so the activity must be pinned; a null from loadLocal
     * would fail in getActivityKey.
     */
    public static Boolean exists(Context context, String activityId) {
        FireteamActivity activity = FireteamActivity.loadLocal(activityId);
        return get(context, activity) != null;
    }

    public static FireteamActivityWaitlistEntry get(Context context, String activityId) {
        FireteamActivity activity = FireteamActivity.loadLocal(activityId);
        return get(context, activity);
    }

    /**
     * Method for fetching a fireteam entry from the local store. In case a cache'd entry
     * is older than a maximum expected timeout, the entry will be deleted.
     *
     * @param context The application context (used for SharedPreferences)
     * @param activity the {@link FireteamActivity} to retreive from the queue.
     *
     * @return A {@link FireteamActivityWaitlistEntry} parsed and mapped onto the local data model,
     * or null if not found.
     */
    public static FireteamActivityWaitlistEntry get(Context context, FireteamActivity activity) {
        FireteamActivityWaitlistEntry entry = null;
        SharedPreferences prefs = context.getSharedPreferences("FIRETEAM_WAITLIST", Context.MODE_PRIVATE);
        String activityKey = getActivityKey(activity);

        // contains keeps a missing key from producing an entry; when present, the stored string is
        // parsed, and invalid JSON becomes an empty entry.
        if(prefs.contains(activityKey)) {
            entry = new FireteamActivityWaitlistEntry(context, prefs.getString(activityKey, null));
            LOGD(TAG, "[get] FireteamId: " + entry.getFireteamId());

            // Clear the entry and return null in case the entry exceeds the timeout time.
            if(entry.getCreatedAt() <= System.currentTimeMillis() - TIMEOUT) {
                // An entry stamped 1,000,000 and read at 2,800,000 gives 1,000,000 <= 1,000,000,
                // so it is deleted here and null is returned. A missing timestamp reads as 0 and
                // always expires, so reading an expired entry also removes it from storage.
                entry.delete(null);
                entry = null;
            }
        }

        return entry;
    }

    public static void remove(Context context, FireteamActivity fireteamActivity) {
        remove(context, fireteamActivity, null);
    }

    /**
     * Synchronous removal. callback runs only when an entry exists, so a caller waiting on it gets
     * no call when nothing is stored.
     */
    public static void remove(Context context, FireteamActivity fireteamActivity, GenericCallback callback) {
        FireteamActivityWaitlistEntry entry = get(context, fireteamActivity);
        if(entry != null) entry.delete(callback);
    }

    /**
     * Loads the activity from the pin in the background and removes its entry in the callback; a
     * lookup error is ignored and nothing is removed.
     */
    public static void remove(final Context context, String fireteamActivityId) {
        FireteamActivity.getInBackground(fireteamActivityId, new GetCallback<FireteamActivity>() {
            @Override
            public void done(FireteamActivity fireteamActivity, ParseException e) {
                if (e == null) {
                    FireteamActivityWaitlistEntry entry = get(context, fireteamActivity);
                    if (entry != null) entry.delete(null);
                }
            }
        });
    }

    /**
     * The constructor saves as a side effect with pending false and the current time, so the new
     * object itself is not kept.
     */
    public static void add(Context context, Fireteam fireteam) {
        // Make sure any existing entry is removed first
        remove(context, fireteam.getActivity());

        // persist waitlist entry
        new FireteamActivityWaitlistEntry(context, fireteam);
    }

    /**
     * Raids are keyed by activity id and other types by type. Two crucible activities map to the
     * same key, crucible, while two raids keep their own ids. getType must not return null.
     */
    private static String getActivityKey(FireteamActivity fireteamActivity) {
        String activityKey;
        if(fireteamActivity.getType().equals(FireteamActivity.TYPE_RAID)){
            activityKey = fireteamActivity.getId();
        } else {
            activityKey = fireteamActivity.getType();
        }

        return activityKey;
    }

    /**
     * Builds and saves a new entry. If a JSON put fails before save, the data is reset to empty
     * and nothing is written.
     */
    private FireteamActivityWaitlistEntry(Context context, Fireteam fireteam) {
        mPrefs = context.getSharedPreferences("FIRETEAM_WAITLIST", Context.MODE_PRIVATE);
        mData  = new JSONObject();

        try {
            mData.put(FIRETEAM_ID, fireteam.getId());
            mData.put(PENDING, false);
            mData.put(ACTIVITY_ID, fireteam.getActivity().getId());
            mData.put(CREATED_AT, System.currentTimeMillis());
            mData.put(ACTIVITY_KEY, getActivityKey(fireteam.getActivity()));

            save();
        } catch(JSONException ex) {
            LogUtils.LOGE(TAG, "[FireteamActivityWaitlistEntry] Unable to create waitlist entry");
            mData = new JSONObject();
        }
    }

    /**
     * Wraps a stored string without touching storage; bad JSON gives an empty entry whose getters
     * return their defaults.
     */
    private FireteamActivityWaitlistEntry(Context context, String data) {
        mPrefs = context.getSharedPreferences("FIRETEAM_WAITLIST", Context.MODE_PRIVATE);
        try {
            mData = new JSONObject(data);
        } catch(JSONException ex) {
            mData = new JSONObject();
        }
    }

    /**
     * Overwrites the stored string under the entry's activity key; commit writes synchronously.
     */
    public void save() {
        if(mData.optString(ACTIVITY_KEY) != null) {
            LOGD(TAG, "[save] Saving waitlist entry for: " + mData.optString(ACTIVITY_KEY) + " with FireteamId: " + mData.optString(FIRETEAM_ID));
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(mData.optString(ACTIVITY_KEY), mData.toString());
            editor.commit();
        }
    }

    /**
     * Removes the key, then reports success to callback when one is given.
     */
    public void delete(GenericCallback callback) {
        if(mData.optString(ACTIVITY_KEY) != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(mData.optString(ACTIVITY_KEY));
            editor.commit();

            if(callback != null) callback.onSuccess();
        }
    }

    public long getCreatedAt() {
        return mData.optLong(CREATED_AT, 0);
    }

    public String getFireteamId() {
        return mData.optString(FIRETEAM_ID, null);
    }

    public String getActivityId() {
        return mData.optString(ACTIVITY_ID, null);
    }

    public String getActivityKey() {
        return mData.optString(ACTIVITY_KEY, null);
    }

    public Boolean isPending() {
        return mData.optBoolean(PENDING, false);
    }
    /**
     * Changing pending persists the whole entry at once through save.
     */
    public void setPending(boolean pending) {
        try {
            mData.put(PENDING, pending);
            this.save();
        } catch (JSONException e) {
            LOGE(TAG,"",e);
        }
    }

    @Override
    public String toString() {
        return mData.toString();
    }

}

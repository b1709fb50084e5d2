/*
 * Parse user subclass that caches the user's active guardians in memory and reads or clears the
 * user's active fireteam pointer. Most loads block on the network: getCurrent, loadGuardians,
 * getActiveFireteam and isInFireteam. loadGuardiansInBackground is the one that fills the same
 * cache asynchronously. updateInstallation links this device's push installation to the current
 * user.
 */
package com.evrorio.android.model;

import android.support.annotation.Nullable;

import com.evrorio.android.base.GenericCallback;
import com.evrorio.android.util.LogUtils;
import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

@ParseClassName("_User")
public class User extends ParseUser {
    public final static String TAG = LogUtils.makeLogTag(User.class);

    public static final int ALLOWED_GUARDIANS = 3;

    private static final String ACTIVE_FIRETEAM     = "activeFireteam";
    private static final String USERNAME            = "username";
    private static final String GAMERTAG            = "gamertag";
    private static final String BUNGIE_MEMBERSHIP_ID = "bungieMembershipId";
    private static final String EMAIL               = "email";
    private static final String CONSOLE             = "console";

    /**
     * Stays null until loadGuardians or loadGuardiansInBackground assigns it; getGuardians and
     * getHighestLevelGuardian read it without loading it.
     */
    private List<Guardian> mGuardians;

    /**
     * Returns null when no one is logged in; otherwise the first call loads the guardians
     * synchronously.
     */
    public static User getCurrent() {
        User user = (User) ParseUser.getCurrentUser();
        if (user != null && user.mGuardians == null) {
            user.loadGuardians();
        }
        // fetchInBackground does not wait, so the returned user's fireteam may still hold stale
        // data.
        if (user != null && user.getParseObject(ACTIVE_FIRETEAM) != null)
            user.getParseObject(ACTIVE_FIRETEAM).fetchInBackground();

        return user;
    }

    public static void reload() {
        LogUtils.LOGD(TAG, "Reloading User from Parse");
        User user = (User) getCurrentUser();
        try {
            // Fetch runs first so that the guardian query and the fireteam pointer use refreshed
            // user data; if it throws, neither of the later steps runs.
            user.fetch();
            user.loadGuardians();
            user.getActiveFireteam();
        } catch (ParseException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    @Override
    public String getEmail() {
        return getString(EMAIL);
    }

    public String getConsoleName() {
        // Returns an empty string when no console is stored.
        return getString(CONSOLE) == null ? "" : Console.get(getString(CONSOLE)).name;
    }

    public Console getConsole() {
        return Console.get(getString(CONSOLE));
    }

    public String getGamertag() {
        // Throws NullPointerException if the user has no gamertag.
        return getString(GAMERTAG).trim();
    }

    public String getId() {
        return getObjectId();
    }

    public String getBungieMembershipId() {
        return getString(BUNGIE_MEMBERSHIP_ID);
    }

    public void setGamertag(String gamertag) {
        // Stored trimmed, to match getGamertag; saveEventually keeps the save queued until it can
        // reach the server.
        put(GAMERTAG, gamertag.trim());
        saveEventually();
    }

    public void setConsole(Console console) {
        // Only sets the field; it is sent on the user's next save.
        put(CONSOLE, console.name);
    }

    /**
     * Blocking count of this member's ratings on the activity; a ParseException gives 0.
     */
    public Integer getRating (FireteamActivity activity) {
        Integer rating = 0;
        try {
            ParseQuery<FireteamMemberRating> query = new ParseQuery<>(FireteamMemberRating.class);
            query.whereEqualTo("activity", activity);
            query.whereEqualTo("member", this);
            // For example, rows rated 1, 0 and 2 give a count of 2.
            query.whereGreaterThan("rating", 0);
            rating = query.count();
        } catch (ParseException pe) { /* Do Nothing */ }
        return rating;
    }

    public void setBungieMembershipId(String bungieMembershipId) {
        put(BUNGIE_MEMBERSHIP_ID, bungieMembershipId);
        saveEventually();
    }

    public boolean onXbl() {
        return getConsole().network.equals(Console.XBOX_LIVE);
    }

    public boolean onPsn() {
        return getConsole().network.equals(Console.PS_NETWORK);
    }

    public void loadFromBungie() {
    }

    public List<Guardian> getGuardians() {
        return mGuardians;
    }

    public int getGuardianCount() {
        if (mGuardians == null) { loadGuardians(); }
        return mGuardians.size();
    }

    /**
     * Returns null for a user without an objectId and leaves the cache as it was; on a
     * ParseException it logs the error and returns the previous cache.
     */
    public List<Guardian> loadGuardians() {

        if (getObjectId() != null) {
            try {
                ParseQuery<Guardian> query = ParseQuery.getQuery(Guardian.class);
                // include fetches each guardian's parent user in the same query.
                query.include("parent");
                query.whereEqualTo("parent", this);
                query.whereEqualTo("active", true);
                mGuardians = query.find();
            } catch (ParseException e) {
                LogUtils.LOGE(TAG, e.getMessage());
            }

            return mGuardians;
        } else {
            return null;
        }
    }

    public void loadGuardiansInBackground(final GenericCallback callback) {
        if (this.getId() != null) {
            ParseQuery<Guardian> query = ParseQuery.getQuery(Guardian.class);
            query.include("parent");
            query.whereEqualTo("parent", this);
            query.whereEqualTo("active", true);
            query.findInBackground(new FindCallback<Guardian>() {
                @Override
                public void done(List<Guardian> list, ParseException e) {
                    // Assigned before the error check, so a failed query also replaces the cache;
                    // without an id the callback is never called.
                    mGuardians = list;
                    if (e == null) {
                        callback.onSuccess();
                    } else {
                        callback.onError(e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Gives 0 for an empty list; levels 5, 20 and 12 give 20.
     */
    public int getHighestLevelGuardian() {
        int maxLevel = 0;
        for (Guardian g : mGuardians) {
            if (g.getLevel() > maxLevel) {
                maxLevel = g.getLevel();
            }
        }
        return maxLevel;
    }

    @Nullable
    public Fireteam getActiveFireteam() {
        Fireteam f = (Fireteam) getParseObject(ACTIVE_FIRETEAM);
        if (f != null) {
            try {
                // On failure the unfetched object is returned, not null.
                f.fetch();
            } catch (ParseException e) {
                LogUtils.LOGE(TAG, "Unable to fetch Fireteam", e);
            }
        }
        return f;
    }

    public Boolean isInFireteam() {
        Boolean res = false;
        Fireteam activeFireteam = (Fireteam) getParseObject(ACTIVE_FIRETEAM);

        try {
            // A pointer missing locally may only be out of date, so the user is fetched again
            // before giving up.
            if (activeFireteam == null) {
                this.fetch();
                activeFireteam = (Fireteam) getParseObject(ACTIVE_FIRETEAM);
            }
            if (activeFireteam != null) {
                activeFireteam.fetch();
                // A fireteam that is neither pending nor active clears the pointer on the current
                // user and counts as not in a fireteam.
                if (!activeFireteam.isPending() && !activeFireteam.isActive()) {
                    User.getCurrent().clearActiveFireteam();
                } else {
                    res = true;
                }
            }
        } catch (ParseException pe) {
            LogUtils.LOGE(TAG, "Error loading user", pe);
            // Any fetch error also clears the stored fireteam.
            User.getCurrent().clearActiveFireteam();
            res = false;
        }

        return res;
    }

    public void clearActiveFireteam() {
        remove(ACTIVE_FIRETEAM);
        saveInBackground();
    }

    public void logout() {
        ParseUser.logOut();
    }

    public void updateInstallation(Boolean pushEnabled) {
        ParseInstallation currentInstall = ParseInstallation.getCurrentInstallation();
        currentInstall.put("User", getCurrent());
        // A null argument keeps the stored setting and defaults to true only when none exists: a
        // stored false stays false.
        if (pushEnabled == null && null == currentInstall.get("pushEnabled")) {
            pushEnabled = true;
        }
        if (pushEnabled != null) {
            currentInstall.put("pushEnabled", pushEnabled);
        }
        currentInstall.saveInBackground();
    }

    public void updateInstallation() {
        updateInstallation(null);
    }

    public boolean getPushEnabled() {
        // getBoolean returns false when the key is missing.
        return ParseInstallation.getCurrentInstallation().getBoolean("pushEnabled");
    }
}

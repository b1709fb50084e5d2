/*
 * Holds one user, one guardian and a reserved count, and loads both Parse objects' data as soon as
 * the entry is built.
 */
package com.evrorio.android.model;

import static com.evrorio.android.util.LogUtils.LOGE;
import static com.evrorio.android.util.LogUtils.makeLogTag;

import com.parse.ParseException;

public class FireteamMemberEntry {
    public static final String TAG = makeLogTag(FireteamMemberEntry.class);

    private User mUser;
    private Guardian mGuardian;
    private int mReserved;

    public FireteamMemberEntry(User user, Guardian guardian, int reserved) {
        mUser     = user;
        mGuardian = guardian;
        mReserved = reserved;

        // fetchIfNeeded blocks while it loads unfetched objects. A failure is only logged, leaving
        // the entry with unloaded objects; user and guardian must not be null.
        try {
            mUser.fetchIfNeeded();
            mGuardian.fetchIfNeeded();
        } catch (ParseException e) {
            LOGE(TAG,"",e);
        }
    }

    public User getUser() {
        return mUser;
    }

    public Guardian getGuardian() {
        return mGuardian;
    }

    public int getReserved() {
        return mReserved;
    }
}

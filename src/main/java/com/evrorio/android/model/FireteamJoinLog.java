/*
 * Turns a raw join log into FireteamMemberEntry objects built once in the constructor. Each map in
 * the log holds user, guardian and reserved values. getNumReserved reports how many reserved slots
 * a guardian holds.
 */
package com.evrorio.android.model;

import com.evrorio.android.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FireteamJoinLog {
    public static final String TAG = LogUtils.makeLogTag(FireteamJoinLog.class);

    private List<Map> mJoinLog;
    private List<FireteamMemberEntry> mEntries;

    public FireteamJoinLog(List<Map> joinlog) {
        this.mJoinLog = joinlog;

        mEntries = new ArrayList<FireteamMemberEntry>();
        // Each map must hold a non-null Integer under reserved, which is unboxed. Building an
        // entry fetches its user and guardian, so this loop may block.
        for(Map<String, Object> m : mJoinLog) {
            FireteamMemberEntry e = new FireteamMemberEntry(
                    (User) m.get("user"),
                    (Guardian) m.get("guardian"),
                    (Integer) m.get("reserved")
            );
            mEntries.add(e);
        }
    }

    /**
     * Matches by guardian object id and returns the first hit's count; 0 when the guardian is not
     * listed.
     */
    public int getNumReserved(Guardian guardian) {
        int numReserved = 0;
        for(FireteamMemberEntry e : mEntries)
            if(e.getGuardian().getId().equals(guardian.getId())) {
                numReserved = e.getReserved();
                break;
            }

      return numReserved;
    }

    public List<FireteamMemberEntry> getEntries() {
        return mEntries;
    }
}

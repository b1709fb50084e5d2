/*
 * Applies the same conversion as the join log to a fireteam waitlist. It builds one
 * FireteamMemberEntry per map in the constructor and looks up reserved counts by guardian id.
 */
package com.evrorio.android.model;

import com.evrorio.android.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FireteamWaitlist {
  public static final String TAG = LogUtils.makeLogTag(FireteamWaitlist.class);

  private List<Map> mWaitlist;
  private List<FireteamMemberEntry> mEntries;

  public FireteamWaitlist(List<Map> waitlist) {
     this.mWaitlist = waitlist;

    mEntries = new ArrayList<FireteamMemberEntry>();
    // Each map needs user, guardian and a non-null Integer under reserved; each entry fetches its
    // objects, which may block.
    for(Map<String, Object> m : mWaitlist) {
      FireteamMemberEntry e = new FireteamMemberEntry(
              (User) m.get("user"),
              (Guardian) m.get("guardian"),
              (Integer) m.get("reserved")
      );
      mEntries.add(e);
    }
  }

  /**
   * The first matching guardian id wins; 0 when absent.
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

  /**
   * Counts the raw maps, which equals the entry count, since every map yields one entry.
   */
  public int getSize() {
      return mWaitlist.size();
  }

  public List<FireteamMemberEntry> getEntries() {
    return mEntries;
  }
}

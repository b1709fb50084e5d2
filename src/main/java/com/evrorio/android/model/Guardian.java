/*
 * Maps the Parse "Guardian" class: one character with class, race, level, power level, image URLs
 * and ids, linked to a parent user. getReservedGuardian makes an unsaved placeholder with a
 * synthetic object id and no parent. isReservedGuardian and isOpen tell placeholders and empty
 * slots apart from real guardians by whether the object id and parent are set.
 * mFireteamJoinConfirmed lives only in memory, not in a Parse field.
 */
package com.evrorio.android.model;

import android.content.Context;

import com.evrorio.android.util.LogUtils;
import com.evrorio.android.util.NumberRange;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;
import java.util.Random;

@ParseClassName("Guardian")
public class Guardian extends ParseObject {
  public static final String TAG =
          LogUtils.makeLogTag(Guardian.class);

  public static final String RESERVED = "Reserved";

  /**
   * Level bounds used by getLevels and by FireteamActivity.getMinLevel.
   */
  public static final int MIN_LEVEL = 24;
  public static final int MAX_LEVEL = 34;

  // ParseObject attribute keys
  private static final String ID = "objectId";
  private static final String ACTIVE = "active";
  private static final String KLASS = "klass";
  private static final String RACE = "race";
  private static final String LEVEL = "level";
  private static final String POWER_LEVEL = "powerLevel";
  private static final String BACKGROUND_URL       = "backgroundUrl";
  private static final String EMBLEM_URL           = "emblemUrl";
  private static final String CHARACTER_ID         = "bungieCharacterId";
  private static final String MEMBERSHIP_ID        = "bungieMembershipId";
  private static final String PARENT = "parent";
  private static final String FRIEND_OF            = "friendOf";

  /**
   * Local flag only. It is never put into the object, so it is lost when the guardian is loaded
   * again from Parse.
   */
  private Boolean mFireteamJoinConfirmed = false;

  public static List<Integer> getLevels() {
    // Builds the list from the two bounds, with MAX_LEVEL passed first.
    return NumberRange.createIntegerList(MAX_LEVEL, MIN_LEVEL);
  }

  /**
   * Creates a placeholder that is not saved here. Its id is R, the current milliseconds, a random
   * number from 0 to 994 and a trailing 6, so 1000 ms and 42 give R1000426. klass is Reserved and
   * no parent is set, so isReservedGuardian returns true for it.
   */
  public static Guardian getReservedGuardian(Guardian friendOf, Boolean fireteamJoinConfirmed) {
    Random rand = new Random();

    Guardian manualEntry = new Guardian();
    manualEntry.setObjectId("R" + System.currentTimeMillis() + rand.nextInt(995) + "6");
    manualEntry.setKlass(RESERVED);
    manualEntry.setFriendOf(friendOf);
    manualEntry.setFireteamJoinConfirmed(fireteamJoinConfirmed);

    return manualEntry;
  }

  public void setActive(boolean active) {
    put(ACTIVE, active);
  }

  public void setRace(String raceName, String gender) {
    // Race and gender go into one field as a single string, race first, then a space, then gender.
    put(RACE, raceName + " " + gender);
  }

  public void setKlass(String klass) {
    put(KLASS, klass);
  }

  public void setLevel(int level) {
    put(LEVEL, level);
  }

  public void setEmblemUrl(String path) {
    // Callers pass only a path; a fixed host is put in front before storing, so getEmblemUrl
    // returns the full URL. setBackgroundUrl does the same.
    path = "https://www.bungie.net" + path;
    put(EMBLEM_URL, path);
  }

  public void setBackgroundUrl(String path) {
    path = "https://www.bungie.net" + path;
    put(BACKGROUND_URL, path);
  }

  public void setCharacterId(String characterId) {
    put(CHARACTER_ID, characterId);
  }

  public void setParent(ParseUser user) {
    put(PARENT, user);
  }

  public void setMembershipId(String membershipId) {
        put(MEMBERSHIP_ID, membershipId);
    }

  public void setFireteamJoinConfirmed(Boolean fireteamJoinConfirmed) {
    mFireteamJoinConfirmed = fireteamJoinConfirmed;
  }

  public void setPowerLevel(int powerLevel) {
    put(POWER_LEVEL, powerLevel);
  }

  public Boolean getFireteamJoinConfirmed() {
    return mFireteamJoinConfirmed;
  }

  public void setFriendOf(Guardian guardian) {
    put(FRIEND_OF, guardian);
  }

  public Guardian getFriendOf() {
    return ((Guardian) getParseObject(FRIEND_OF));
  }

  public String getId() {
    return getObjectId();
  }

  public boolean getActive() {
    return getBoolean(ACTIVE);
  }

  public int getLevel() {
    return getInt(LEVEL);
  }

  public int getPowerLevel() {
    return getInt(POWER_LEVEL);
  }

  public String getGamertag() {
    // Returns an empty string, not null, when there is no parent; the parent's data must be loaded
    // for gamertag to be read.
    return getParent() != null ? getParent().getString("gamertag") : "";
  }

  public String getKlass() {
    return getString(KLASS);
  }

  public String getEmblemUrl() {
    return getString(EMBLEM_URL);
  }

  public String getBackgroundUrl() {
    return getString(BACKGROUND_URL);
  }

  public int getKlassIcon(Context context, int size) {
    return Klass.getIcon(context, getKlass(), size);
  }

  public String getRace() {
    return getString(RACE);
  }

  public User getParent() {
    return (User) getParseObject(PARENT);
  }

  public String getCharacterId() {
    return getString(CHARACTER_ID);
  }

  public String getMembershipId() {
        return getString(MEMBERSHIP_ID);
  }

  public String getParentId() {
    // Returns an empty string, not null, when no parent is set; isReservedGuardian treats that the
    // same as null.
    return getParent() != null ? getParent().getObjectId() : "";
  }

  public Boolean isReservedGuardian() {
    // True for objects with an id but no parent, as getReservedGuardian creates; a real guardian
    // has both.
    return getId() != null && (getParentId() == null || getParentId().isEmpty());
  }

  public Boolean isOpen() {
    // True only when there is no object id, as on a newly constructed unsaved guardian;
    // placeholders have ids, so they are never open.
    return !isReservedGuardian() && getId() == null;
  }

  @Override
  public String toString() {
    return getKlass() + " " + String.valueOf(getLevel()) + " - " + getCharacterId();
  }
}

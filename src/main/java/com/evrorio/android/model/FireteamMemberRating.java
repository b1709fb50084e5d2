/*
 * Sends a batch of member ratings for one fireteam to the rating_save_all cloud function in the
 * background.
 */
package com.evrorio.android.model;

import com.evrorio.android.util.LogUtils;
import com.parse.FunctionCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseObject;

import java.util.HashMap;

@ParseClassName("FireteamMemberRating")
public class FireteamMemberRating extends ParseObject {
  public static final String TAG =
        LogUtils.makeLogTag(FireteamMemberRating.class);

  private static final String API_SAVE_ALL = "rating_save_all";

  private static final String PARAM_KEY_FIRETEAM_ID = "fireteamId";
  private static final String PARAM_KEY_RATINGS     = "ratings";

  /**
   * Variant with no callback, so the result is not reported.
   */
  public static void saveAll(Fireteam fireteam, HashMap<String, Integer> ratings) {
    saveAll(fireteam, ratings, null);
  }

  public static void saveAll(Fireteam fireteam, HashMap<String, Integer> ratings, FunctionCallback<Object> callback) {
    // A null or empty map sends nothing, and the callback is then never called.
    if(ratings != null && ratings.size() > 0) {
      HashMap<String, Object> params = new HashMap<String, Object>();

      // Parameters are the fireteam's object id and the ratings map as given.
      params.put(PARAM_KEY_FIRETEAM_ID, fireteam.getId());
      params.put(PARAM_KEY_RATINGS, ratings);

      ParseCloud.callFunctionInBackground(API_SAVE_ALL, params, callback);
    }
  }

}

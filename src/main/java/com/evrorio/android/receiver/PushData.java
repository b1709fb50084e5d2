package com.evrorio.android.receiver;

import android.content.Context;
import android.content.Intent;

import com.evrorio.android.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class contains helper methods for the Fireteam Push. All of the calling activities within the app
 * have Push keys for Actions, Gamertags, etc.  This class can be used to read the Intent Action
 * and Parse Action of a push, and some helper methods for getting Activity Id or Fireteam Ids.
 *
 * ALL information circulating Parse Pushes and through Intents should be packaged and found within
 * the context of the PushData.
 */
public class PushData {
    public final static String TAG = LogUtils.makeLogTag(PushData.class);
    private static final String INTENT_PREFIX = "com.evrorio.android.intent.";

    private JSONObject mPushData;
    private Intent mPushIntent;
    private Context mContext;

    /**
     * Simple Constructor - Reads the provided Intent's "com.parse.Data" Extra.  The parsed data is
     * kept by this object and attached back to the provided Intent.
     *
     * @param context The context in which the receiver is running.
     * @param intent  The intent being received.
     */
    public PushData(Context context, Intent intent) {
        // The payload extra is parsed once here. Getters read the parsed copy, not the intent.
        mContext = context;
        mPushIntent = intent;
        mPushData = getDataFromIntent(mPushIntent);

        // getDataFromIntent never returns null, so the extra is always rewritten. It becomes "{}"
        // when absent or unparseable, and otherwise includes the derived "action" field for later
        // readers of the intent.
        if (mPushData != null) {
            mPushIntent.putExtra(Key.EXTRA_NAME, mPushData.toString());
        }
    }

    /**
     * Simple Method for returning the Parse Action
     *
     * @return Parse "parseAction" default values "com.parse.push.intent.(OPEN|RECEIVE|DELETE)"
     */
    public String getParseAction() {
        // optString gives "" when absent, never null.
        return mPushData.optString(Key.PARSE_ACTION);
    }

    /**
     * Simple Method {@link #getParseAction()}
     */
    public void setParseAction(String action) {
        try {
            // Only the parsed copy changes. Callers must re-serialize it via toString() to carry
            // it onward.
            mPushData.put(Key.PARSE_ACTION, action);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "Unable to set Parse Action");
        }
    }

    /**
     * Each Push/Intent containing any information for the User other than a plain old alert, should
     * contain a "actionCode" value.  This value is directly appended and compared to the Intent
     * hierarchy to fire appropriate activities: "com.evrorio.android.intent.<Action_Code>"
     *
     * @return The "actionCode" value, or an empty String if absent
     */
    public String getActionCode() {
        return mPushData.optString(Key.ACTION_CODE);
    }

    /**
     * All pushes/Intents optionally contain an "actionCode" value {@link #getActionCode()}.  The
     * PushData standardizes a check for Intent Flag Hierarchy to check and distribute Pushes.
     *
     * @return "com.evrorio.android.intent.<Action_Code>", or an empty String if absent
     */
    public String getAction() {
        // When the payload has an "actionCode", this value was derived from it while parsing. For
        // example, "FIRETEAM_FULL" gives "com.evrorio.android.intent.FIRETEAM_FULL". Otherwise
        // any "action" sent in the payload is returned as-is.
        return mPushData.optString(Key.ACTION);
    }

    /**
     * Simple getter for the entire Intent referenced by the constructor.
     *
     * @return The Intent, with attached Extras containing any other relevant information.
     */
    public Intent getIntent() {
        return mPushIntent;
    }

    /**
     * Simple, unextended Context Getter.
     *
     * @return Context, can be NULL.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Not all pushes contain activity ids, check for an empty String
     *
     * @return Parse Activity {@link com.evrorio.android.model.FireteamActivity#getId()} or an empty String
     */
    public String getActivityId() {
        return mPushData.optString(Key.ACTIVITY_ID);
    }

    /**
     * Not all pushes contain fireteam ids, check for an empty String
     *
     * @return Parse Fireteam id or an empty String
     */
    public String getFireteamId() {
        return mPushData.optString(Key.FIRETEAM_ID);
    }

    /**
     * Returns the gamertag of who is triggering this push/intent,
     * can be an empty String.
     *
     * @return String:Gamertag
     */
    public String getGamertag() {
        return mPushData.optString(Key.ACTING_GAMERTAG);
    }

    /**
     * Simple getter for the push data operated on in this class.
     *
     * @return Serialized JSON form of the push data
     */
    @Override
    public String toString() {
        return mPushData.toString();
    }

    /**
     * Never returns null. A missing or malformed extra yields an empty object, so every optString
     * getter returns "".
     */
    private static JSONObject getDataFromIntent(Intent intent) {
        JSONObject data;
        if (intent.getStringExtra(Key.EXTRA_NAME) != null) {
            String jsonData = intent.getStringExtra(Key.EXTRA_NAME);
            try {
                data = new JSONObject(jsonData);
                if (data.has(Key.ACTION_CODE)) {
                    // Overwrites any "action" the sender included.
                    data.put(Key.ACTION, INTENT_PREFIX + data.optString(Key.ACTION_CODE));
                }
            } catch (JSONException e) {
                data = new JSONObject();
                LogUtils.LOGE(TAG, "Unable to read Parse Intent Data", e);
            }
        } else {
            data = new JSONObject();
        }
        return data;
    }

    public class Key {
        public static final String ACTIVITY_ID  = "activityId";
        public static final String FIRETEAM_ID  = "fireteamId";
        public static final String ACTING_GAMERTAG = "actingGamertag";
        public static final String ACTION_CODE  = "actionCode";
        public static final String PARSE_ACTION = "parseAction";
        public static final String ACTION       = "action";
        public static final String EXTRA_NAME   = "com.parse.Data";
        public static final String ALERT        = "alert";
        public static final String TITLE        = "title";
    }

    /**
     * Each base name is INTENT_PREFIX plus an action code, and each _RECEIVE variant is what
     * PushDispatchReceiver broadcasts for that base. The strings must match the codes that are
     * sent exactly; for example, FIRETEAM_LEADER_BOOTED corresponds to code
     * "BOOTED_FROM_FIRETEAM".
     */
    public class Action {
        public static final String
                FIRETEAM_READY_TO_JOIN              = "com.evrorio.android.intent.FIRETEAM_READY_TO_JOIN",
                FIRETEAM_READY_TO_JOIN_RECEIVE      = FIRETEAM_READY_TO_JOIN + ".RECEIVE",
                FIRETEAM_MEMBER_JOINED              = "com.evrorio.android.intent.USER_JOINED_FIRETEAM",
                FIRETEAM_MEMBER_JOINED_RECEIVE      = FIRETEAM_MEMBER_JOINED + ".RECEIVE",
                FIRETEAM_MEMBER_LEFT                = "com.evrorio.android.intent.USER_LEFT_FIRETEAM",
                FIRETEAM_MEMBER_LEFT_RECEIVE        = FIRETEAM_MEMBER_LEFT + ".RECEIVE",
                FIRETEAM_DISBANDED                  = "com.evrorio.android.intent.FIRETEAM_DISBANDED",
                FIRETEAM_DISBANDED_RECEIVE          = FIRETEAM_DISBANDED + ".RECEIVE",
                FIRETEAM_FULL                       = "com.evrorio.android.intent.FIRETEAM_FULL",
                FIRETEAM_FULL_RECEIVE               = FIRETEAM_FULL + ".RECEIVE",
                FIRETEAM_LEADER_BOOTED              = "com.evrorio.android.intent.BOOTED_FROM_FIRETEAM",
                FIRETEAM_LEADER_BOOTED_RECEIVE      = FIRETEAM_LEADER_BOOTED + ".RECEIVE",
                FIRETEAM_LEADER_CHANGE              = "com.evrorio.android.intent.FIRETEAM_LEADER_CHANGE",
                FIRETEAM_LEADER_CHANGE_RECEIVE      = FIRETEAM_LEADER_CHANGE + ".RECEIVE";

    }
}

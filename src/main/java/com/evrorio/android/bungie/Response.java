/*
 * Wraps one API reply. The constructor parses the JSON text, and the getters read the envelope
 * fields and the Response payload with opt methods, so a missing field yields a default instead of
 * an exception. If parsing fails, an empty object is used and every getter returns its default.
 * setError overrides the error code for a request that produced no reply.
 */
package com.evrorio.android.bungie;

import com.evrorio.android.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bungie Response Object
 */
public class Response
{

/* FINAL VARIABLES */


public static final String TAG = LogUtils.makeLogTag(Response.class);

public static final String MESSAGE_OK = "Ok";
public static final String STATUS_SUCCESS = "Success";

public static final int TYPE_INVALID = 0;
public static final int TYPE_STRING = 111;
public static final int TYPE_OBJECT = 222;
public static final int TYPE_ARRAY = 333;

/* FUNCTIONAL VARIABLES */

private JSONObject mResponse = new JSONObject();
private String mJsonString;
private String mEndpoint;
private String mResultMessage;

/**
 * Boxed so that null means no override; once setError sets it, getErrorCode ignores the JSON.
 */
private Integer mErrorCode;

/**
 * Stays 0, which is TYPE_INVALID, unless setResponseType runs after a successful parse.
 */
private int mResponseType;

/* CONSTRUCTOR */


public Response()
{
    mResponse = new JSONObject();
}

public Response(String json, String endpoint)
{
    // The raw text is kept before parsing, so getJsonString still returns it when the JSON is
    // malformed.
    mJsonString = json;
    mEndpoint = endpoint;
    try
    {
        LogUtils.LOGD(TAG, json);
        mResponse = new JSONObject(json);
        setResponseType();
    }
    catch (JSONException e)
    {
        mResponse = new JSONObject();
    }
}

/* GETTERS */


public Boolean success()
{
    // Both checks must pass: code 1 and status Success. An error Response gives -1, and an
    // unparsed one gives 0 and "", so both return false.
    return getErrorCode() == 1 && getErrorStatus().equals(STATUS_SUCCESS);
}

public int getErrorCode()
{
    // optInt yields 0 when the field is missing or not numeric.
    return (mErrorCode == null) ? mResponse.optInt(Key.ERROR_CODE) : mErrorCode;
}

public String getErrorStatus()
{
    return mResponse.optString(Key.ERROR_STATUS);
}

public int getResponseType()
{
    return mResponseType;
}

public String getMessage()
{
    return mResponse.optString(Key.MESSAGE);
}

public String getResultMessage()
{
    return mResultMessage;
}

public void setResultMessage(String message)
{
    mResultMessage = message;
}

public String getResponseString()
{
    return mResponse.optString(Key.RESPONSE);
}

public JSONArray getResponseArray()
{
    return mResponse.optJSONArray(Key.RESPONSE);
}

public JSONObject getResponseObject()
{
    return mResponse.optJSONObject(Key.RESPONSE);
}

public String getEndpoint()
{
    return mEndpoint;
}

public String getJsonString()
{
    return mJsonString;
}


/* ACTIONS (PUBLIC) */


public void setError(String message)
{
    mErrorCode = -1;
    mResultMessage = message;
}

/* ACTIONS (PRIVATE) */


private void setResponseType()
{
    // The order matters because optString would also render an object or array as text, so those
    // two are tested first. The null fallback separates a missing Response field from a present
    // string.
    if (mResponse.optJSONObject(Key.RESPONSE) != null)
    {
        mResponseType = TYPE_OBJECT;
    }
    else if (mResponse.optJSONArray(Key.RESPONSE) != null)
    {
        mResponseType = TYPE_ARRAY;
    }
    else if (mResponse.optString(Key.RESPONSE, null) != null)
    {
        mResponseType = TYPE_STRING;
    }
    else
    {
        mResponseType = TYPE_INVALID;
    }
}


/* INNER CLASSES */


public final class Key
{
    public static final String ERROR_CODE = "ErrorCode";
    public static final String ERROR_STATUS = "ErrorStatus";
    public static final String MESSAGE = "Message";
    public static final String MESSAGE_DATA = "MessageData";
    public static final String THROTTLE_SECONDS = "ThrottleSeconds";
    public static final String RESPONSE = "Response";

    public static final String DISPLAY_NAME = "displayName";
    public static final String POWER_LEVEL = "powerLevel";
    public static final String GENDER = "gender";
    public static final String RACE = "race";
    public static final String CHARACTER_CLASS = "characterClass";
    public static final String CLASS_NAME = "className";
    public static final String RACE_NAME = "raceName";
    public static final String CHARACTER_ID = "characterId";
    public static final String GENDER_NAME = "genderName";
    public static final String BACKGROUND_PATH = "backgroundPath";
    public static final String EMBLEM_PATH = "emblemPath";
    public static final String LEVEL = "level";

    public static final String CHARACTERS = "characters";
    public static final String DESTINY_ACCOUNTS = "destinyAccounts";
}

}

/*
 * Builds a full platform URL from a relative endpoint template. build prefixes the base URL, then
 * replaces each placeholder with the URL-encoded value from the argument map. The ARG_ constants
 * are the exact tokens, braces included, that templates and argument maps must share.
 */
package com.evrorio.android.bungie;

import com.evrorio.android.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base Endpoint Class
 */
public abstract class Endpoint
{

/* FINAL VARIABLES */


public static final String TAG = LogUtils.makeLogTag(Endpoint.class);

public static final String ARG_MEMBERSHIP_TYPE = "{membershipType}";
public static final String ARG_MEMBERSHIP_ID = "{membershipId}";
public static final String ARG_CHARACTER_ID = "{characterId}";
public static final String ARG_DISPLAY_NAME = "{displayName}";

private static final String API_BASE_URL = "https://www.bungie.net/platform";


/* ACTIONS */


public static String build(String endpoint, HashMap<String, String> args)
        throws InvalidArgumentException
{
    // Example: GET_CHARACTER_STATS with type "2", id "123" and character "456" gives the base URL
    // followed by /Stats/2/123/456/.
    String ep = API_BASE_URL + endpoint;
    for (Map.Entry<String, String> e : args.entrySet())
    {
        try
        {
            // URLEncoder writes a space as "+", so "Foo Bar" would become Foo+Bar; the replace
            // turns it into Foo%20Bar. A literal plus in the value is already encoded as %2B, so
            // the replace leaves it alone.
            String p = URLEncoder.encode(e.getValue(), "utf-8")
                    .replace("+", "%20");
            // replace swaps every occurrence of the token, and a map key with no token in the
            // template changes nothing.
            ep = ep.replace(e.getKey(), p);
        }
        catch (UnsupportedEncodingException ex)
        {
            LogUtils.LOGE(TAG, "Invalid Argument Value", ex);
        }
    }
    return ep;
}


/* INNER CLASSES */


class InvalidArgumentException extends Exception {}

public final class Key
{
    public static final String GENDER = "gender";
    public static final String RACE = "race";
    public static final String CHARACTER_CLASS = "characterClass";
    public static final String CLASS_NAME = "className";
    public static final String RACE_NAME = "raceName";
    public static final String GENDER_NAME = "genderName";
    public static final String BACKGROUND_PATH = "backgroundPath";
    public static final String EMBLEM_PATH = "emblemPath";
    public static final String LEVEL = "level";

    public static final String CHARACTERS = "characters";
    public static final String CHARACTER_ID = "characterId";
    public static final String DESTINY_ACCOUNTS = "destinyAccounts";
    public static final String USER_INFO = "userInfo";
    public static final String MEMBERSHIP_TYPE = "membershipType";
}

}

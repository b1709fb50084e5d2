/*
 * Handles Destiny requests. Each public method puts its arguments in a map keyed by Endpoint's
 * placeholder tokens and passes it, with a DestinyEndpoint template, to the inherited call; the
 * Response comes back unchanged.
 */
package com.evrorio.android.bungie;

import com.evrorio.android.util.LogUtils;

import java.util.HashMap;

/**
 * Service class for destiny requests
 */
public class DestinyService extends BaseService
{

// FUNCTIONAL VARIABLES

public static final String TAG = LogUtils.makeLogTag(DestinyService.class);


// ACTIONS (PUBLIC)


public Response getMembershipIdByDisplayName(String membershipType, String displayName)
{
    HashMap<String, String> args = new HashMap<String, String>();
    args.put(Endpoint.ARG_MEMBERSHIP_TYPE, membershipType);
    args.put(Endpoint.ARG_DISPLAY_NAME, displayName);
    // Only the two placeholders are filled; the ignorecase query is a fixed part of the template.
    return call(DestinyEndpoint.GET_MEMBERSHIP_ID_BY_DISPLAY_NAME, args);
}

/**
 * All three values are needed, because a token with no map entry stays in the URL as literal
 * braces.
 */
public Response getCharacterStats(String membershipType, String membershipId, String characterId)
{
    HashMap<String, String> args = new HashMap<String, String>();
    args.put(Endpoint.ARG_MEMBERSHIP_TYPE, membershipType);
    args.put(Endpoint.ARG_MEMBERSHIP_ID, membershipId);
    args.put(Endpoint.ARG_CHARACTER_ID, characterId);
    return call(DestinyEndpoint.GET_CHARACTER_STATS, args);
}


// INNER CLASSES


public final class DestinyEndpoint extends Endpoint
{
    public static final String GET_MEMBERSHIP_ID_BY_DISPLAY_NAME = "/destiny/{membershipType}/Stats/GetMembershipIdByDisplayName/{displayName}/?ignorecase=true";
    public static final String GET_CHARACTER_STATS = "/Stats/{membershipType}/{membershipId}/{characterId}/";
}

}

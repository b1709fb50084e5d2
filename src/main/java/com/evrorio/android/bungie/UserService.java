/*
 * Handles user account requests. Each method maps its arguments to Endpoint placeholder tokens and
 * hands a UserEndpoint template to the inherited call.
 */
package com.evrorio.android.bungie;

import java.util.HashMap;

/**
 * Service class for user requests
 */
public class UserService extends BaseService
{

// GETTERS

public Response getAccount(String membershipType, String membershipId)
{
    HashMap<String, String> args = new HashMap<String, String>();
    args.put(Endpoint.ARG_MEMBERSHIP_TYPE, membershipType);
    args.put(Endpoint.ARG_MEMBERSHIP_ID, membershipId);
    return call(UserEndpoint.GET_BUNGIE_ACCOUNT, args);
}

public Response searchUsers(String displayName)
{
    HashMap<String, String> args = new HashMap<String, String>();
    args.put(Endpoint.ARG_DISPLAY_NAME, displayName);
    return call(UserEndpoint.SEARCH_USERS, args);
}


// INNER CLASSES


public final class UserEndpoint extends Endpoint
{
    /**
     * The display name fills a query value, and build encodes it, so spaces arrive as %20.
     */
    public static final String SEARCH_USERS = "/user/SearchUsers/?q={displayName}";
    /**
     * The id comes before the type in this path, the reverse of the Destiny templates.
     */
    public static final String GET_BUNGIE_ACCOUNT = "/user/GetBungieAccount/{membershipId}/{membershipType}/";
}

}

package com.evrorio.android.bungie;

/**
 * Helper class for commonly used universal variables.
 */
public final class Globals
{

public final class MembershipType
{
    /**
     * Kept as strings so they can be passed straight into the {membershipType} placeholder.
     */
    public static final String XBL = "1";
    public static final String PSN = "2";
}

}

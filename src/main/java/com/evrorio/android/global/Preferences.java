/*
 * Holds the names of preference stores and the keys inside them. Each nested class stands for one
 * store and carries a NAME constant for the store itself.
 */
package com.evrorio.android.global;

/**
 * Global Preferences class
 */

public class Preferences
{

/* XBL Connection Preferences */

    public static class XBLConnection
    {
        public static final String NAME = "XBL_CONNECTION_SETTINGS";

        public static final String AUTO_SEND = "AUTO_SEND";
        public static final String CONNECTED_STATUS = "CONNECTED_STATUS";

    }


/* Fireteamactivity Waitlist Preferences */

    public static class FireteamActivityWaitlist
    {
        /**
         * This store declares only its name and no keys.
         */
        public static final String NAME = "FIRETEAM_WAITLIST";
    }

/* Fireteam Activity Preferences */

    public static class FireteamActivity
    {
        /**
         * Unlike the other store names, this one is lower case, so it must be matched exactly as
         * written.
         */
        public static final String NAME = "settings_general";

        public static final String LAST_REFRESH = "fireteam_activities_last_refresh";

        public static final long LAST_REFRESH_DEFAULT = 1420428379000L;
    }

/* News Preferences */

    public static class News
    {
        public static final String NAME = "NEWS_PREFERENCES";

        public static final String LAST_READ_DATE = "LAST_READ_DATE";
    }

}

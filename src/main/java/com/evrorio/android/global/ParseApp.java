package com.evrorio.android.global;

/**
 * FireteamsAgo GlobalVariables Container
 */

public class ParseApp
{

/* Environment Keys */

    public static final String DEV = "DEV"; //Debug Flag
    /**
     * These select which key set, Development or Production, is used.
     */
    public static final String PROD = "PROD"; //Release Flag

    public class Development
    {
        /**
         * Pairs with CLIENT_KEY below. Both keys must come from the same app.
         */
        public static final String APP_ID = "YOUR_PARSE_DEV_APP_ID";  //Development App id key
        public static final String CLIENT_KEY = "YOUR_PARSE_DEV_CLIENT_KEY";
    }

    public class Production
    {
        public static final String APP_ID = "YOUR_PARSE_PROD_APP_ID";  //Production App id key
        public static final String CLIENT_KEY = "YOUR_PARSE_PROD_CLIENT_KEY";
    }

/* Parse Push Channels */

    public class Channel
    {
        public static final String BROADCAST = ""; //Broadcast all messages flag
        /**
         * The channel name must match the one used by whatever sends the pushes.
         */
        public static final String FIRETEAM_UPDATES = "CHANNEL_FIRETEAM_UPDATES"; //Fireteam Updates channel
    }

/* App Actions */

    public class Action
    {
        /**
         * Namespaced with the app package so these broadcast actions cannot clash with another
         * app's actions.
         */
        public static final String PARSE_INITIALIZED = "com.evrorio.android.intent.PARSE_INITIALIZED";
        public static final String PARSE_UNAVAILABLE = "com.evrorio.android.intent.PARSE_UNAVAILABLE";
    }

/* App Config Keys */

    public class Config
    {
        /**
         * Remote config keys. They must match the names stored on the server exactly.
         */
        public static final String REQUIRED_VERSION = "requiredVersionCode";
        public static final String LIST_DELTA = "fireteamsAgoFilter";
    }

}

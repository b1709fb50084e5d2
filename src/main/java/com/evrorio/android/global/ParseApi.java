/*
 * Holds string constants in three nested classes: error message texts, cloud function names for
 * fireteam actions, and parameter keys for those functions. The classes only hold values; nothing
 * here sends, reads or compares them.
 */
package com.evrorio.android.global;

/**
 * FireteamsAgo GlobalVariables Container
 */

public class ParseApi
{

/* Errors Messages */

    public class Error
    {
        // General errors
        public static final String GENERAL = "Error";
        /**
         * Each text is a complete message, so changing one changes it everywhere the constant is
         * used.
         */
        public static final String UNKNOWN_ERROR = "Unknown error";
        public static final String QUERY_FAILED = "Query failed";
        public static final String MISSING_PARAMETERS = "Missing or invalid parameters";
        public static final String AUTH_FAILED = "User authentication failed";

        // Fireteam Errors
        public static final String FIRETEAM_SAVE_FAILED = "Unable to save Fireteam";
        public static final String FIRETEAM_NOT_FOUND = "Fireteam not found";
        public static final String FIRETEAM_DISBANDED = "Fireteam is disbanded";
        public static final String FIRETEAM_FULL = "Fireteam is full";

        // Guardian Errors
        public static final String GUARDIAN_NOT_FOUND = "Guardian not found";
        public static final String GUARDIAN_NOT_ON_WAITLIST = "Guardian is not in waitlist";
    }

/* Cloud Functions */

    public class Fireteam
    {
        public static final String CREATE = "fireteam_create";
        public static final String JOIN = "fireteam_join";
        /**
         * The function name is the value, and it differs from the constant name: the value says
         * deny, not cancel.
         */
        public static final String JOIN_CANCEL = "fireteam_deny_join";
        public static final String JOIN_CONFIRM = "fireteam_confirm_join";
        public static final String ADD_GUARDIAN = "fireteam_add_guardian";
        public static final String REMOVE_GUARDIAN = "fireteam_remove_guardian";
        public static final String ADD_RESERVED_GUARDIAN = "fireteam_add_reserved_guardian";
        public static final String REMOVE_MEMBER = "fireteam_remove_member";
    }

/* Keys */

    public class ParamKey
    {
        public static final String GUARDIAN_ID = "guardianId";
        public static final String FIRETEAM_ID = "fireteamId";
        /**
         * The key text is activityId, not a form of the constant name, so the value as written is
         * what matters.
         */
        public static final String FIRETEAM_ACTIVITY = "activityId";
        public static final String CHECKPOINT = "checkpoint";
        public static final String DESCRIPTION = "description";
        public static final String DIFFICULTY = "difficulty";
        public static final String MINIMUM_LEVEL = "minimumLevel";
        public static final String COMPANIONS = "companions";
    }

}

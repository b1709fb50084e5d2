/*
 * Static wrappers pass a tag and message, with or without a throwable, straight to
 * android.util.Log at debug or error level. makeLogTag turns a class into the tag string.
 */
package com.evrorio.android.util;

import android.util.Log;

/**
 * Logging helpers over android.util.Log. Tags are built from the class's simple name.
 */
public class LogUtils {

    /**
     * The private constructor keeps this static helper from being instantiated.
     */
    private LogUtils() {
    }

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
        Log.d(tag, message, cause);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}

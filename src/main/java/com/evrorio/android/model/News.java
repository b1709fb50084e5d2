/*
 * Parse-backed news items, plus a per-device "last read" time kept in private SharedPreferences.
 * markLastReadNow records the current time, and getUnreadNewsInBackground later asks Parse only
 * for items created after that time which have not expired. The results arrive newest first
 * through the given callback.
 */
package com.evrorio.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrorio.android.util.LogUtils;
import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@ParseClassName("News")
public class News extends ParseObject {

    public static final String TAG = LogUtils.makeLogTag(News.class);

    /**
     * Simple constructor
     */
    public News() {}

    public static void getUnreadNewsInBackground(Context context, FindCallback<News> callback) {
        // A value of 0 means the time was never marked, and then no createdAt filter is applied,
        // so all unexpired news is returned.
        Long lastReadTimestamp = getLastReadTimestamp(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastReadTimestamp);
        // Changing the zone after setting the millis keeps the same instant, so the Date passed to
        // the queries is unchanged.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        DateFormat format = DateFormat.getDateTimeInstance();
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        LogUtils.LOGD(TAG, "[getUnreadNewsInBackground] Last Read Timestamp: " + lastReadTimestamp);
        LogUtils.LOGD(TAG, "[getUnreadNewsInBackground] Last Read Date: " + format.format(calendar.getTime()));
        LogUtils.LOGD(TAG, "[getUnreadNewsInBackground] Current Time: " + format.format(new Date()));

        ParseQuery<News> queryNoExpiration = new ParseQuery<>(News.class);
        ParseQuery<News> queryExpiration = new ParseQuery<>(News.class);

        // The cutoff has to go on both queries, because the OR below would otherwise let the
        // unfiltered one return older items.
        if (lastReadTimestamp > 0) {
            queryNoExpiration.whereGreaterThan(Prop.createdAt, calendar.getTime());
            queryExpiration.whereGreaterThan(Prop.createdAt, calendar.getTime());
        }

        // An item counts as live if it has no expiresAt at all, or one in the future; one that
        // expired yesterday matches neither query.
        queryNoExpiration.whereDoesNotExist(Prop.expiresAt);
        queryExpiration.whereGreaterThan(Prop.expiresAt, new Date());

        ArrayList<ParseQuery<News>> queries = new ArrayList<>();
        queries.add(queryNoExpiration);
        queries.add(queryExpiration);

        // The ordering and the callback apply to the combined OR query, not to the two parts.
        ParseQuery.or(queries).orderByDescending(Prop.createdAt).findInBackground(callback);
    }

    public static Long getLastReadTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("NEWS_PREFERENCES", Context.MODE_PRIVATE);
        // Returns 0 when markLastReadNow has never run on this device.
        return preferences.getLong("LAST_READ_DATE", 0);
    }

    public static void markLastReadNow(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("NEWS_PREFERENCES", Context.MODE_PRIVATE);
        // apply() writes asynchronously, and later unread queries only match items created after
        // this moment.
        preferences.edit().putLong("LAST_READ_DATE", System.currentTimeMillis()).apply();
    }

    public String getMessage() {
        return getString(Prop.content);
    }

    public static class Prop {
        /**
         * Field keys of the Parse "News" class used by the queries and by getMessage.
         */
        public static final String content      = "content";
        public static final String createdAt    = "createdAt";
        public static final String expiresAt    = "expiresAt";
    }
}

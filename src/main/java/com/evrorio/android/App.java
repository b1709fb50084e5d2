package com.evrorio.android;

import android.app.Application;
import android.content.Intent;

import com.evrorio.android.global.ParseApp;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.FireteamMemberRating;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.News;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;
import com.evrorio.android.util.NetworkUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.ConfigCallback;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * The application. It sets up Parse (subclasses, local datastore, keys) and the image loader, then
 * fetches the remote config and pins the activities the lobby reads. PARSE_INITIALIZED is
 * broadcast once the activities are pinned; PARSE_UNAVAILABLE when Parse could not be
 * initialized, the config could not be fetched or the pin failed.
 */
public class App extends Application {
    public static final String TAG = LogUtils.makeLogTag(App.class);

    private static App instance;
    private boolean mParseInitialized;

    public App() {
        mParseInitialized = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Subclasses are registered before Parse is initialized, so queries and the current user
        // come back as these types.
        ParseObject.registerSubclass(Fireteam.class);
        ParseObject.registerSubclass(FireteamActivity.class);
        ParseObject.registerSubclass(Guardian.class);
        ParseObject.registerSubclass(News.class);
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(FireteamMemberRating.class);

        try {
            // The local datastore must be enabled before initialize; the queries read from pins.
            Parse.enableLocalDatastore(this);
            Parse.initialize(this, ParseApp.Development.APP_ID, ParseApp.Development.CLIENT_KEY);
            mParseInitialized = true;
        } catch (RuntimeException e) {
            LogUtils.LOGE(TAG, "Error initializing Parse", e);
        }

        if (mParseInitialized) {
            // Fetched so that ParseConfig.getCurrentConfig() holds the server's values.
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig parseConfig, ParseException e) {
                    if (e == null) {
                        LogUtils.LOGD(TAG, "Parse config fetched");
                    } else {
                        LogUtils.LOGE(TAG, "Error fetching Parse config", e);
                        sendAppBroadcast(ParseApp.Action.PARSE_UNAVAILABLE);
                    }
                }
            });

            FireteamActivity.pinActivitiesInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        LogUtils.LOGD(TAG, "Fireteam activities pinned");
                        sendAppBroadcast(ParseApp.Action.PARSE_INITIALIZED);
                    } else {
                        LogUtils.LOGE(TAG, "Error pinning fireteam activities", e);
                        sendAppBroadcast(ParseApp.Action.PARSE_UNAVAILABLE);
                    }
                }
            });
        } else {
            sendAppBroadcast(ParseApp.Action.PARSE_UNAVAILABLE);
        }
    }

    /**
     * The running application, for code that is given no context.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * True when Parse.initialize succeeded in onCreate.
     */
    public boolean parseInitialized() {
        return mParseInitialized;
    }

    public boolean internetEnabled() {
        return NetworkUtils.internetEnabled(this);
    }

    private void sendAppBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}

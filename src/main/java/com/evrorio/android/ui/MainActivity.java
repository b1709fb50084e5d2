/*
 * Routes app start-up. It shows one blocking dialog if a start-up problem applies, and otherwise
 * sends the user to login, to their active fireteam or to the fireteam lobby. The checks run in a
 * fixed order and the first match wins. A missing connection therefore hides an update notice, and
 * the Parse checks come only after both. Problems come either from intent extras or from state
 * held by the App object.
 */
package com.evrorio.android.ui;

import android.os.Bundle;

import com.evrorio.android.App;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;
import com.parse.ParseAnonymousUtils;

public class MainActivity extends BaseActivity {

    public static final String TAG                  = LogUtils.makeLogTag(MainActivity.class);

    public static final String SHOW_NO_INTERNET_DIALOG_TAG          = "show_no_internet_dialog_tag";
    public static final String SHOW_UPDATE_DIALOG_REQUIRED_TAG      = "show_update_required_dialog_tag";
    public static final String SHOW_PARSE_API_UNREACHABLE           = "show_parse_api_unreachable";
    public static final String SHOW_PARSE_REQUEST_EXCEEDED          = "show_parse_request_exceeded";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-internet dialog shows when the extra asks for it or when App reports no
        // connection.
        if (getIntent().getBooleanExtra(SHOW_NO_INTERNET_DIALOG_TAG, false) || !((App) getApplicationContext()).internetEnabled()) {
            InternetRequiredDialog.newInstance().show(getFragmentManager(), SHOW_NO_INTERNET_DIALOG_TAG);
        // Check if the user needs to update
        } else if (getIntent().getBooleanExtra(SHOW_UPDATE_DIALOG_REQUIRED_TAG, false)) {
            UpdateRequiredDialog.newInstance().show(getFragmentManager(), SHOW_UPDATE_DIALOG_REQUIRED_TAG);
        } else if (!((App) getApplicationContext()).parseInitialized()) {
            ParseUnreachableDialog.newInstance().show(getFragmentManager(), SHOW_PARSE_API_UNREACHABLE);
        } else if (getIntent().getBooleanExtra(SHOW_PARSE_REQUEST_EXCEEDED, false)) {
            ParseRequestsExceededDialog.newInstance().show(getFragmentManager(), SHOW_PARSE_REQUEST_EXCEEDED);
        } else {
            // Determine if a User is logged in
            if (User.getCurrent() == null) {
                // Not logged in
                // Redirect to Login Activity
                LogUtils.LOGD(TAG, "[MAIN] User is not logged-in, starting Login Activity");
                startLoginUI();
            } else {
                // Is this an anonymous user
                if (ParseAnonymousUtils.isLinked(User.getCurrent())) {
                    // Redirect to Login Activity
                    LogUtils.LOGD(TAG, "[MAIN] User is an anonymous user, starting Login Activity");
                    startLoginUIAnonymous();
                } else {
                    User user = User.getCurrent();

                    // Both conditions must hold: the user is marked as in a fireteam and has an
                    // active fireteam object, whose id opens the fireteam view.
                    if (user.isInFireteam() && user.getActiveFireteam() != null) {
                        LogUtils.LOGD(TAG, "[MAIN] User is in an active fireteam, starting Fireteam View Activity");
                        startFireteamView(user.getActiveFireteam().getId());
                        // finish removes this activity, so going back from the next screen does
                        // not return here; the dialog branches leave it open.
                        finish();
                    } else {
                        LogUtils.LOGD(TAG, "[MAIN] Starting Fireteam Lobby");
                        startFireteamActivitySelect(false, true);
                        finish();
                    }
                }
            }
        }
    }
}

/*
 * Handles the push that says a fireteam is ready to join. On receipt it passes the push on to the
 * base class only when the broadcast was not aborted and the user is still waiting. Dismissing the
 * notification counts as declining: the local waitlist entry is dropped and the join is cancelled.
 * Opening it starts the activity-selection screen for that fireteam and activity, asking it to
 * show the join confirmation.
 */
package com.evrorio.android.receiver;

import android.content.Intent;

import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivityWaitlistEntry;
import com.evrorio.android.model.User;
import com.evrorio.android.ui.FireteamActivitySelectActivity;

import static com.evrorio.android.util.LogUtils.LOGD;
import static com.evrorio.android.util.LogUtils.makeLogTag;

public class PushFireteamReadyToJoinReceiver extends PushBaseReceiver {
    public static final String TAG = makeLogTag(PushFireteamReadyToJoinReceiver.class);

    @Override
    public void onPushReceive(PushData data) {
        LOGD(TAG, "[PUSH] FireteamReadyToJoinReceiver OnReceive: " + data.getAction());
        // When the base class reports the broadcast as aborted, no notification is shown.
        if (getAbortBroadcast()) {
            LOGD(TAG, ">> Broadcast Aborted");
        } else {
            LOGD(TAG, ">> Broadcast Not Aborted");
            // The notification is shown only while the user still has a waitlist entry for this
            // activity, is signed in and is not already in a fireteam. Otherwise the push is
            // dropped silently.
            if (FireteamActivityWaitlistEntry.exists(data.getContext(), data.getActivityId())
                    && User.getCurrent() != null && !User.getCurrent().isInFireteam()) {
                super.onPushReceive(data);
            }
        }
    }

    @Override
    public void onPushDismiss(PushData data) {
        LOGD(TAG, "[PUSH] OnDismiss: " + data.getAction());
        // The waitlist entry is removed before the cancel request is sent, so the local state no
        // longer shows the user as waiting even while the background cancel runs.
        FireteamActivityWaitlistEntry.remove(data.getContext(), data.getActivityId());
        Fireteam.joinCancelInBackground(data.getFireteamId());
    }

    @Override
    public void onPushOpen(PushData data) {
        LOGD(TAG, "[PUSH] OnOpen:" + data.getAction());

        Intent lobby = new Intent(data.getContext(), FireteamActivitySelectActivity.class);
        lobby.putExtra("fireteamId", data.getFireteamId());
        lobby.putExtra("activityId", data.getActivityId());
        lobby.putExtra("show_confirm_join", true);
        // The flag is OR-ed in so any flags already set are kept. It lets startActivity succeed
        // when the push context is not an Activity.
        lobby.setFlags(lobby.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        data.getContext().startActivity(lobby);
    }
}

package com.evrorio.android.receiver;

import android.content.Intent;

import com.evrorio.android.model.User;
import com.evrorio.android.ui.FireteamActivitySelectActivity;
import com.evrorio.android.util.LogUtils;

public class PushFireteamActiveReceiver extends PushBaseReceiver {
    public final static String TAG = LogUtils.makeLogTag(PushFireteamActiveReceiver.class);

    @Override
    public void onPushReceive(PushData data) {
        LogUtils.LOGD(TAG, "[PUSH] FireteamActiveReceiver onReceive: " + data.getAction());
        // Returning here suppresses the notification, because super is what shows it. The last two
        // checks fetch from the network on the receiver thread. isInFireteam may also clear a
        // stale active fireteam.
        if (getAbortBroadcast()                                 // Another Receiver has cancelled
                || User.getCurrent() == null                    // No User found
                || User.getCurrent().getActiveFireteam() == null// Bad Fireteam Object
                || !User.getCurrent().isInFireteam()) {         // User not in Active FT
            return;
        }

        super.onPushReceive(data);
    }

    @Override
    public void onPushDismiss(PushData data) {
        // Only logs; super is not called.
        LogUtils.LOGD(TAG, "[PUSH] OnDismiss: " + data.getAction());
    }

    @Override
    public void onPushOpen(PushData data) {
        // Always opens the same screen; the payload's ids are not used.
        LogUtils.LOGD(TAG, "[PUSH] OnOpen: " + data.getAction());

        // Intent to follow on open
        Intent lobby = new Intent(data.getContext(), FireteamActivitySelectActivity.class);

        // Started from a receiver context, so the activity needs a new task
        lobby.setFlags(lobby.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

        data.getContext().startActivity(lobby);
    }

}

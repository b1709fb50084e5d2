package com.evrorio.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrorio.android.R;
import com.evrorio.android.util.LogUtils;
import com.parse.ParsePushBroadcastReceiver;

/**
 * This is the base BroadcastReceiver class which all of our Receivers will extend from.  This
 * class just intercepts the broadcast and routes the intent into the appropriate handler.
 */
public abstract class PushBaseReceiver extends ParsePushBroadcastReceiver {
    public final static String TAG = LogUtils.makeLogTag(PushBaseReceiver.class);

    /**
     * This is the major implementation of abstract onReceive method from the BroadcastReceiver
     * superclass.
     *
     * @param context The context in which the receiver is running.
     * @param intent  The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Routing uses the "parseAction" field inside the payload, not the intent action. The
        // re-broadcast intent carries a custom action, so PushDispatchReceiver writes this field
        // before sending.
        PushData data = new PushData(context, intent);

        // getParseAction never returns null, so this switch cannot throw. A payload without the
        // field gives "" and falls through to default, where it is only logged.
        switch (data.getParseAction()) {
            case "com.parse.push.intent.DELETE":
                LogUtils.LOGD(TAG, "[ACTION]: com.parse.push.intent.DELETE");
                onPushDismiss(data);
                break;
            case "com.parse.push.intent.OPEN":
                LogUtils.LOGD(TAG, "[ACTION]: com.parse.push.intent.OPEN");
                onPushOpen(data);
                break;
            case "com.parse.push.intent.RECEIVE":
                LogUtils.LOGD(TAG, "[ACTION]: com.parse.push.intent.RECEIVE");
                onPushReceive(data);
                break;
            default:
                LogUtils.LOGD(TAG, "[ACTION]: " + data.getParseAction());
                break;
        }
    }

    /**
     * Things to fire when a push is received but before the Parse Alert Display is shown
     *
     * @param data The ACTION.RECEIVE Intent being received.
     */
    public void onPushReceive(PushData data) {
        // Calling super shows Parse's standard notification. Subclasses that skip super suppress
        // it.
        super.onPushReceive(data.getContext(), data.getIntent());
    }

    /**
     * Things to fire when a push is opened.
     *
     * @param data The ACTION.OPEN Intent being received.
     */
    public void onPushOpen(PushData data) {
        // Calling super performs Parse's default open handling.
        super.onPushOpen(data.getContext(), data.getIntent());
    }

    /**
     * Things to fire when the push is dismissed.
     *
     * @param data The ACTION.DELETE Intent being received.
     */
    public void onPushDismiss(PushData data) {
        super.onPushDismiss(data.getContext(), data.getIntent());
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        // The icons are fixed for every push, whatever the payload holds.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_push_36dp, null);
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.ic_push_24dp;
    }

}

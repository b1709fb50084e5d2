package com.evrorio.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evrorio.android.util.LogUtils;
import com.parse.ParseBroadcastReceiver;
import com.parse.ParsePushBroadcastReceiver;

/**
 * The PushDispatchReceiver class is a Parse Push Broadcast receiver which overrides the basic 3
 * events (onPushReceive, onPushOpen, onPushDismiss).  Each of these events have the default
 * behavior of their parent baseclass when the push carries no action.  Pushes carrying an
 * "actionCode" are re-broadcast to the app via a simple Intent Hierarchy of
 * <Action>.<RECEIVE|OPEN|DELETE>, where the specific receivers handle them.
 */
public class PushDispatchReceiver extends ParsePushBroadcastReceiver {
    public final static String TAG = LogUtils.makeLogTag(ParseBroadcastReceiver.class);

    private static final String RECEIVE = ".RECEIVE";
    private static final String OPEN = ".OPEN";
    private static final String DELETE = ".DELETE";

    /**
     * Simple Constructor
     */
    public PushDispatchReceiver() {
        super();
    }

    /**
     * When a push is received:
     * 1. Check action
     * 2. Action exists, dispatch to intent
     * 3. Action DNE, dispatch normally to Parse
     *
     * @param context App Context
     * @param intent  Broadcast Receiver received Intent containing {"com.parse.Data":{"alert":..,
     *                "actionCode":..}}
     */
    @Override
    public void onPushReceive(Context context, Intent intent) {
        // Constructing PushData rewrites the incoming intent's payload extra, so super also sees
        // the normalized JSON.
        PushData data = new PushData(context, intent);

        // getExtras() returns a copy, so the edits below only affect the new intent.
        Bundle extras = intent.getExtras();
        // getAction never returns null, so the empty check is the real test.
        if (data.getAction() != null && !data.getAction().isEmpty()) {
            // For example, ".../intent.FIRETEAM_FULL" becomes ".../intent.FIRETEAM_FULL.RECEIVE",
            // which equals PushData.Action.FIRETEAM_FULL_RECEIVE.
            Intent newAction = new Intent(data.getAction() + RECEIVE);
            // Limits delivery to this app's own receivers.
            newAction.setPackage(context.getPackageName());

            // Lets PushBaseReceiver.onReceive route the new intent to onPushReceive, because its
            // intent action is not a Parse one.
            data.setParseAction("com.parse.push.intent.RECEIVE");

            // Must come after setParseAction so the serialized payload includes it.
            extras.putString(PushData.Key.EXTRA_NAME, data.toString());
            newAction.putExtras(extras);

            // Ordered, so downstream receivers can abort it and later ones can check
            // getAbortBroadcast(). Super is skipped here, so a notification appears only if a
            // downstream receiver calls super.onPushReceive.
            context.sendOrderedBroadcast(newAction, null);
            LogUtils.LOGD(TAG, "[PUSH:DISPATCH] OnOpen Dispatched: " + newAction.getAction());
        } else {
            LogUtils.LOGD(TAG, "[PUSH:DISPATCH] OnOpen Handled: " + intent.getAction());
            super.onPushReceive(context, intent);
        }
    }

    /**
     * When a push is dismissed:
     * 1. Check action
     * 2. Action exists, dispatch to intent
     * 3. Action DNE, dispatch normally to Parse
     *
     * @param context App Context
     * @param intent  Broadcast Receiver received Intent containing {"com.parse.Data":{"alert":..,
     *                "actionCode":..}}
     */
    @Override
    public void onPushDismiss(Context context, Intent intent) {
        PushData data = new PushData(context, intent);

        Bundle extras = intent.getExtras();
        if (data.getAction() != null && !data.getAction().isEmpty()) {
            Intent newAction = new Intent(data.getAction() + DELETE);
            newAction.setPackage(context.getPackageName());

            // Lets PushBaseReceiver.onReceive route the new intent to onPushDismiss.
            data.setParseAction("com.parse.push.intent.DELETE");

            extras.putString(PushData.Key.EXTRA_NAME, data.toString());
            newAction.putExtras(extras);

            context.sendOrderedBroadcast(newAction, null);
            LogUtils.LOGD(TAG, "[PUSH:DISPATCH] OnDismiss Dispatched: " + newAction.getAction());
        } else {
            super.onPushDismiss(context, intent);
            LogUtils.LOGD(TAG, "[PUSH:DISPATCH] OnDismiss Handled: " + intent.getAction());
        }
    }

    /**
     * When a push is Opened:
     * 1. Check action
     * 2. Action exists, dispatch to intent {"com.evrorio.android.intent."}
     * 3. Action DNE, dispatch normally to Parse
     *
     * @param context App Context
     * @param intent  Broadcast Receiver received Intent containing {"com.parse.Data":{"alert":..,
     *                "actionCode":..}}
     */
    @Override
    public void onPushOpen(Context context, Intent intent) {
        PushData data = new PushData(context, intent);

        Bundle extras = intent.getExtras();
        if (data.getAction() != null && !data.getAction().isEmpty()) {
            Intent newAction = new Intent(data.getAction() + OPEN);
            newAction.setPackage(context.getPackageName());

            // Lets PushBaseReceiver.onReceive route the new intent to onPushOpen.
            data.setParseAction("com.parse.push.intent.OPEN");

            extras.putString(PushData.Key.EXTRA_NAME, data.toString());
            newAction.putExtras(extras);

            // Parse's default open handling is skipped for dispatched pushes; the downstream
            // receiver decides what to open.
            context.sendOrderedBroadcast(newAction, null);
            LogUtils.LOGD(TAG, "[PUSH:DISPATCH] OnOpen Dispatched: " + newAction.getAction());
        } else {
            super.onPushOpen(context, intent);
            LogUtils.LOGD(TAG, "[PUSH:DISPATCH] OnOpen Handled: " + intent.getAction());
        }
    }

}

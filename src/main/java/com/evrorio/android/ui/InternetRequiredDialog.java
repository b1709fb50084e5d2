/*
 * Blocking notice whose two buttons both finish the host activity. Retry first starts a new
 * MainActivity; Close does nothing else.
 */
package com.evrorio.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.util.LogUtils;

/**
 * Tells the user that an internet connection is required. Retry starts MainActivity again, which
 * checks the connection again; Close finishes the host.
 */
public class InternetRequiredDialog extends BaseDialogFragment {
    public static final String TAG = LogUtils.makeLogTag(InternetRequiredDialog.class);

    public InternetRequiredDialog() {

    }

    public static InternetRequiredDialog newInstance() {
        // The fragment keeps this flag and applies it to the dialog it creates, so back presses
        // and outside touches do not close it.
        InternetRequiredDialog dialog = new InternetRequiredDialog();
        // The dialog blocks the app until the user picks a button.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_internet_required)
                .setMessage(R.string.dialog_message_internet_required)
                .setPositiveButton(R.string.label_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LogUtils.LOGD(TAG, "Retrying with a new MainActivity");
                        // The intent has no flags, so a new MainActivity instance is started each
                        // time rather than brought forward. Finishing the host afterwards removes
                        // this screen from the back stack.
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the host activity finishes; activities below it in the task stay.
                        getActivity().finish();
                    }
                })
                .create();
    }
}

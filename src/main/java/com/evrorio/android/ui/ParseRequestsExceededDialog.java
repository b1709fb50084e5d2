package com.evrorio.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.util.LogUtils;

/**
 * Tells the user that the service has had too many requests and to try again later. Close
 * finishes the host.
 */
public class ParseRequestsExceededDialog extends BaseDialogFragment {
    public static final String TAG = LogUtils.makeLogTag(ParseRequestsExceededDialog.class);

    public ParseRequestsExceededDialog() {

    }

    public static ParseRequestsExceededDialog newInstance() {
        ParseRequestsExceededDialog dialog = new ParseRequestsExceededDialog();
        // The dialog blocks the app until the user closes it.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_parse_requests_exceeded)
                .setMessage(R.string.dialog_message_parse_requests_exceeded)
                .setPositiveButton(R.string.label_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}

package com.evrorio.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.util.LogUtils;

/**
 * Tells the user that this version is no longer supported and an update is required. Close
 * finishes the host.
 */
public class UpdateRequiredDialog extends BaseDialogFragment {
    public static final String TAG = LogUtils.makeLogTag(UpdateRequiredDialog.class);

    public UpdateRequiredDialog() {

    }

    public static UpdateRequiredDialog newInstance() {
        UpdateRequiredDialog dialog = new UpdateRequiredDialog();
        // The dialog blocks the app until the user closes it.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_update_required)
                .setMessage(R.string.dialog_message_update_required)
                .setPositiveButton(R.string.label_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                })
                .create();
    }
}

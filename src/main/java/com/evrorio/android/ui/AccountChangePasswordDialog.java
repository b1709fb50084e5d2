/*
 * Collects two password strings and passes them, unchecked, to the host activity through
 * OnSubmitListener. The listener is bound in onAttach and cleared in onDetach. onCreateDialog
 * builds an AlertDialog around an inflated two-field layout. Only the positive button reaches the
 * listener; cancel, back or an outside touch just close the dialog.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.util.LogUtils;

/**
 * Asks for the old and the new password and hands both to the host, which checks the old one and
 * saves the new one. The host activity must implement OnSubmitListener.
 */
public class AccountChangePasswordDialog extends BaseDialogFragment {
    public static final String TAG = LogUtils.makeLogTag(AccountChangePasswordDialog.class);

    /**
     * The host activity, cast in onAttach; null once the fragment is detached.
     */
    private OnSubmitListener mListener;

    public AccountChangePasswordDialog() {

    }

    /**
     * No arguments are set; everything the dialog shows comes from the layout resource.
     */
    public static AccountChangePasswordDialog newInstance() {
        return new AccountChangePasswordDialog();
    }

    public interface OnSubmitListener {
        public void onChangePasswordSubmit(String oldPassword, String newPassword);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With attachToRoot false, the container only supplies layout parameters; the returned
        // root is what setView receives.
        LinearLayout layout = (LinearLayout)getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_account_change_password, mContainer, false);

        // These are final so the button listener can read them. Their text is taken at click time,
        // so whatever was typed last is sent, empty strings included.
        final EditText oldPassword = (EditText)layout.findViewById(R.id.change_password_old_input);
        final EditText newPassword = (EditText)layout.findViewById(R.id.change_password_new_input);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_change_password)
                .setView(layout)
                .setPositiveButton(R.string.label_change_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The dialog is dismissed before the listener runs, so the host's work
                        // starts with this dialog already closing.
                        mListener.onChangePasswordSubmit(oldPassword.getText().toString(),
                                newPassword.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(true)
                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks the interface fails here, at attach time, rather than at the first
            // click; the rethrown exception names the activity.
            mListener = (OnSubmitListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AccountChangePasswordDialog.OnSubmitListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}

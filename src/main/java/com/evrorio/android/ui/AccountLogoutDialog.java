/*
 * Confirms logging out with a two-button AlertDialog. Only the positive button acts: it logs out
 * the current User and then replaces the whole task with a new MainActivity. Unlike the other
 * confirmation dialogs here, it binds no host interface, so it does not depend on which activity
 * shows it.
 */
package com.evrorio.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;

/**
 * Asks the user to confirm logging out. Confirming logs the user out and starts MainActivity in a
 * new task, which shows the login form.
 */
public class AccountLogoutDialog extends BaseDialogFragment {
    public static final String TAG = LogUtils.makeLogTag(AccountLogoutDialog.class);

    public AccountLogoutDialog() {

    }

    public static AccountLogoutDialog newInstance() {
        return new AccountLogoutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_logout)
                .setMessage(R.string.dialog_message_logout)
                .setPositiveButton(R.string.label_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LogUtils.LOGD(TAG, "Logging out");
                        // Logout is requested before the new task starts, so MainActivity is
                        // created afterwards.
                        User.getCurrent().logout();

                        // Clearing the task closes every screen of the logged-in user.
                        Intent main = new Intent(getActivity(), MainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with
                        // FLAG_ACTIVITY_NEW_TASK, which is why both are set.
                        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(main);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel only closes the dialog; the user stays logged in.
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(true)
                .create();
    }
}

/*
 * Confirms leaving a fireteam, switching its title, message and button label to disband wording in
 * one case. newInstance stores the match-made flag and the user's member level in the arguments
 * Bundle. onCreateDialog reads them back to choose the wording. The positive button calls the
 * host's onLeaveFireteam, bound in onAttach. The host is not told which wording was shown and
 * applies the rule itself.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.util.LogUtils;

/**
 * Asks the user to confirm leaving the fireteam, or disbanding it when the user leads a fireteam
 * that was not match-made. The host activity must implement OnInteractionListener.
 */
public class FireteamLeaveDialog extends BaseDialogFragment {
    public static final String TAG = LogUtils.makeLogTag(FireteamLeaveDialog.class);

    /**
     * Argument keys shared by newInstance and onCreateDialog.
     */
    protected static final String ARG_MATCHMADE = "MATCHMADE";
    protected static final String ARG_USER_STATE = "USER_STATE";

    private OnInteractionListener mListener;

    public FireteamLeaveDialog() {

    }

    /**
     * @param userFireteamState the user's level from Fireteam.getMemberLevel
     */
    public static FireteamLeaveDialog newInstance(boolean matchmade, int userFireteamState) {
        // The values go through setArguments rather than fields, so a fragment the system
        // recreates, after a rotation for example, still has them.
        FireteamLeaveDialog dialog = new FireteamLeaveDialog();

        Bundle args = new Bundle();
        args.putBoolean(ARG_MATCHMADE, matchmade);
        args.putInt(ARG_USER_STATE, userFireteamState);

        dialog.setArguments(args);
        return dialog;
    }

    public interface OnInteractionListener {
        public void onLeaveFireteam();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean matchmade = getArguments().getBoolean(ARG_MATCHMADE);
        int userFireteamState = getArguments().getInt(ARG_USER_STATE);

        // The same rule as FireteamViewActivity.onLeaveFireteam: only the leader of a fireteam
        // that was not match-made disbands it.
        boolean disband = userFireteamState == Fireteam.UserLevel.LEADER && !matchmade;

        // For example, matchmade false with LEADER gives the disband strings. Matchmade true with
        // LEADER, or any other level with either flag, gives the leave strings.
        return new AlertDialog.Builder(getActivity())
                .setTitle(disband ? R.string.dialog_title_disband_fireteam : R.string.dialog_title_leave_fireteam)
                .setMessage(disband ? R.string.dialog_message_confirm_disband_fireteam : R.string.dialog_message_confirm_leave_fireteam)
                .setPositiveButton(disband ? R.string.label_disband : R.string.label_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Called for both wordings; the host decides between leaving and
                        // disbanding.
                        mListener.onLeaveFireteam();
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
            // Fails at attach time, naming the activity, when the host lacks the interface.
            mListener = (OnInteractionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FireteamLeaveDialog.OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}

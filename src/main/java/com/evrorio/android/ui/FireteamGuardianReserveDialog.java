/*
 * Shows a dialog for reserving a fireteam slot by choosing a class and a power level, and hands
 * the choice to the host activity. Both spinners are filled when the dialog is built. The positive
 * button dismisses the dialog, then calls onReserve with the selected class string and level.
 * onAttach requires the host to implement OnInteractionListener and onDetach clears it.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.Klass;
import com.evrorio.android.util.LogUtils;
import com.evrorio.android.util.NumberRange;

public class FireteamGuardianReserveDialog extends BaseDialogFragment {
    public static final String TAG = LogUtils.makeLogTag(FireteamGuardianReserveDialog.class);

    private OnInteractionListener mListener;

    public FireteamGuardianReserveDialog() {

    }

    public static FireteamGuardianReserveDialog newInstance() {
        return new FireteamGuardianReserveDialog();
    }


    public interface OnInteractionListener {
        public void onReserve(String klass, int powerLevel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout)getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_fireteam_reserve_guardian, null);

        final Spinner klassSpinner = (Spinner)layout.findViewById(R.id.klass);
        klassSpinner.setAdapter(KlassAdapter.getInstance(getActivity(), Klass.ICON_LARGE));

        final Spinner levelSpinner = (Spinner)layout.findViewById(R.id.power_level);
        // The level choices come from the range between Guardian.MAX_LEVEL and Guardian.MIN_LEVEL
        // and are shown with the item_guardian_level layout.
        ArrayAdapter<Integer> levelAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_guardian_level, NumberRange.createIntegerList(Guardian.MAX_LEVEL, Guardian.MIN_LEVEL));
        levelSpinner.setAdapter(levelAdapter);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_reserve_guardian)
                .setView(layout)
                .setPositiveButton(R.string.label_add_guardian, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The casts require the class adapter to hold Strings and the level
                        // adapter to hold Integers. The listener field is read at click time, so
                        // the dialog must still be attached when the button is pressed.
                        mListener.onReserve((String) klassSpinner.getSelectedItem(),
                                (Integer) levelSpinner.getSelectedItem());
                    }
                })
                .setCancelable(true)
                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time rather than
            // on the button press.
            mListener = (OnInteractionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FireteamGuardianReserveDialog.OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}

/*
 * Shows a dialog in which the current user picks a guardian and a group size and, when joining an
 * activity, a mode or difficulty and a checkpoint, then reports the choice to the host activity.
 * One of two factory methods stores a request code plus either a fireteam id or an activity id as
 * arguments, and onCreate reads the code back. onCreateDialog inflates the views, starts a
 * background load and returns the dialog at once; when the load succeeds, setupHeader and then
 * setupPreferences fill the header and the spinners. The join button reads the spinner selections
 * and passes them to the listener that onAttach takes from the host, and choosing a Crucible mode
 * rebuilds the looking-for spinner from that mode's size.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;
import com.evrorio.android.util.NumberRange;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;

import java.util.HashMap;

/**
 * Dialog for joining Fireteam and/or Fireteam Activity.
 */
public class FireteamActivityJoinDialog extends BaseDialogFragment implements AdapterView.OnItemSelectedListener {
    public static final String TAG = LogUtils.makeLogTag(FireteamActivityJoinDialog.class);
    /**
     * The request code decides which id is loaded and which inputs are shown; any code other than
     * REQUEST_JOIN_FIRETEAM takes the activity path because that branch is the switch default.
     */
    public static final int REQUEST_JOIN_FIRETEAM = 2138;
    public static final int REQUEST_JOIN_ACTIVITY = 9148;
    /**
     * Gates only whether the checkpoint container is made visible for raids; the checkpoint
     * adapter is set either way.
     */
    private static final boolean CHECKPOINTS_ENABLED = true;
    protected static final String ARG_REQUEST_CODE = "REQUEST_CODE";
    protected static final String ARG_FIRETEAM_ID = "FIRETEAM_ID";
    protected static final String ARG_ACTIVITY_ID = "ACTIVITY_ID";
    private int mRequestCode;
    /**
     * Set only on the fireteam path and stays null on the activity path, so the join handler reads
     * it only when the request code is REQUEST_JOIN_FIRETEAM.
     */
    private Fireteam mFireteam;
    /**
     * Null until the background load succeeds; the join handler checks it so that a click before
     * loading reports nothing.
     */
    private FireteamActivity mActivity;
    private RelativeLayout mLayout;
    private ImageView mBanner, mIcon;
    private TextView mActivityName, mActivitySubtext;
    private Spinner mLeaderSpinner;
    private Spinner mLookingForSpinner;
    private Spinner mCheckpointSpinner;
    private Spinner mModeSpinner;
    private TextView mModeLabel;
    private RelativeLayout mModeContainer, mCheckpointContainer;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached to a host.
     */
    private OnInteractionListener mListener;

    public static FireteamActivityJoinDialog newInstance(FireteamActivity fireteamActivity) {
        FireteamActivityJoinDialog dialog = new FireteamActivityJoinDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, REQUEST_JOIN_ACTIVITY);
        // Only the id is stored, so the activity is fetched again in onCreateDialog rather than
        // kept from this object.
        args.putString(ARG_ACTIVITY_ID, fireteamActivity.getId());
        dialog.setArguments(args);

        return dialog;
    }

    public static FireteamActivityJoinDialog newInstance(Fireteam fireteam) {
        FireteamActivityJoinDialog dialog = new FireteamActivityJoinDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, REQUEST_JOIN_FIRETEAM);
        // Fireteams are keyed by their object id, unlike activities, which use getId.
        args.putString(ARG_FIRETEAM_ID, fireteam.getObjectId());
        dialog.setArguments(args);

        return dialog;
    }

    public FireteamActivityJoinDialog() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance; the value drives both the load in
        // onCreateDialog and the branch in the join handler.
        mRequestCode = getArguments().getInt(ARG_REQUEST_CODE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        mLayout = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_fireteam_activity_join, mContainer, false);

        mBanner = (ImageView) mLayout.findViewById(R.id.header_banner);
        mIcon = (ImageView) mLayout.findViewById(R.id.header_icon);
        mActivityName = (TextView) mLayout.findViewById(R.id.header_name);
        mActivitySubtext = (TextView) mLayout.findViewById(R.id.header_subtext);
        mLeaderSpinner = (Spinner) mLayout.findViewById(R.id.fireteam_leader_guardian);
        mLookingForSpinner = (Spinner) mLayout.findViewById(R.id.looking_for_input);
        mModeLabel = (TextView) mLayout.findViewById(R.id.mode_label);
        mModeSpinner = (Spinner) mLayout.findViewById(R.id.mode_input);
        mModeContainer = (RelativeLayout) mLayout.findViewById(R.id.mode_container);
        mCheckpointSpinner = (Spinner) mLayout.findViewById(R.id.checkpoint_input);
        mCheckpointContainer = (RelativeLayout) mLayout.findViewById(R.id.checkpoint_container);

        // The dialog is built and returned before either load finishes, so its header and spinners
        // stay empty until a callback runs.
        switch (mRequestCode) {
            case REQUEST_JOIN_FIRETEAM:
                String fireteamId = getArguments().getString(ARG_FIRETEAM_ID);
                Fireteam.getInBackground(fireteamId, new GetCallback<Fireteam>() {
                    @Override
                    public void done(Fireteam fireteam, ParseException e) {
                        if (e == null) {
                            // As on the activity path, a result that arrives after the host
                            // activity is gone is dropped.
                            if (!isActivityDestroyed()) {
                                mFireteam = fireteam;
                                // The fireteam path takes its activity from the fireteam itself,
                                // so the header, size range and crucible check all come from that
                                // activity.
                                mActivity = fireteam.getActivity();
                                setupHeader();
                                setupPreferences();
                            }
                        } else {
                            // On failure the error is only logged; mActivity stays null, so
                            // pressing join just dismisses the dialog.
                            LogUtils.LOGE(TAG, "Unable to Load Fireteam: " + fireteamId, e);
                        }
                    }
                });
                break;
            default:
                String activityId = getArguments().getString(ARG_ACTIVITY_ID);
                FireteamActivity.getInBackground(activityId, new GetCallback<FireteamActivity>() {
                    @Override
                    public void done(FireteamActivity fireteamActivity, ParseException e) {
                        if (e == null) {
                            if (!isActivityDestroyed()) {
                                mActivity = fireteamActivity;
                                setupHeader();
                                setupPreferences();
                            }
                        } else {
                            LogUtils.LOGE(TAG, "Unable to Load FireteamActivity: " + activityId, e);
                        }
                    }
                });
                break;
        }
        return new AlertDialog.Builder(getActivity())
                .setView(mLayout)
                .setPositiveButton(R.string.label_join_fireteam, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Defaults to the loaded activity and is replaced only for Crucible, where
                        // each game mode is its own activity.
                        FireteamActivity selectedActivity = mActivity;
                        Integer lookingFor;
                        // With no listener, or before the activity (and fireteam) has loaded,
                        // nothing is reported, but the dialog is still dismissed.
                        if (mListener != null && mActivity != null) {
                            // The leader spinner's adapter is expected to hold Guardian items; the
                            // cast fails otherwise.
                            Guardian guardian = (Guardian) mLeaderSpinner.getSelectedItem();
                            String difficulty = null;
                            String checkpoint;

                            // On the fireteam path the mode and checkpoint containers are hidden,
                            // so checkpoint and difficulty come from the existing fireteam instead
                            // of the spinners.
                            if (mRequestCode == REQUEST_JOIN_FIRETEAM) {
                                checkpoint = mFireteam.getCheckpoint();
                                lookingFor = (Integer) mLookingForSpinner.getSelectedItem();

                                // Crucible fireteams report a null difficulty.
                                if (!mActivity.getType().equals("crucible")) {
                                    difficulty = mFireteam.getDifficulty();
                                }
                            } else {
                                // Only raids get a checkpoint adapter; for other types the spinner
                                // has no adapter, and AdapterView.getSelectedItem then yields
                                // null.
                                checkpoint = (String) mCheckpointSpinner.getSelectedItem();
                                lookingFor = (Integer) mLookingForSpinner.getSelectedItem();

                                if (mActivity.getType().equals("crucible")) {
                                    // If Crucible, use specific Activity per Mode
                                    selectedActivity = (FireteamActivity) mModeSpinner.getSelectedItem();
                                } else if (mModeSpinner.getSelectedItem() instanceof HashMap) {
                                    difficulty = (String) ((HashMap)mModeSpinner.getSelectedItem()).get("level");
                                }
                            }

                            // lookingFor, difficulty and checkpoint may each be null, for example
                            // when a spinner has no items, so the listener must accept nulls.
                            mListener.onActivityJoinSubmit(selectedActivity, guardian, lookingFor, difficulty, checkpoint);
                        }

                        dialogInterface.dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The mode spinner is the only one given this listener, and it also fires for difficulty
        // choices; the Crucible test skips those. mActivity is non-null here because the listener
        // is registered only after loading.
        if (mActivity.getType().equals("crucible") && parent.getId() == R.id.mode_input) {
            // If a Crucible mode is selected, populate the looking-for spinner based on its size
            FireteamActivity selected = (FireteamActivity) mModeSpinner.getItemAtPosition(position);
            // The range is built from the chosen mode's size minus one and 1; for a mode of size 6
            // the call is createIntegerList(5, 1).
            ArrayAdapter<Integer> numberAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_generic_right, NumberRange.createIntegerList(selected.getSize() - 1, 1));
            // Setting a new adapter replaces the range computed from the parent activity in
            // setupPreferences.
            mLookingForSpinner.setAdapter(numberAdapter);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnInteractionListener; otherwise attaching fails
            // with a ClassCastException that names the host.
            mListener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FireteamActivityJoinDialog.OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference lets a late join click skip reporting instead of calling a host
        // that is gone.
        mListener = null;
    }

    /**
     * Setup the header view.
     */
    private void setupHeader() {
        // Set background image and activity icon/name.
        ImageLoader.getInstance().displayImage(mActivity.getMetaImageUrl(), mBanner);
        mIcon.setImageResource(mActivity.getIconResId(getActivity(), FireteamActivity.ICON_LARGE));
        mActivityName.setText(mActivity.getName());

        // Only these two types show the meta name as a subtext line; every other type hides it
        // with GONE, so it takes no space.
        if (mActivity.getType().equals("trials_of_osiris")
                || mActivity.getType().equals("nightfall_strike")) {
            mActivitySubtext.setText(mActivity.getMetaName());
            mActivitySubtext.setVisibility(View.VISIBLE);
        } else {
            mActivitySubtext.setVisibility(View.GONE);
        }
    }

    /**
     * Setup preference inputs and their toggle behavior based on the selected activity.
     */
    private void setupPreferences() {
        // LEADER SPINNER
        GuardianListEmblemAdapter emblemAdapter = GuardianListEmblemAdapter
                .getInstance(getActivity(), User.getCurrent().getGuardians());
        // The leader choices are the guardians of the current user.
        mLeaderSpinner.setAdapter(emblemAdapter);

        // LOOKING FOR SPINNER
        ArrayAdapter<Integer> numberAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_generic_right, NumberRange.createIntegerList(mActivity.getSize() - 1, 1));
        mLookingForSpinner.setAdapter(numberAdapter);

        // Joining an existing fireteam hides both inputs because their values are read from the
        // fireteam when join is pressed.
        if (mRequestCode == REQUEST_JOIN_FIRETEAM) {
            mModeContainer.setVisibility(View.GONE);
            mCheckpointContainer.setVisibility(View.GONE);
        } else {
            // Both containers are shown first and then narrowed below by activity type.
            mModeContainer.setVisibility(View.VISIBLE);
            mCheckpointContainer.setVisibility(View.VISIBLE);

            // DIFFICULTY SPINNER
            if (mActivity.getType().equals("prison_of_elders")
                    || mActivity.getType().equals("raid")
                    || mActivity.getType().equals("weekly_heroic_strike")
                    || mActivity.getType().equals("daily_heroic_story")
                    || mActivity.getType().equals("strike_playlist")) {
                // The adapter's items are read back as maps with a "level" key in the join
                // handler.
                DifficultyAdapter difficultyAdapter = new DifficultyAdapter(getActivity(), R.layout.item_generic_right, mActivity.getDifficulties());
                mModeSpinner.setAdapter(difficultyAdapter);
                mModeSpinner.setOnItemSelectedListener(this);
                mModeContainer.setVisibility(View.VISIBLE);
            } else if (mActivity.getType().equals("crucible")) {
                CrucibleActivityAdapter activityAdapter = CrucibleActivityAdapter.getInstance(getActivity(), FireteamActivity.getCrucibleModes(), true);
                mModeSpinner.setAdapter(activityAdapter);
                mModeSpinner.setOnItemSelectedListener(this);
                mModeContainer.setVisibility(View.VISIBLE);
                // Only Crucible relabels the mode row; difficulty types keep the label from the
                // layout.
                mModeLabel.setText(R.string.label_game_mode);
            } else {
                mModeContainer.setVisibility(View.GONE);
            }

            // CHECKPOINT SPINNER
            if (mActivity.getType().equals("raid")) {
                ArrayAdapter<String> checkpointAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_generic_right, mActivity.getCheckpoints());
                mCheckpointSpinner.setAdapter(checkpointAdapter);
                if (CHECKPOINTS_ENABLED) {
                    mCheckpointContainer.setVisibility(View.VISIBLE);
                }
            } else {
                mCheckpointContainer.setVisibility(View.GONE);
            }
        }
    }

    public interface OnInteractionListener {
        /**
         * difficultyLevel is null for Crucible and for types without difficulties, and checkpoint
         * is null when no checkpoint adapter was set.
         */
        void onActivityJoinSubmit(FireteamActivity fireteamActivity, Guardian guardian, Integer lookingFor, String difficultyLevel, String checkpoint);
    }
}

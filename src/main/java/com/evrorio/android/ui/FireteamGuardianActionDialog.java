/*
 * Shows a dialog of actions on one fireteam guardian and passes the chosen action, with the
 * guardian's list position, to the host activity. newInstance copies the guardian and fireteam
 * details into fragment arguments, and onCreate reads them back into fields. onCreateDialog then
 * builds the header and shows only the buttons that the guardian and the current user's fireteam
 * role allow. onAttach requires the host to implement OnInteractionListener and onDetach drops it,
 * so clicks reach the host only while the dialog is attached.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.Klass;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FireteamGuardianActionDialog extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = LogUtils.makeLogTag(FireteamGuardianActionDialog.class);

    protected static final String ARG_GUARDIAN_ID = "GUARDIAN_ID";
    protected static final String ARG_GAMERTAG = "GAMERTAG";
    protected static final String ARG_KLASS = "KLASS";
    protected static final String ARG_USER_STATE = "USER_STATE";
    protected static final String ARG_FIRETEAM_STATE = "FIRETEAM_STATE";
    protected static final String ARG_POSITION = "POSITION";
    protected static final String ARG_EMBLEM_URL = "EMBLEM_URL";
    protected static final String ARG_BANNER_URL = "BANNER_URL";
    protected static final String ARG_RESERVED = "RESERVED";

    private int mUserFireteamState;
    private String mGuardianId;
    private String mGamertag;
    private String mKlass;
    private String mEmblemUrl;
    private String mBannerUrl;
    private int mGuardianPosition;
    private boolean mReserved;
    private String mFireteamState;

    private OnInteractionListener mListener;

    /**
     * Packing plain values into arguments lets the framework recreate the dialog without the
     * Fireteam or Guardian objects. The member level is computed here from User.getCurrent(), so a
     * current user must exist when this is called.
     */
    public static FireteamGuardianActionDialog newInstance(Fireteam fireteam, Guardian g, int pos) {
        FireteamGuardianActionDialog dialog = new FireteamGuardianActionDialog();

        Bundle args = new Bundle();

        args.putString(ARG_GUARDIAN_ID, g.getId());
        args.putString(ARG_GAMERTAG, g.getGamertag());
        args.putString(ARG_KLASS, g.getKlass());
        args.putInt(ARG_USER_STATE, fireteam.getMemberLevel(User.getCurrent().getId()));
        args.putString(ARG_FIRETEAM_STATE, fireteam.getState());
        args.putInt(ARG_POSITION, pos);
        args.putString(ARG_EMBLEM_URL, g.getEmblemUrl());
        args.putString(ARG_BANNER_URL, g.getBackgroundUrl());
        args.putBoolean(ARG_RESERVED, g.isReservedGuardian());

        dialog.setArguments(args);
        return  dialog;
    }

    public FireteamGuardianActionDialog() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUserFireteamState = getArguments().getInt(ARG_USER_STATE);
            mGuardianId = getArguments().getString(ARG_GUARDIAN_ID);
            mGuardianPosition = getArguments().getInt(ARG_POSITION);
            mGamertag = getArguments().getString(ARG_GAMERTAG);
            mKlass = getArguments().getString(ARG_KLASS);
            mEmblemUrl = getArguments().getString(ARG_EMBLEM_URL);
            mBannerUrl = getArguments().getString(ARG_BANNER_URL);
            mReserved = getArguments().getBoolean(ARG_RESERVED);
            // A missing fireteam state defaults to "active", which keeps the remove button
            // available to a leader.
            mFireteamState = getArguments().getString(ARG_FIRETEAM_STATE, "active");

        } else {
            LogUtils.LOGE(TAG, "Arguments not set");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the view
        LinearLayout layout = (LinearLayout)getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_fireteam_guardian_action, null);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .create();

        final ImageView headerBackground = (ImageView)layout.findViewById(R.id.background);
        final ImageView headerEmblem = (ImageView)layout.findViewById(R.id.emblem);
        TextView headerGamertag = (TextView)layout.findViewById(R.id.gamertag);


        // If the guardian is reserved do not attempt to display the background or emblem
        if (mReserved) {
            // Reserved guardians get a plain black header and the reserved label in place of a
            // gamertag.
            headerBackground.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
            headerGamertag.setText(R.string.label_reserved);
            // Reserved guardians have no emblem image, so the large class icon is shown instead.
            headerEmblem.setImageResource(Klass.getIcon(getActivity(), mKlass, Klass.ICON_LARGE));

        } else {

            ImageLoader.getInstance().displayImage(mBannerUrl, headerBackground);
            headerGamertag.setText(mGamertag);

            // Implement the observer to modify the desired height of the image header
            ViewTreeObserver observer = headerBackground.getViewTreeObserver();
            // The header's width is only known after layout, so the emblem is sized in the first
            // layout pass and the listener removes itself so this runs once. A 790 px wide header
            // gives a height of 790 / 4.9375 = 160 and an emblem of 160 × 0.80 = 128 px square,
            // the same proportions GuardianListBannerAdapter uses for its rows.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (! mReserved) {
                        headerBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = (int) (headerBackground.getWidth() / GuardianListBannerAdapter.BANNER_ASPECT_RATIO);
                        int emblemWidthHeight = (int) (height * GuardianListBannerAdapter.EMBLEM_RATIO);
                        headerEmblem.getLayoutParams().height = emblemWidthHeight;
                        headerEmblem.getLayoutParams().width = emblemWidthHeight;
                        // The emblem image is requested only after its size is set.
                        ImageLoader.getInstance().displayImage(mEmblemUrl, headerEmblem);
                    }
                }
            });

            // Messaging is offered only for guardians that are not reserved.
            Button messageButton = (Button)layout.findViewById(R.id.message_guardian);
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setOnClickListener(this);

        }

        // Only a fireteam administrator may remove guardians from an active fireteam
        if (mUserFireteamState == Fireteam.UserLevel.LEADER && mFireteamState.equals("active")) {
            Button removeButton = (Button)layout.findViewById(R.id.remove_guardian);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(this);
        }

        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Message and remove close the dialog after notifying the listener, while view details
        // leaves it open.
        switch (view.getId()) {
            case R.id.message_guardian:
                mListener.onMessage(mGuardianPosition);
                this.getDialog().dismiss();
                break;

            case R.id.view_guardian:
                mListener.onViewDetails(mGuardianPosition);
                break;

            case R.id.remove_guardian:
                mListener.onRemove(mGuardianPosition);
                this.getDialog().dismiss();
                break;

            default:
                break;
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, rather than
            // at the first click.
            mListener = (OnInteractionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FireteamGuardianActionDialog.OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    interface OnInteractionListener {
        void onViewDetails(int position);
        void onRemove(int position);
        void onMessage(int position);
    }

}

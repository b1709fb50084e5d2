/*
 * Shows the XBL connection state, lets the user connect or disconnect through the hosting
 * activity, and toggles the auto-send setting kept by XBLConnection. onCreateView fills in the
 * auto-send box and calls checkConnection. Results come back as XBLConnection.ResponseEvent
 * objects on the event bus, and the fragment is registered on the bus only between onResume and
 * onPause. Validate and logout results refresh the status label and connect button; logout and
 * message results also show a toast.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseFragment;
import com.evrorio.android.service.XBLConnection;
import com.evrorio.android.util.BusUtils;
import com.evrorio.android.util.LogUtils;
import com.squareup.otto.Subscribe;

public class SettingsXboxLiveFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = LogUtils.makeLogTag(SettingsXboxLiveFragment.class);

    private TextView mXblStatus;
    private TextView mXblConnect;
    private CheckBox mXblAutoSend;

    private BroadcastReceiver mXblConnectReceiver;
    /**
     * Created in onCreate for the activity; it holds the connected state and the auto-send
     * setting.
     */
    private XBLConnection mXblConnection;

    private OnInteractionListener mListener;

    /**
     * Initializes a new instance of the SettingsXboxLiveFragment
     */
    public SettingsXboxLiveFragment() {
    }

    /**
     * Factory method used to create a new instance of SettingsXboxLiveFragment
     *
     * @return An instance of SettingsXboxLiveFragment
     */
    public static SettingsXboxLiveFragment newInstance() {
        return new SettingsXboxLiveFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.fragment_title_settings_xbox_live);
        setActionBarBackgroundAlpha(255);

        mXblConnection = new XBLConnection(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_xbox_live, container, false);

        mXblStatus = (TextView) v.findViewById(R.id.xbl_status);
        mXblConnect = (TextView) v.findViewById(R.id.xbl_connect);
        mXblAutoSend = (CheckBox) v.findViewById(R.id.xbl_auto_send);

        // The stored value is set before the listener is attached, so filling the box in does not
        // write the value back.
        mXblAutoSend.setChecked(mXblConnection.getAutoSend());
        mXblConnect.setOnClickListener(this);
        mXblAutoSend.setOnCheckedChangeListener(this);

        // Starts a connection check; its outcome comes back later as a ResponseEvent handled in
        // XblMessageTaskResponseHandler.
        mXblConnection.checkConnection();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Otto does not queue events for unregistered subscribers, so events posted while the
        // fragment is paused never reach it.
        BusUtils.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusUtils.getInstance().unregister(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implemement SettingsXboxLiveFragment.OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.xbl_connect:
                // The button's action follows isConnected at click time, in line with the label
                // that updateConnectedStatus last set.
                if (mXblConnection.isConnected()) {
                    mListener.onXblDisconnect();
                } else {
                    mListener.onXblConnect();

                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.xbl_auto_send:
                // Each change is written straight to XBLConnection, with no separate save step.
                mXblConnection.setAutoSend(isChecked);
                break;
        }
    }

    @Subscribe
    public void XblMessageTaskResponseHandler(XBLConnection.ResponseEvent event) {
        LogUtils.LOGD(TAG, "[XBL] XBLConnection.ResponseEvent received");
        String action = event.action;
        Boolean result = event.result;
        boolean makeToast = false;
        int textRes = 0;

        // Events can arrive after the activity is gone; in that case nothing is touched.
        if (!isActivityDestroyed()) {
            // A switch on a String matches with equals, so action names must match exactly. Any
            // other action leaves makeToast false and the status unchanged.
            switch (action) {
                case "action_validate":
                    LogUtils.LOGD(TAG, "[XBL] Action: Validate");
                    updateConnectedStatus();
                    break;
                case "action_logout":
                    makeToast = true;
                    LogUtils.LOGD(TAG, "[XBL] Action: Logout");
                    // A failed logout leaves the status display as it was and shows the
                    // connect-failed message instead.
                    if (result) {
                        updateConnectedStatus();
                        textRes = R.string.dialog_message_xbl_disconnect_success;
                    } else {
                        textRes = R.string.error_xbl_connect_failed;
                    }
                    break;
                case "action_message":
                    makeToast = true;
                    LogUtils.LOGD(TAG, "[XBL] Action: Message");
                    if (result) {
                        textRes = R.string.dialog_message_xbl_test_message_success;
                    } else {
                        textRes = R.string.error_xbl_test_message_failed;
                    }
                    break;
            }

            if (makeToast) {
                // makeToast is only set in cases that assign textRes on both branches, so textRes
                // is never 0 here.
                Toast.makeText(getActivity(), textRes, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Updates the status label and connect button to reflect the Xbox Live connection state
     */
    public void updateConnectedStatus() {
        // mXblStatus is null until onCreateView runs, so an earlier call does nothing.
        if (!isActivityDestroyed() && mXblStatus != null) {
            LogUtils.LOGD(TAG, "[XBL] Updating Connection Status");

            int statusColor;
            int statusText;
            int connectBackground;
            int connectText;

            // Connected shows a positive-coloured status and a negative-styled Disconnect button;
            // otherwise the colours and label are reversed.
            if (mXblConnection.isConnected()) {
                statusColor = R.color.theme_positive;
                statusText = R.string.label_connected;
                connectBackground = R.drawable.button_negative;
                connectText = R.string.label_disconnect;
            } else {
                statusColor = R.color.theme_negative;
                statusText = R.string.label_disconnected;
                connectBackground = R.drawable.button_positive;
                connectText = R.string.label_connect;
            }

            mXblStatus.setText(statusText);
            mXblStatus.setTextColor(getActivity().getResources().getColor(statusColor));
            // The connect button is made visible here, each time a state is shown.
            mXblConnect.setVisibility(View.VISIBLE);
            mXblConnect.setText(connectText);
            mXblConnect.setBackgroundResource(connectBackground);
        }
    }

    /**
     * The interface that all calling activities must implement to receive interaction calls from this fragment.
     */
    public interface OnInteractionListener {
        public void onXblConnect();

        public void onXblDisconnect();
    }
}

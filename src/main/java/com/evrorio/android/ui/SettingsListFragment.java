package com.evrorio.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseFragment;
import com.evrorio.android.model.Console;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;

/**
 * SettingsListFragment creates the fragment for the main Settings screen.
 */
public class SettingsListFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = LogUtils.makeLogTag(SettingsListFragment.class);
    private OnInteractionListener mListener;

    /**
     * Initializes a new instance of the SettingsListFragment
     */
    public SettingsListFragment() {
    }

    /**
     * Factory method used to create a new instance of SettingsListFragment
     *
     * @return An instance of SettingsListFragment
     */
    public static SettingsListFragment newInstance() {
        return new SettingsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.fragment_title_settings_list);
        setActionBarBackgroundAlpha(255);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_list, container, false);

        TextView account = (TextView) v.findViewById(R.id.settings_account);
        TextView guardians = (TextView) v.findViewById(R.id.settings_guardians);
        TextView about = (TextView) v.findViewById(R.id.settings_about);
        TextView logout = (TextView) v.findViewById(R.id.settings_logout);
        TextView xboxlive = (TextView) v.findViewById(R.id.settings_xbox_live);

        account.setOnClickListener(this);
        guardians.setOnClickListener(this);
        about.setOnClickListener(this);
        logout.setOnClickListener(this);
        xboxlive.setOnClickListener(this);

        //Hide if they are not on XBL
        if (!User.getCurrent().getConsole().network.equals(Console.XBOX_LIVE)) {
            xboxlive.setVisibility(View.GONE);
        } else {
            xboxlive.setVisibility(View.VISIBLE);
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        // Each row forwards to exactly one listener callback, and the Xbox Live row maps to
        // onAdvancedClicked. Clicks from any other id are ignored.
        switch (view.getId()) {
            case R.id.settings_account:
                mListener.onAccountClicked();
                break;
            case R.id.settings_guardians:
                mListener.onGuardiansClicked();
                break;
            case R.id.settings_xbox_live:
                mListener.onAdvancedClicked();
                break;
            case R.id.settings_logout:
                mListener.onLogoutClicked();
                break;
            case R.id.settings_about:
                mListener.onAboutClicked();
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that does not implement OnInteractionListener fails
        // immediately. mListener is assigned only here, which is why onClick calls it directly.
        if (activity instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implemement SettingsListFragment.OnInteractionListener");
        }
    }

    /**
     * The interface that all calling activities must implement to receive interaction calls from this fragment.
     */
    public interface OnInteractionListener {
        /**
         * The callback method that is called when the Account option is clicked/selected
         */
        public void onAccountClicked();

        /**
         * The callback method that is called when the Guardians option is clicked/selected
         */
        public void onGuardiansClicked();

        /**
         * The callback method that is called when the Xbox Live option is clicked/selected. That
         * row is visible only for Xbox Live users.
         */
        public void onAdvancedClicked();

        /**
         * The callback method that is called when the Logout option is clicked/selected
         */
        public void onLogoutClicked();

        /**
         * The callback method that is called when the About option is clicked/selected
         */
        public void onAboutClicked();
    }
}

package com.evrorio.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseFragment;
import com.evrorio.android.util.LogUtils;

/**
 * SettingsAboutFragment creates the fragment for the About screen.
 */
public class SettingsAboutFragment extends BaseFragment {
    public static final String TAG = LogUtils.makeLogTag(SettingsAboutFragment.class);

    /**
     * Initializes a new instance of the SettingsAboutFragment
     */
    public SettingsAboutFragment() {
    }

    /**
     * Factory method used to create a new instance of SettingsAboutFragment
     *
     * @return An instance of SettingsAboutFragment
     */
    public static SettingsAboutFragment newInstance() {
        return new SettingsAboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.fragment_title_settings_about);
        setActionBarBackgroundAlpha(255);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_about, container, false);
    }
}

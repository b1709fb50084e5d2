/*
 * Lets the current user edit their profile: email, gamertag, console and push notifications, with
 * password changes handed to the hosting activity. Email and gamertag are saved when their fields
 * lose focus or when saveChanges is called. The console is saved when a different spinner item is
 * picked. The notifications checkbox writes the pushEnabled flag on the ParseInstallation. User
 * saves run in the background, and a successful gamertag or console save starts
 * BungieUpdateMembershipTask. The hosting activity must implement OnInteractionListener, which
 * onAttach checks.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseFragment;
import com.evrorio.android.model.Console;
import com.evrorio.android.model.User;
import com.evrorio.android.service.BungieUpdateMembershipTask;
import com.evrorio.android.util.LogUtils;
import com.evrorio.android.util.StringUtils;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

/**
 * SettingsProfileFragment creates the fragment for the User Profile screen.
 */
public class SettingsProfileFragment extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {
    public static final String TAG = LogUtils.makeLogTag(SettingsProfileFragment.class);
    /**
     * Set in onAttach and cleared in onDetach; click and focus handlers call through it while the
     * fragment is attached.
     */
    private OnInteractionListener mListener;
    private EditText mEmail;
    private TextView mPassword;
    private EditText mGamertag;
    private Spinner mConsole;
    private CheckBox mNotifications;
    /**
     * Fetched once in onCreate; its pushEnabled flag is read to fill the checkbox and written on
     * each checkbox click.
     */
    private ParseInstallation mInstallation;

    /**
     * Initializes a new instance of the SettingsProfileFragment
     */
    public SettingsProfileFragment() {
    }

    /**
     * Factory method used to create a new instance of SettingsProfileFragment
     *
     * @return An instance of SettingsProfileFragment
     */
    public static SettingsProfileFragment newInstance() {
        return new SettingsProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.fragment_title_settings_profile);
        setActionBarBackgroundAlpha(255);

        mInstallation = ParseInstallation.getCurrentInstallation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_profile, container, false);

        mEmail = (EditText) view.findViewById(R.id.settings_account_email_input);
        // Fields start with the stored values, so leaving one unchanged makes its update method
        // skip the save.
        mEmail.setText(User.getCurrent().getEmail());
        mEmail.setOnFocusChangeListener(this);

        mPassword = (TextView) view.findViewById(R.id.settings_account_password_input);
        // The password field calls onPasswordClicked both on a click and on gaining focus.
        mPassword.setOnFocusChangeListener(this);
        mPassword.setOnClickListener(this);

        mGamertag = (EditText) view.findViewById(R.id.settings_account_gamertag_input);
        mGamertag.setText(User.getCurrent().getGamertag());
        mGamertag.setOnFocusChangeListener(this);

        mConsole = (Spinner) view.findViewById(R.id.settings_account_console_input);
        AccountConsoleAdapter adapter = AccountConsoleAdapter.getInstance(getActivity());
        mConsole.setAdapter(adapter);
        // getPosition finds the user's console in the adapter. If the spinner reports this initial
        // selection to onItemSelected, nothing is saved because the console name matches.
        mConsole.setSelection(adapter.getPosition(User.getCurrent().getConsole()));
        mConsole.setOnItemSelectedListener(this);

        mNotifications = (CheckBox) view.findViewById(R.id.notifications_input);
        mNotifications.setOnClickListener(this);
        // ParseObject.getBoolean gives false for a key that was never stored, so the box then
        // starts unchecked.
        mNotifications.setChecked(mInstallation.getBoolean("pushEnabled"));

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settings_account_password_input:
                mListener.onPasswordClicked();
                break;
            case R.id.notifications_input:
                // By the time onClick runs, the click has already toggled the box, so the stored
                // flag matches what is shown. The background save has no callback.
                mInstallation.put("pushEnabled", mNotifications.isChecked());
                mInstallation.saveInBackground();
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus commits the email or gamertag; gaining focus only matters for the password
        // field.
        if (hasFocus == false) {
            User.getCurrent();
            switch (view.getId()) {
                case R.id.settings_account_email_input:
                    updateEmail();
                    break;
                case R.id.settings_account_gamertag_input:
                    updateGamertag(getActivity());
                    break;
            }
        } else {
            switch (view.getId()) {
                case R.id.settings_account_password_input:
                    mListener.onPasswordClicked();
                    break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        User user = User.getCurrent();
        switch (adapterView.getId()) {
            case R.id.settings_account_console_input:
                Console console = (Console) adapterView.getItemAtPosition(position);
                // Compared by name, so picking the console already stored saves nothing.
                if (!console.name.equals(user.getConsoleName())) {
                    LogUtils.LOGD(TAG, "Saving Console " + console.name);
                    user.setConsole(console);
                    user.saveInBackground();
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // The membership update starts only after a save that reports no
                                // error, so it sees the new console.
                                new BungieUpdateMembershipTask(getActivity()).execute();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is rethrown with a message that names the interface the activity must
            // implement.
            mListener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SettingsProfileFragment.OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Runs both updates whatever the focus state, so an edit still in a focused field is saved
     * too; each update skips values that haven't changed.
     */
    public void saveChanges() {
        LogUtils.LOGD(TAG, "[saveChanges] Saving changes");
        updateEmail();
        updateGamertag(getActivity());
    }

    private void updateEmail() {
        String email = mEmail.getText().toString().toLowerCase();

        if (!StringUtils.isValidEmail(email)) {
            showToast(R.string.error_email_invalid);
        } else if (!User.getCurrent().getEmail().equals(email)) {
            LogUtils.LOGD(TAG, "Saving email: " + email);
            // The old values are kept so the callback can put them back if the save fails.
            final String savedEmail = User.getCurrent().getEmail();
            final String savedUsername = User.getCurrent().getUsername();

            User.getCurrent().setEmail(email);
            // The username is set to the same email, which keeps the two in step.
            User.getCurrent().setUsername(email);
            User.getCurrent().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // A refused email is taken back, so later saves don't send it again.
                    if (e != null) {
                        User.getCurrent().setEmail(savedEmail);
                        User.getCurrent().setUsername(savedUsername);
                    }
                    // Toasts need a live activity; the rollback above runs either way.
                    if (!isActivityDestroyed()) {
                        if (e != null) {
                            switch (e.getCode()) {
                                case ParseException.INVALID_EMAIL_ADDRESS:
                                    showToast(R.string.error_email_invalid);
                                    break;
                                case ParseException.EMAIL_TAKEN:
                                    showToast(R.string.error_email_taken);
                                    break;
                                // A username clash is reported as the email being taken, because
                                // the username was set to the email.
                                case ParseException.USERNAME_TAKEN:
                                    showToast(R.string.error_email_taken);
                                    break;
                                default:
                                    showToast(R.string.error_parse_signup_failed);
                                    LogUtils.LOGE(TAG, getString(R.string.error_parse_signup_failed), e);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The context is passed in so the save callback uses the activity captured when the update
     * began, not one looked up later.
     */
    private void updateGamertag(final Context context) {
        String gamertag = mGamertag.getText().toString();

        LogUtils.LOGD(TAG, "[updateGamertag] Current gamertag: " + User.getCurrent().getGamertag());
        LogUtils.LOGD(TAG, "[updateGamertag] New gamertag: " + gamertag);

        // An empty gamertag is refused with a toast and is not saved. Input is not trimmed, so
        // whitespace alone passes this check.
        if (gamertag.length() == 0) {
            showToast(R.string.error_gamertag_required);
        } else if (!User.getCurrent().getGamertag().equals(gamertag)) {
            User.getCurrent().setGamertag(gamertag);
            User.getCurrent().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // The membership update runs only after the new gamertag has been stored
                        // without error.
                        new BungieUpdateMembershipTask(context).execute();
                    }
                }
            });
        }
    }

    /**
     * The interface that all calling activities must implement to receive interaction calls from this fragment.
     */
    public interface OnInteractionListener {
        /**
         * The callback method that is called when the Password option is clicked/selected
         */
        public void onPasswordClicked();
    }
}

/*
 * Signup form fragment that is prefilled with the email and password passed as arguments. It
 * checks the entered email, password, gamertag and console in order, then creates a Parse user in
 * the background. The hosting activity must implement both the login-success and loading
 * listeners, which onAttach checks. On success the fragment reports the login through the
 * listener; on failure it maps Parse error codes to toast messages.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseFragment;
import com.evrorio.android.base.OnLoadingListener;
import com.evrorio.android.model.Console;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import static com.evrorio.android.util.LogUtils.LOGD;
import static com.evrorio.android.util.LogUtils.LOGE;

public class AccountSignupFragment extends com.evrorio.android.base.BaseFragment implements View.OnClickListener {

    public static final String TAG = LogUtils.makeLogTag(AccountSignupFragment.class);
    /**
     * Passwords shorter than this are rejected before any network call, and the same value fills
     * the format argument of the minimum-length error message.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    /**
     * Keys for the extra fields written onto the user object alongside the username, password and
     * email.
     */
    private static final String USER_OBJECT_GAMERTAG_FIELD = "gamertag";
    private static final String USER_OBJECT_CONSOLE_FIELD = "console";
    public static final String ARG_EMAIL = "signup_email";
    public static final String ARG_PASSWORD = "signup_password";
    private EditText mEmailInput;
    private EditText mPasswordInput;
    private EditText mGamertagInput;
    private Spinner mConsoleInput;
    private Button mCreateAccountButton;
    private AccountOnLoginSuccessListener mOnLoginSuccessListener;

    public AccountSignupFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the given email and password into arguments that onCreateView reads back to prefill
     * the form; the username parameter is stored under the email key.
     */
    public static AccountSignupFragment newInstance(String username, String password) {
        AccountSignupFragment fragment = new AccountSignupFragment();

        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, username);
        args.putString(ARG_PASSWORD, password);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on the arguments set by newInstance to prefill the email and password fields.
        Bundle args = getArguments();
        String email = args.getString(ARG_EMAIL);
        String password = args.getString(ARG_PASSWORD);
        AccountConsoleAdapter consoleAdapter = AccountConsoleAdapter.getInstance(getActivity(), getString(R.string.spinner_hint_console));

        View v = inflater.inflate(R.layout.fragment_account_signup_form, container, false);
        mEmailInput = (EditText) v.findViewById(R.id.signup_email_input);
        mPasswordInput = (EditText) v.findViewById(R.id.signup_password_input);
        mGamertagInput = (EditText) v.findViewById(R.id.signup_gamertag_input);
        mConsoleInput = (Spinner) v.findViewById(R.id.signup_console_input);
        mCreateAccountButton = (Button) v.findViewById(R.id.signup_join_button);


        mEmailInput.setText(email);
        mPasswordInput.setText(password);
        mConsoleInput.setAdapter(consoleAdapter);
        // Starting on the hint entry leaves the console unset until the user picks one, and
        // onClick treats that String selection as no console.
        mConsoleInput.setSelection(consoleAdapter.getHintPosition());

        // Set Listeners
        mCreateAccountButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both checks throw, so attaching to an activity that lacks either interface fails at
        // attach time instead of later on a click.
        if (activity instanceof AccountOnLoginSuccessListener) {
            mOnLoginSuccessListener = (AccountOnLoginSuccessListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implemement AccountOnLoginSuccessListener");
        }


        if (activity instanceof OnLoadingListener) {
            mOnLoadingListener = (OnLoadingListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implemement OnLoadingListener");
        }
    }

    @Override
    public void onClick(View v) {
            // The email is lowercased and used as both username and email, so sign-ups that differ
            // only in letter case map to the same account name.
            String email = mEmailInput.getText().toString().toLowerCase();
            String password = mPasswordInput.getText().toString();
            String gamertag = mGamertagInput.getText().toString();
            // The hint entry is a String and yields an empty console name, which triggers the
            // console-required error below; any other selection is read as a Console.
            String console = (mConsoleInput.getSelectedItem() instanceof String) ? "" : ((Console)mConsoleInput.getSelectedItem()).name;

            // Checks run in order and only the first failure is shown. For example, a 3-character
            // password passes the empty check, fails the length check and shows the minimum-length
            // message formatted with 6.
            if (email.length() == 0) {
                showToast(R.string.error_email_required);
            } else if (password.length() == 0) {
                showToast(R.string.error_password_required);
            } else if (password.length() < MIN_PASSWORD_LENGTH) {
                    showToast(String.format(getString(R.string.error_minimum_password_length), MIN_PASSWORD_LENGTH));
            } else if (gamertag.length() == 0) {
                showToast(R.string.error_gamertag_required);
            } else if (console.length() == 0) {
                showToast(R.string.error_console_required);
            } else {
                User user = new User();
                user.setUsername(email);
                user.setPassword(password);
                user.setEmail(email);
                user.put(USER_OBJECT_GAMERTAG_FIELD, gamertag);
                user.put(USER_OBJECT_CONSOLE_FIELD, console);

                // Loading starts before the background call, and the callback finishes it in both
                // the success and the error branch.
                loadingStart(R.string.dialog_message_signup);
                user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    // The callback can arrive after the activity is gone, and then all UI work,
                    // including finishing the loading indicator, is skipped.
                    if (! isActivityDestroyed()) {
                        if (e == null) {
                            //Update installation with user info
                            User.getCurrent().updateInstallation(true);
                            // The push subscription runs on its own and its result is only logged,
                            // so its outcome does not affect the signup success path below.
                            ParsePush.subscribeInBackground("", new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        LOGD(TAG, "Successfully subscribed to channel: Broadcast");
                                    } else {
                                        LOGD(TAG, "Failed to subscribe to channel: Broadcast", e);
                                    }
                                }
                            });

                            loadingFinish();
                            signupSuccess();
                        } else {
                            loadingFinish();

                            //Error occured while signing up
                            switch (e.getCode()) {
                                // Handle a specific error
                                case ParseException.INVALID_EMAIL_ADDRESS:
                                    showToast(R.string.error_email_invalid);
                                    break;

                                // Because the username is the email, a taken username is reported
                                // with the same email-taken message.
                                case ParseException.USERNAME_TAKEN:
                                    showToast(R.string.error_email_taken);
                                    break;

                                case ParseException.EMAIL_TAKEN:
                                    showToast(R.string.error_email_taken);
                                    break;

                                // Any other code shows a generic message and logs the exception.
                                default:
                                    showToast(R.string.error_unknown_signup_failure);
                                    LOGE(TAG, getString(R.string.error_parse_signup_failed), e);

                            }
                        }
                    }
                }
                });
            }
    }

    /**
     * Tells the host activity that the login succeeded, passing true; the host decides what
     * happens next.
     */
    private void signupSuccess() {
        mOnLoginSuccessListener.onLoginSuccess(true);
    }
}

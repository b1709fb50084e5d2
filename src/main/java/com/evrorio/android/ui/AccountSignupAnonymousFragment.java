/*
 * Turns the current user into a registered account. It checks an email and password, writes them
 * onto User.getCurrent, and calls signUpInBackground while the activity shows loading. A success
 * is reported to the activity as a login with no welcome flag, and failures are mapped from Parse
 * error codes to toasts. onAttach must run before any click, since it binds both listener fields
 * the callback uses.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseFragment;
import com.evrorio.android.base.OnLoadingListener;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;
import com.parse.ParseException;
import com.parse.SignUpCallback;

/**
 * Signup fragment to create user accounts.
 * 
 */
public class AccountSignupAnonymousFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Passwords shorter than this are rejected before any network call.
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;

	public static final String TAG = LogUtils.makeLogTag(AccountSignupAnonymousFragment.class);

	private EditText mEmailInput;
	private EditText mPasswordInput;
	private Button mCreateAccountButton;

	private AccountOnLoginSuccessListener mOnLoginSuccessListener;

	private String mEmail;
	private String mPassword;

	public static AccountSignupAnonymousFragment newInstance() {
		return new AccountSignupAnonymousFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_signup_anonymous_form, container, false);
		mEmailInput = (EditText) v.findViewById(R.id.signup_email_input);
		mPasswordInput = (EditText) v.findViewById(R.id.signup_password_input);
		mCreateAccountButton = (Button) v.findViewById(R.id.signup_join_button);
		mCreateAccountButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onAttach(Activity ac) {
		super.onAttach(ac);

		if (ac instanceof AccountOnLoginSuccessListener) {
			mOnLoginSuccessListener = (AccountOnLoginSuccessListener) ac;

		} else {
			throw new IllegalArgumentException("Activity must implemement AccountOnLoginSuccessListener");
		}

		if (ac instanceof OnLoadingListener) {
			mOnLoadingListener = (OnLoadingListener) ac;
		} else {
			throw new IllegalArgumentException("Activity must implemement OnLoadingListener");
		}
	}

	@Override
	public void onClick(View v) {
		// Signup button clicked in sign up state.
		// Lowercased as the login form does, since the email is also the username.
		final String email = mEmailInput.getText().toString().toLowerCase();
		final String password = mPasswordInput.getText().toString();

		// The checks run in order and only the first failing one is shown. For example, the
		// five-character password abc12 passes the empty check, then gets the minimum-length
		// message with 6 filled in.
		if (email.length() == 0) {
			showToast(R.string.error_email_required);

		} else if (password.length() == 0) {
			showToast(R.string.error_password_required);

		} else if (password.length() < MIN_PASSWORD_LENGTH) {
			showToast(String.format(getString(R.string.error_minimum_password_length), MIN_PASSWORD_LENGTH));

		} else {
			// Updates standard user account with email and password
			User user = User.getCurrent();
			// The email doubles as the username, which is why the taken-username and taken-email
			// errors below share one message.
			user.setUsername(email);
			user.setPassword(password);
			user.setEmail(email);

			// Registers new user with Parse
			loadingStart(R.string.dialog_message_signup);
			// Signs up the object returned by User.getCurrent itself, so the signup applies to the
			// current user rather than to a new one.
			user.signUpInBackground(new SignUpCallback() {
				public void done(ParseException e) {
					// Skips all UI work when the activity is already gone, since the toasts and
					// the listener need it.
					if (!isActivityDestroyed()) {
						if (e == null) {
							mEmail = email;
							mPassword = password;
							// loadingFinish runs before the success callback or the toast in both
							// branches, so the dialog is gone before the activity finishes or the
							// message shows.
							loadingFinish();
							signupSuccess();

						} else {
							loadingFinish();

							switch (e.getCode()) {
								case ParseException.INVALID_EMAIL_ADDRESS:
									showToast(R.string.error_email_invalid);
									break;
								case ParseException.USERNAME_TAKEN:
									showToast(R.string.error_email_taken);
									break;
								case ParseException.EMAIL_TAKEN:
									showToast(R.string.error_email_taken);
									break;
								default:
									showToast(R.string.error_unknown_signup_failure);
									// Unmapped codes also log the exception for diagnosis.
									LogUtils.LOGE(TAG, getString(R.string.error_parse_signup_failed), e);
									break;
							}
						}
					}
				}
			});
		}
	}

	private void signupSuccess() {
		LogUtils.LOGD(TAG, "Signup Success");
		mOnLoginSuccessListener.onLoginSuccess(false);
	}
}

/*
 * Drives the standard login form: it checks the email and password, logs in through Parse in the
 * background, and reports the outcome with toasts or a success callback to the hosting activity.
 * onAttach binds the three listener interfaces, and onCreateView binds the views and calls
 * setupButtons, which attaches one click handler to each button. Signup and forgot-password clicks
 * only hand off to the activity, which swaps in the matching form.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseFragment;
import com.evrorio.android.base.OnLoadingListener;
import com.evrorio.android.model.User;
import com.evrorio.android.util.LogUtils;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Collection;

/**
 * 
 * Handles user account login features like standard login,
 * signup and forgot password.
 * 
 */
public class AccountLoginFragment extends BaseFragment {

	// Name field from app User
	private static final String USER_OBJECT_NAME_FIELD = "name";
	/**
	 * Minimum length of password required for standard signups.
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;

	public static final String TAG = LogUtils.makeLogTag(BaseActivity.class);

	public interface LoginFragmentListener {
		public void onSignupClicked(String email, String password);

		public void onForgotPasswordClicked();

		public void onLoginSuccess(Boolean showWelcome);
	}

	private LoginFragmentListener mLoginFragmentListener;
	/**
	 * Both listener fields refer to the attached activity; the success path goes through this one.
	 */
	private AccountOnLoginSuccessListener mOnLoginSuccessListener;

	/**
	 * Standard login screen views.
	 */
	private EditText mEmailInput;
	private EditText mPasswordInput;
	private Button mSignupButton;
	private Button mLoginButton;
	private TextView mForgotPasswordButton;

	/* Facebook Permissions */
	private Collection<String> facebookLoginPermissions;

	public static AccountLoginFragment newInstance() {
		return new AccountLoginFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_account_login_form, container, false);

		mEmailInput = (EditText) v.findViewById(R.id.login_email_input);
		mPasswordInput = (EditText) v.findViewById(R.id.login_password_input);
		mForgotPasswordButton = (Button) v.findViewById(R.id.forgot_password_button);
		mLoginButton = (Button) v.findViewById(R.id.login_button);
		mSignupButton = (Button) v.findViewById(R.id.signup_button);

		// Runs after the views are found, because setupButtons uses every field set above.
		setupButtons();

		return v;
	}

	@Override
	public void onAttach(Activity ac) {
		super.onAttach(ac);

		if (ac instanceof LoginFragmentListener) {
			mLoginFragmentListener = (LoginFragmentListener) ac;

		} else {
			throw new IllegalArgumentException("Activity must implemement LoginFragmentListener");
		}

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

	private void setupButtons() {
		// Setup login button for standard login form
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading indicator starts before the input checks, so each rejecting branch
				// below has to call loadingFinish itself.
				loadingStart();

				// Lowercased before it is passed as the username, matching the lowercased email
				// that the anonymous signup stores as the username.
				String email = mEmailInput.getText().toString().toLowerCase();
				String password = mPasswordInput.getText().toString();

				if (email.length() == 0) {
					loadingFinish();
					showToast(R.string.error_email_required);

				} else if (password.length() == 0) {
					loadingFinish();
					showToast(R.string.error_password_required);

				} else {
					loadingStart(R.string.dialog_message_login);
					ParseUser.logInInBackground(email, password, new LogInCallback() {
						@Override
						public void done(ParseUser user, ParseException e) {
							if (!isActivityDestroyed()) {
								// A returned user counts as success. It is cast to the app's User
								// so updateInstallation can run, and then the activity is told
								// with showWelcome false.
								if (user != null) {
									((User) user).updateInstallation();
									loginSuccess(false);

								} else if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
									showToast(R.string.error_login_failed);
									mPasswordInput.selectAll();
									mPasswordInput.requestFocus();

								} else {
									showToast(R.string.error_login_unknown_failure);
									LogUtils.LOGE(TAG, "Parse Login Failed", e);
								}
							}

							// Sits outside the destroyed check, so the indicator is stopped every
							// time the request returns.
							loadingFinish();
						}
					});
				}
			}
		});

		// Setup signup button for standard login form
		mSignupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The raw field values go to the activity, which passes them to the signup form it
				// opens.
				String email = mEmailInput.getText().toString();
				String password = mPasswordInput.getText().toString();

				((AccountLoginActivity) getActivity()).onSignupClicked(email, password);
			}
		});

		mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLoginFragmentListener.onForgotPasswordClicked();
			}
		});
	}

	private void loginSuccess(Boolean showCreateProfile) {
		// Forwards the flag unchanged to the activity's onLoginSuccess.
		mOnLoginSuccessListener.onLoginSuccess(showCreateProfile);
	}
}

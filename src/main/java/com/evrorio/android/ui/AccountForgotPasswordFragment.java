/*
 * Collects an email and asks Parse to send a password reset, reporting progress through the
 * hosting activity's loading listener. onAttach requires the activity to implement both listener
 * interfaces, and onCreateView wires the submit button to onClick. After a successful request the
 * fragment notifies the activity, which pops it. From then on mEmailSent makes any later click
 * skip the request and only repeat that notification.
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
import com.evrorio.android.util.LogUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class AccountForgotPasswordFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = LogUtils.makeLogTag(AccountForgotPasswordFragment.class);

	public static final String FRAGMENT_TAG = "login_forgot_password_fragment";

	public interface OnForgotPasswordSuccessListener {

		public void onForgotPasswordSuccess();
	}

	private EditText mEmailInput;

	private Button mSubmitButton;

	private OnForgotPasswordSuccessListener mOnLoginHelpSuccessListener;

	/**
	 * Set only after a reset request succeeds, so this instance never asks for a second reset
	 * email.
	 */
	private boolean mEmailSent = false;

	public static AccountForgotPasswordFragment newInstance() {
		return new AccountForgotPasswordFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_account_forgot_password_form, container, false);
		mEmailInput = (EditText) v.findViewById(R.id.login_help_email_input);
		mSubmitButton = (Button) v.findViewById(R.id.login_help_submit);
		mSubmitButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onAttach(Activity ac) {
		super.onAttach(ac);

		if (ac instanceof OnLoadingListener) {
			mOnLoadingListener = (OnLoadingListener) ac;
		} else {
			// Failing at attach time exposes a host that lacks the interface before any click
			// depends on it.
			throw new IllegalArgumentException("Activity must implemement OnLoadingListener");
		}

		if (ac instanceof OnForgotPasswordSuccessListener) {
			mOnLoginHelpSuccessListener = (OnForgotPasswordSuccessListener) ac;
		} else {
			throw new IllegalArgumentException("Activity must implemement OnForgotPasswordSuccessListener");
		}
	}

	@Override
	public void onClick(View v) {
		// Forgot password submit button clicked in forgot password state

		if (!mEmailSent) {
			String email = mEmailInput.getText().toString();

			// Only empty input is rejected here; a badly formed or unknown address comes back from
			// Parse as an error code handled below.
			if (email.length() == 0) {
				showToast(R.string.error_email_required);

			} else {
				loadingStart(R.string.dialog_message_forgot_password);

				ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
					@Override
					public void done(ParseException e) {
						// The callback can arrive after the activity is gone, so the toasts and
						// the listener call only run while isActivityDestroyed reports false.
						if (!isActivityDestroyed()) {
							loadingFinish();

							if (e == null) {
								showToast(R.string.dialog_message_forgot_password_success);
								mOnLoginHelpSuccessListener.onForgotPasswordSuccess();
								mEmailSent = true;

							} else if (e.getCode() == ParseException.INVALID_EMAIL_ADDRESS || e.getCode() == ParseException.EMAIL_NOT_FOUND) {
								showToast(R.string.error_email_invalid);

							} else {
								showToast(R.string.error_forgot_password_failure);
								LogUtils.LOGE(TAG, getString(R.string.error_forgot_password_failure), e);
							}
						}
					}

				});
			}

		} else {
			mOnLoginHelpSuccessListener.onForgotPasswordSuccess();
		}
	}
}

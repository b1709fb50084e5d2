/*
 * Hosts the account screens in one fragment container. It starts with either the login form or the
 * anonymous signup form, swaps in the signup or forgot-password form on request, and finishes with
 * a result once login succeeds. The fragments call back through the listener interfaces this
 * activity implements. Named back stack entries let back presses return to the login form.
 */
package com.evrorio.android.ui;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.evrorio.android.R;
import com.evrorio.android.util.LogUtils;
import com.parse.ParseFacebookUtils;

public class AccountLoginActivity extends BaseActivity implements AccountLoginFragment.LoginFragmentListener,
		AccountForgotPasswordFragment.OnForgotPasswordSuccessListener, AccountOnLoginSuccessListener {
	public static final String TAG = LogUtils.makeLogTag(AccountLoginActivity.class);

	/**
	 * Custom result code that the caller can tell apart from RESULT_OK, so it knows to show the
	 * welcome experience.
	 */
	public static final int RESULT_OK_SHOW_WELCOME = 111;
	public static final String EXTRA_REQUEST_CODE = "extra_request_code";

	private static final String LOGIN_TO_SIGNUP_TRANSACTION = "login_to_signup_transaction";
	private static final String LOGIN_TO_FORGOT_TRANSACTION = "login_to_forgot_transaction";

	private final int mFragmentContainer = R.id.fragment_container;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		// On recreation the fragment manager restores the existing fragments, so adding one again
		// here would stack a duplicate.
		if (savedInstanceState == null) {
			// Checks to see if opening sign up flow
			if (getIntent().hasExtra(EXTRA_REQUEST_CODE)
					&& getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0) == LOGIN_ANONYMOUS_REQUEST) {
				// The anonymous signup form opens only when the extra is present and equals
				// LOGIN_ANONYMOUS_REQUEST. Any other case shows the login form.
				getSupportFragmentManager().beginTransaction()
						.add(mFragmentContainer, AccountSignupAnonymousFragment.newInstance(), AccountSignupAnonymousFragment.TAG).commit();

			} else {
				getSupportFragmentManager().beginTransaction()
						.add(mFragmentContainer, AccountLoginFragment.newInstance(), AccountLoginFragment.TAG).commit();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to ParseFacebookUtils, which needs it to finish a Facebook login
		// flow.
		ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
	}

	// Interface method from LoginFragmentListener
	public void onSignupClicked(String email, String password) {
		// The named back stack entry lets a back press undo this replace and bring the login form
		// back.
		getSupportFragmentManager().beginTransaction()
				.replace(mFragmentContainer, AccountSignupFragment.newInstance(email, password), AccountSignupFragment.TAG)
				.addToBackStack(LOGIN_TO_SIGNUP_TRANSACTION).commit();
	}

	// Interface method from LoginFragmentListener
	public void onForgotPasswordClicked() {
		getSupportFragmentManager().beginTransaction()
				.replace(mFragmentContainer, AccountForgotPasswordFragment.newInstance(), AccountForgotPasswordFragment.TAG)
				.addToBackStack(LOGIN_TO_FORGOT_TRANSACTION).commit();
	}

	// Interface method from OnForgotPasswordSuccessListener
	public void onForgotPasswordSuccess() {
		// Popping immediately removes the forgot-password form while the fragment's callback is
		// still running.
		getSupportFragmentManager().popBackStackImmediate();
	}

	// Interface method from AccountOnLoginSuccessListener
	public void onLoginSuccess(Boolean showWelcome) {
		// Special result used to show a first time welcome experience on login
		if (showWelcome) {
			setResult(RESULT_OK_SHOW_WELCOME);

		} else {
			setResult(RESULT_OK);
		}

		finish();
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().findFragmentByTag(AccountForgotPasswordFragment.TAG) != null) {
			// An inclusive pop by name removes the transaction that added this form, so the login
			// form shows again. With neither form present, the activity handles back normally.
			getSupportFragmentManager().popBackStack(LOGIN_TO_FORGOT_TRANSACTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		} else if (getSupportFragmentManager().findFragmentByTag(AccountSignupFragment.TAG) != null) {
			getSupportFragmentManager().popBackStack(LOGIN_TO_SIGNUP_TRANSACTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		} else {
			super.onBackPressed();
		}
	}
}

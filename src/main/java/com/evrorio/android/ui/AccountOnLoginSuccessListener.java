package com.evrorio.android.ui;

/**
 * 
 * Interface for activity to recieve callback when
 * on login success. Has flag for first time user login
 * experience.
 * 
 */
public interface AccountOnLoginSuccessListener {

	/**
	 * Called on successful login. Boolean showFUE indicates
	 * whether to show first time user experience.
	 */
	public void onLoginSuccess(Boolean showFUE);
}

/*
 * Subscribes to the bus and chains the two Bungie tasks. A successful membership response starts
 * the guardians task. The guardians response ends the activity's loading state and shows either a
 * snackbar or an error toast. A failed membership response ends loading and shows its own error
 * toast.
 */
package com.evrorio.android.service;

import android.widget.Toast;

import com.evrorio.android.R;
import com.evrorio.android.bungie.Response;
import com.evrorio.android.ui.BaseActivity;
import com.squareup.otto.Subscribe;

public class BungieEventListener {
    private BaseActivity mActivity;
    /**
     * The field is static, so every listener instance shares one flag. This class only stores the
     * flag and never registers itself on the bus.
     */
    private static boolean mIsRegistered = false;

    public BungieEventListener (BaseActivity activity) {
        mActivity = activity;
    }

    public void setIsRegistered (Boolean registered) { mIsRegistered = registered; }
    public Boolean isRegistered () { return mIsRegistered; }

    @Subscribe
    public void onBungieUpdateMembershipResponseEvent (BungieUpdateMembershipTask.ResponseEvent event) {
        Response res = event.getResult();

        // With a null activity, both events are ignored.
        if (mActivity != null) {
            if (res.success()) {
                // Loading is not finished here; it ends when the guardians response arrives.
                new BungieUpdateGuardiansTask(mActivity).execute();
            } else {
                mActivity.onLoadingFinish();
                Toast.makeText(mActivity, R.string.error_bungie_loading_membership, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Subscribe
    public void onBungieUpdateGuardiansResponseEvent (BungieUpdateGuardiansTask.ResponseEvent event) {
        if (mActivity != null) {
            mActivity.onLoadingFinish();

            Response r = event.getResult();
            if (r.success()) {
                mActivity.showLongSnackbar(R.string.dialog_message_bungie_guardians_loaded);
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.error_bungie_loading_guardians), Toast.LENGTH_LONG).show();
            }
        }
    }
}

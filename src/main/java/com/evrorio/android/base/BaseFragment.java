package com.evrorio.android.base;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.evrorio.android.ui.BaseActivity;
import com.evrorio.android.util.LogUtils;

/**
 * Base for fragments hosted by a BaseActivity. Subclasses that call the loading helpers set
 * mOnLoadingListener when they attach.
 */
public abstract class BaseFragment extends Fragment {
    public static final String TAG = LogUtils.makeLogTag(BaseFragment.class);

    protected OnLoadingListener mOnLoadingListener;

    /**
     * Shows the host's non-blocking loading indicator.
     */
    protected void loadingStart() {
        mOnLoadingListener.onLoadingStart(null);
    }

    /**
     * Shows the host's blocking progress dialog with the given message.
     */
    protected void loadingStart(int messageResource) {
        mOnLoadingListener.onLoadingStart(getString(messageResource));
    }

    protected void loadingFinish() {
        mOnLoadingListener.onLoadingFinish();
    }

    protected void showToast(int textResource) {
        Toast.makeText(getActivity(), textResource, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * True once the fragment has no activity or its activity is destroyed.
     */
    protected boolean isActivityDestroyed() {
        return getActivity() == null || getActivity().isDestroyed();
    }

    protected void setActionBarTitle(int stringResource) {
        ((BaseActivity) getActivity()).setActionBarTitle(stringResource);
    }

    protected void setActionBarBackgroundAlpha(int alpha) {
        ((BaseActivity) getActivity()).setActionBarBackgroundAlpha(alpha);
    }
}

package com.evrorio.android.base;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrorio.android.util.LogUtils;

/**
 * Base for the platform dialog fragments shown with getFragmentManager().
 */
public abstract class BaseDialogFragment extends DialogFragment {
    public static final String TAG = LogUtils.makeLogTag(BaseDialogFragment.class);

    /**
     * The container given to onCreateView, used as the parent when inflating dialog layouts. It
     * is null while the fragment is shown as a dialog.
     */
    protected ViewGroup mContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * True once the fragment has no activity or its activity is destroyed.
     */
    protected boolean isActivityDestroyed() {
        return getActivity() == null || getActivity().isDestroyed();
    }
}

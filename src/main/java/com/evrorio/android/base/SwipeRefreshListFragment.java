package com.evrorio.android.base;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrorio.android.ui.BaseActivity;
import com.evrorio.android.util.LogUtils;

/**
 * A ListFragment whose view is wrapped in a SwipeRefreshLayout. Subclasses set mTitleResource and
 * mActionBarBackgroundAlpha in onCreate; both are applied to the host's action bar once the
 * activity is created. The host must be a BaseActivity.
 */
public abstract class SwipeRefreshListFragment extends ListFragment {
    public static final String TAG = LogUtils.makeLogTag(SwipeRefreshListFragment.class);

    protected int mTitleResource;
    protected int mActionBarBackgroundAlpha;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        mSwipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        mSwipeRefreshLayout.addView(listFragmentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The list sits inside ListFragment's own containers, so the pull is only taken when the
        // list itself is scrolled to the top.
        mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return getListView().canScrollVertically(-1);
            }
        });

        return mSwipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BaseActivity activity = (BaseActivity) getActivity();
        activity.setActionBarTitle(mTitleResource);
        activity.setActionBarBackgroundAlpha(mActionBarBackgroundAlpha);
    }

    protected void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Shows the host's loading indicator. It may be called before the views exist.
     */
    protected void loadingStart() {
        ((BaseActivity) getActivity()).onLoadingStart();
    }

    /**
     * Stops the pull-to-refresh indicator and the host's loading indicator.
     */
    protected void loadingFinish() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        ((BaseActivity) getActivity()).onLoadingFinish();
    }
}

package com.evrorio.android.base;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrorio.android.ui.BaseActivity;
import com.evrorio.android.util.LogUtils;

/**
 * A fragment holding a vertical RecyclerView inside a SwipeRefreshLayout. A pull calls onRefresh.
 * setupAdapter runs once the views exist, each time they are created. The host must be a
 * BaseActivity.
 */
public abstract class SwipeRefreshRecyclerFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = LogUtils.makeLogTag(SwipeRefreshRecyclerFragment.class);

    protected RecyclerView mRecyclerView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    private int mDividerHeight;

    /**
     * Creates the adapter and sets it on mRecyclerView.
     */
    protected abstract void setupAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerView = new RecyclerView(getActivity());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The gap between rows is read when the rows are laid out, so a height set in onCreate
        // applies.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(0, 0, 0, mDividerHeight);
            }
        });

        mSwipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        mSwipeRefreshLayout.addView(mRecyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return mSwipeRefreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();
    }

    /**
     * Sets the gap between rows, in pixels.
     */
    protected void setDividerHeight(int height) {
        mDividerHeight = height;
    }

    protected void loadingStart() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    protected void loadingFinish() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    protected void setActionBarTitle(int stringResource) {
        ((BaseActivity) getActivity()).setActionBarTitle(stringResource);
    }

    protected void setActionBarTitle(String title) {
        ((BaseActivity) getActivity()).setActionBarTitle(title);
    }

    protected void setActionBarBackgroundAlpha(int alpha) {
        ((BaseActivity) getActivity()).setActionBarBackgroundAlpha(alpha);
    }

    protected void setActionBarDisplayHomeAsUp(boolean enabled) {
        ((BaseActivity) getActivity()).setDisplayHomeAsUpEnabled(enabled);
    }
}

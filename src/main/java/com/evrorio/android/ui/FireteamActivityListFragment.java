/*
 * Shows the lobby's swipe-to-refresh list of top-level activities and hands a tapped activity to
 * the host activity. setupAdapter attaches an empty adapter first, then fetches the parent
 * activities in the background and fills the adapter when they arrive. onRefresh only stops the
 * refresh indicator and rebinds the rows already loaded, without fetching again. The host must
 * implement OnInteractionListener, which receives both row taps and the settings menu action.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrorio.android.R;
import com.evrorio.android.base.RecyclerViewOnClickListener;
import com.evrorio.android.base.SwipeRefreshRecyclerFragment;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.FireteamActivityWaitlistEntry;
import com.evrorio.android.util.LogUtils;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Fireteam Lobby List of Activities Fragment.
 */
public class FireteamActivityListFragment extends SwipeRefreshRecyclerFragment {
    public static final String TAG = LogUtils.makeLogTag(FireteamActivityListFragment.class);
    /**
     * Passed to the base class in onCreate as the spacing between rows.
     */
    private static final int DIVIDER_HEIGHT = 10;
    public static final String LOBBY_ACTIVE_FIRETEAMS = "LOBBY_ACTIVE_FIRETEAMS";
    private OnInteractionListener mListener;
    private FireteamActivitySelectAdapter mAdapter;

    public static FireteamActivityListFragment newInstance() {
        return new FireteamActivityListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An alpha of 255 makes the action bar background fully opaque for this screen.
        setActionBarBackgroundAlpha(255);
        setActionBarTitle(R.string.fragment_title_lobby);
        setDividerHeight(DIVIDER_HEIGHT);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Set Content Insets for Recycler View
        mRecyclerView.setPadding((int) getResources().getDimension(R.dimen.component_horizontal_margin),
                (int) getResources().getDimension(R.dimen.component_vertical_margin),
                (int) getResources().getDimension(R.dimen.component_horizontal_margin),
                (int) getResources().getDimension(R.dimen.component_vertical_margin));

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnInteractionListener; otherwise attaching fails
            // with a ClassCastException that names the host.
            mListener = (OnInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FireteamActivityListFragment.OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.lobby_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_settings:
                mListener.onSettingsClicked();
                break;
        }

        // Returns true for every item, including ones not matched above, so all menu selections
        // are consumed here.
        return true;
    }

    @Override
    public void onRefresh() {
        LogUtils.LOGD(TAG, "[onRefresh] Refreshing Activity List");
        // The indicator is cleared at once because no data is refetched.
        mSwipeRefreshLayout.setRefreshing(false);
        if (mAdapter != null) {
            // Rebinds every current row; if the fetch has not completed yet, the adapter is empty
            // and nothing changes.
            mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
        }
    }

    @Override
    public void setupAdapter() {
        mAdapter = new FireteamActivitySelectAdapter(getActivity(), new ArrayList<FireteamActivity>(), new RecyclerViewOnClickListener() {
            @Override
            public void onClick(View v, int position) {
                FireteamActivity fa = mAdapter.getItem(position);
                if (mListener != null) {
                    FireteamActivityWaitlistEntry.get(getActivity(), fa);
                    // Rows in this list always report the activity as not expanded.
                    mListener.onActivityTypeSelected(fa, false);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        FireteamActivity.getParentActivities(true, new FindCallback<FireteamActivity>() {
            @Override
            public void done(List<FireteamActivity> activities, ParseException e) {
                if (e == null) {
                    // A successful fetch replaces the empty list, and onRefresh then redraws the
                    // rows; on failure the error is logged and the list stays empty.
                    mAdapter.setItems(activities, false);
                    onRefresh();
                } else {
                    LogUtils.LOGE(TAG, "[setupAdapter] Error retrieving Fireteam Activities", e);
                }
            }
        });
    }

    public interface OnInteractionListener {
        void onActivityTypeSelected(FireteamActivity fa, Boolean expanded);
        void onSettingsClicked();
    }
}

/*
 * Shows the fireteams for one activity in a swipe-to-refresh list and hands join and create
 * actions to the host activity. The activity's id, name and type arrive as fragment arguments,
 * which onCreate reads and checks. setupAdapter installs an empty adapter and fetches the activity
 * object by id in the background. When that succeeds it stores the activity and calls onRefresh,
 * which queries active and inactive fireteams for it and replaces the adapter's items. The host
 * must implement OnInteractionListener, and onAttach enforces this.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.evrorio.android.R;
import com.evrorio.android.base.RecyclerViewOnClickListener;
import com.evrorio.android.base.SwipeRefreshRecyclerFragment;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.util.LogUtils;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class ActiveFireteamListFragment extends SwipeRefreshRecyclerFragment {

    public static final String TAG = LogUtils.makeLogTag(ActiveFireteamListFragment.class);
    /**
     * Stays null until the background fetch in setupAdapter succeeds; onRefresh does nothing while
     * it is null, and the create menu item passes whatever value it holds at that moment.
     */
    private FireteamActivity mActivity;
    /**
     * Holds the query built by the most recent refresh.
     */
    private ParseQuery<Fireteam> mQuery;
    private String mActivityName;
    private String mActivityType;
    private String mActivityId;

    /**
     * The activity overload is used by the create menu item and the fireteam overload by a row's
     * join button.
     */
    public interface OnInteractionListener {
        void onJoinFireteam(FireteamActivity fireteamActivity);
        void onJoinFireteam(Fireteam fireteam);
    }
    private OnInteractionListener mListener;

    public ActiveFireteamListFragment() {
    }

    public static class Extra {
        public static final String ACTIVITY_ID = "ACTIVITY_ID";
        public static final String ACTIVITY_NAME = "ACTIVITY_NAME";
        public static final String ACTIVITY_TYPE = "ACTIVITY_TYPE";
    }

    /**
     * @return A new instance of fragment ActiveFireteamListFragment.
     */
    public static ActiveFireteamListFragment newInstance(FireteamActivity activity) {
        // Delegates to the string overload, so both factories store the same three arguments.
        return newInstance(activity.getObjectId(), activity.getName(), activity.getType());
    }

    /**
     * @return A new instance of fragment ActiveFireteamListFragment.
     */
    public static ActiveFireteamListFragment newInstance(String activityId,
                                                         String activityName, String activityType) {
        // Values go into the arguments bundle rather than fields so they are still there when
        // Android recreates the fragment.
        ActiveFireteamListFragment fragment = new ActiveFireteamListFragment();
        Bundle args = new Bundle();
        args.putString(Extra.ACTIVITY_ID, activityId);
        args.putString(Extra.ACTIVITY_NAME, activityName);
        args.putString(Extra.ACTIVITY_TYPE, activityType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the host is a BaseActivity; any other host fails here with a ClassCastException.
        BaseActivity context = (BaseActivity)getActivity();
        setHasOptionsMenu(true);
        // 255 is the top of the drawable alpha range, so the action bar background is fully
        // opaque.
        setActionBarBackgroundAlpha(255);
        setActionBarDisplayHomeAsUp(true);

        if (getArguments() != null) {
            mActivityId = getArguments().getString(Extra.ACTIVITY_ID);
            mActivityName = getArguments().getString(Extra.ACTIVITY_NAME);
            mActivityType = getArguments().getString(Extra.ACTIVITY_TYPE);
            // If any one of the three values is missing, the error dialog is shown, and its OK
            // button sends the user to the activity select screen; the title is set only when all
            // three are present.
            if (mActivityId == null ||
                    mActivityName == null ||
                    mActivityType == null) {
                context.showErrorDialog();
            } else {
                setActionBarTitle(mActivityName);
            }
        }
        else {
            context.showErrorDialog();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnInteractionListener)activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the interface the host has to implement.
            throw new ClassCastException(activity.toString()
                    + " must implement ActiveFireteamListFragment.OnInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that row clicks arriving after detach are ignored by the null check in
        // setupAdapter's click listener.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fireteam_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.menu_action_create:
                mListener.onJoinFireteam(mActivity);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onRefresh() {
        // Skips the refresh until the activity has been fetched; setupAdapter calls this method
        // again once it has.
        if (mActivity != null) {
            loadingStart();

            Fireteam.QueryFilter filter = new Fireteam.QueryFilter();
            // Both states are requested, so the list includes inactive fireteams as well as active
            // ones.
            filter.states.add("active");
            filter.states.add("inactive");
            filter.activity = mActivity;
            filter.type = mActivity.getType();

            mQuery = Fireteam.getFireteamQuery(getActivity(), filter);
            mQuery.orderByAscending("updatedAt,seatsAvailable");
            mQuery.findInBackground(new FindCallback<Fireteam>() {
                @Override
                public void done(List<Fireteam> fireteams, ParseException e) {
                    if (e == null) {
                        LogUtils.LOGD(TAG, "[onRefresh] Fireteams found for "
                                + mActivity.getName() + ": " + fireteams.size());
                        // Relies on setupAdapter having installed an ActiveFireteamAdapter before
                        // any refresh can run.
                        ActiveFireteamAdapter adapter = (ActiveFireteamAdapter) mRecyclerView.getAdapter();
                        adapter.setItems(fireteams, true);
                    } else {
                        LogUtils.LOGE(TAG, "[onRefresh] Error finding fireteams for "
                                + mActivity.getName(), e);
                    }
                    // Runs on both the success and error paths so the loading indicator always
                    // stops.
                    loadingFinish();
                }
            });
        }
    }

    @Override
    protected void setupAdapter() {
        // The adapter starts with an empty list and is filled only by onRefresh.
        mRecyclerView.setAdapter(new ActiveFireteamAdapter(getActivity(),
                new ArrayList<Fireteam>(),
                new RecyclerViewOnClickListener() {
                    @Override
                    public void onClick(View v, int position) {
                        if (mListener != null) {
                            switch (v.getId()) {
                                case R.id.join_button:
                                    // The item is looked up in the adapter at click time, so the
                                    // position maps to the currently loaded list.
                                    mListener.onJoinFireteam(((ActiveFireteamAdapter) mRecyclerView.getAdapter()).getItem(position));
                            }
                        }
                    }
                }));

        // On failure mActivity stays null, so later refreshes remain no-ops and the list stays
        // empty.
        FireteamActivity.getInBackground(mActivityId, new GetCallback<FireteamActivity>() {
            @Override
            public void done(FireteamActivity activity, ParseException e) {
                if (e == null) {
                    mActivity = activity;
                    onRefresh();
                } else {
                    LogUtils.LOGE(TAG, "[onCreate] Error getting Fireteam Activity from pin for "
                            + mActivityName, e);
                }
            }
        });
    }

}

/*
 * Shows the current user's guardians in a swipe-to-refresh list and starts a background update
 * task to reload them. A load starts on first creation (not when restoring from saved state), on a
 * pull-down swipe, and from the refresh menu item. Each load first shows any guardians the current
 * user already holds, then turns on the loading indicator and runs BungieUpdateGuardiansTask.
 * refresh lets a caller put a new list in place and end the loading indicator. If the user has no
 * membership id, a toast is shown and no load starts.
 */
package com.evrorio.android.ui;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.evrorio.android.R;
import com.evrorio.android.base.SwipeRefreshListFragment;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.User;
import com.evrorio.android.service.BungieUpdateGuardiansTask;
import com.evrorio.android.util.LogUtils;

import java.util.List;

/**
 * SettingsGuardiansFragment creates the fragment for the Settings Guardians screen
 *
 */
public class SettingsGuardiansFragment extends SwipeRefreshListFragment {
    public static final String TAG = LogUtils.makeLogTag(SettingsGuardiansFragment.class);

    /**
     * Initializes a new instance of the SettingsGuardiansFragment
     */
    public SettingsGuardiansFragment() {
    }

    /**
     * Factory method used to create a new instance of SettingsGuardiansFragment
     *
     * @return An instance of SettingsGuardiansFragment
     */
    public static SettingsGuardiansFragment newInstance() {
        SettingsGuardiansFragment fragment = new SettingsGuardiansFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mTitleResource and mActionBarBackgroundAlpha belong to the base class; 255 is the top of
        // the 0–255 alpha range, so the action bar background is fully opaque.
        mTitleResource = R.string.fragment_title_settings_guardians;
        mActionBarBackgroundAlpha = 255;

        // Without this, onCreateOptionsMenu is not called and the refresh action never appears.
        setHasOptionsMenu(true);

        // A non-null bundle means the fragment is being recreated from saved state, so no
        // automatic load starts then.
        if (savedInstanceState == null) {
            loadGuardiansFromBungie();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here rather than in onCreate because the swipe layout only exists once the view is
        // built; a pull-down runs the same load as the menu action.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadGuardiansFromBungie();
            }
        });

        Resources res = getActivity().getResources();
        // Dividers take the theme background colour and a height of component_vertical_margin, so
        // rows appear separated by gaps of background.
        getListView().setDivider(new ColorDrawable(res.getColor(R.color.theme_background)));
        getListView().setDividerHeight((int) getActivity().getResources().getDimension(R.dimen.component_vertical_margin));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_manage_guardians, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item starts a load.
        switch (item.getItemId()) {
            case R.id.menu_action_refresh:
                loadGuardiansFromBungie();
                return true;
            default:
                return true;
        }
    }

    /**
     * Shows the given guardians and ends the loading indicators. With loadFromBungie set, a new
     * load from Bungie is started as well.
     */
    public void refresh(List<Guardian> guardians, boolean loadFromBungie) {
        // getInstance builds an adapter over the given list; loadingFinish ends the indicator that
        // loadGuardiansFromBungie turned on with loadingStart.
        setListAdapter(GuardianListBannerAdapter.getInstance(getActivity(), guardians));
        loadingFinish();

        if (loadFromBungie) {
            loadGuardiansFromBungie();
        }
    }

    /**
     * Loads the characters for the user's account and guardians from bungie
     */
    private void loadGuardiansFromBungie() {
        User user = User.getCurrent();

        // A null id and an empty id are treated the same. The long toast replaces the load, and
        // the loading indicator is not started.
        if (user.getBungieMembershipId() == null || user.getBungieMembershipId().isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_bungie_loading_membership, Toast.LENGTH_LONG).show();
        } else {
            // Guardians already held are shown at once so the list has content while the task
            // runs; with none held, the current adapter is left in place.
            if (User.getCurrent().getGuardians().size() > 0) {
                setListAdapter(GuardianListBannerAdapter.getInstance(getActivity(), user.getGuardians()));
            }

            // The indicator is turned on before execute, so it is already showing when the task
            // ends.
            loadingStart();
            new BungieUpdateGuardiansTask(getActivity()).execute();
        }
    }
}

/*
 * Screen that lists active fireteams for one fireteam activity, whose ID arrives as an intent
 * extra and is loaded in the background before the list fragment is added. List interactions open
 * a join dialog. A submitted join calls a Parse function, and the returned fireteam state decides
 * whether to confirm the seat, start the waitlist flow or open the fireteam view directly. While
 * the screen is resumed, an ordered-broadcast receiver handles ready-to-join pushes and, for an
 * activity the user is waitlisted on, asks whether to confirm or cancel the seat.
 */
package com.evrorio.android.ui;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.evrorio.android.R;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.FireteamActivityWaitlistEntry;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.User;
import com.evrorio.android.receiver.PushData;
import com.evrorio.android.service.BungieUpdateGuardiansTask;
import com.evrorio.android.service.BungieUpdateMembershipTask;
import com.evrorio.android.util.BusUtils;
import com.evrorio.android.util.LogUtils;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.squareup.otto.Subscribe;

import static com.evrorio.android.util.LogUtils.LOGD;
import static com.evrorio.android.util.LogUtils.LOGE;

public class ActiveFireteamListActivity extends BaseActivity implements ActiveFireteamListFragment.OnInteractionListener, FireteamActivityJoinDialog.OnInteractionListener {

    public static final String TAG = LogUtils.makeLogTag(ActiveFireteamListActivity.class);

    /**
     * Built in onCreate, registered in onResume and unregistered in onPause, so pushes are handled
     * only while this screen is in front.
     */
    private BroadcastReceiver mFireteamReadyToJoinReceiver;
    private IntentFilter mFireteamReadyToJoinFilter;
    /**
     * Kept so that a second tap while a join dialog is already showing does not open another one.
     */
    private FireteamActivityJoinDialog mJoinDialog;
    /**
     * Set only after the background load succeeds, and null until then.
     */
    private FireteamActivity mActivity;

    public class Extra {
        /**
         * Intent extra key for the fireteam activity ID; without it the screen shows an error
         * dialog instead of a list.
         */
        public static final String ACTIVITY_ID = "ACTIVITY_ID";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout of this activity to R.layout.activity_actionbar
        setContentView(R.layout.activity_actionbar);

        setDisplayHomeAsUpEnabled(true);
        clearActionBarTitle();

        // The receiver is set up on every creation. Bus registration and the fragment add happen
        // only on first creation.
        mFireteamReadyToJoinFilter = new IntentFilter("com.evrorio.android.intent.FIRETEAM_READY_TO_JOIN.RECEIVE");
        // Priority 100 puts this receiver ahead of lower-priority receivers for the ordered
        // broadcast, and abortBroadcast in onReceive then stops them from handling it.
        mFireteamReadyToJoinFilter.setPriority(100);
        mFireteamReadyToJoinReceiver = new FireteamReadyToJoinReceiver();

        // On re-creation the fragment manager restores the list fragment itself, so adding it
        // again here would create a duplicate.
        if (savedInstanceState == null) {
            BusUtils.getInstance().register(this);

            final String activityId = getIntent().getStringExtra(Extra.ACTIVITY_ID);

            if (activityId != null) {
                // The list fragment is built from the loaded activity, so it is added only after
                // the load succeeds, which may come after the state was saved.
                FireteamActivity.getInBackground(activityId, new GetCallback<FireteamActivity>() {
                    @Override
                    public void done(FireteamActivity fireteamActivity, ParseException e) {
                        if (e == null) {
                            mActivity = fireteamActivity;

                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.root_container, ActiveFireteamListFragment.newInstance(mActivity), ActiveFireteamListFragment.TAG)
                                    .commitAllowingStateLoss();
                        } else {
                            // On failure mActivity stays null and no list fragment is added.
                            LOGE(TAG, "[onCreate] Error loading fireteam activity with ID: " + activityId, e);
                            showErrorDialog();
                        }
                    }
                });
            } else {
                showErrorDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mFireteamReadyToJoinReceiver != null && mFireteamReadyToJoinFilter != null) {
            this.registerReceiver(mFireteamReadyToJoinReceiver, mFireteamReadyToJoinFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFireteamReadyToJoinReceiver != null) {
            this.unregisterReceiver(mFireteamReadyToJoinReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // When the back stack has entries, this pops everything down to and including the
                // FireteamActivityListFragment entry; when it has none, Up behaves like Back.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    LOGD(TAG, "[onOptionsItemSelected] Popping backstack");
                    getFragmentManager().popBackStackImmediate(FireteamActivityListFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    LOGD(TAG, "[onOptionsItemSelected] NOT popping backstack");
                    super.onBackPressed();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Subscribe
    public void onBungieUpdateMembershipResponseEvent(BungieUpdateMembershipTask.ResponseEvent event) { super.onBungieUpdateMembershipResponseEvent(event); }

    @Override
    @Subscribe
    public void onBungieUpdateGuardiansResponseEvent(BungieUpdateGuardiansTask.ResponseEvent event) { super.onBungieUpdateGuardiansResponseEvent(event); }


    @Override
    public void onJoinFireteam(Fireteam fireteam) {
        // A new dialog is made only when none exists, its dialog was never created, or it is no
        // longer showing; otherwise the tap is ignored.
        if (mJoinDialog == null || mJoinDialog.getDialog() == null || ! mJoinDialog.getDialog().isShowing()) {
            mJoinDialog = FireteamActivityJoinDialog.newInstance(fireteam);
            mJoinDialog.show(getFragmentManager(), FireteamActivityJoinDialog.TAG);
        }
    }


    @Override
    public void onJoinFireteam(FireteamActivity activity) {
        if (mJoinDialog == null || mJoinDialog.getDialog() == null || ! mJoinDialog.getDialog().isShowing()) {
            mJoinDialog = FireteamActivityJoinDialog.newInstance(activity);
            mJoinDialog.show(getFragmentManager(), FireteamActivityJoinDialog.TAG);
        }
    }

    /**
     * Callback that the user has submitted a join request for a Fireteam Activity
     *
     * @param activity FireteamActivity
     */
    @Override
    public void onActivityJoinSubmit(FireteamActivity activity, Guardian leader, final Integer lookingFor, String difficulty, String checkpoint) {
        LOGD(TAG, "[onJoin] Difficulty: " + difficulty);
        onLoadingStart(R.string.dialog_message_searching_fireteams);
        // Companions are the filled seats other than the ones being sought and the leader. For a
        // size-6 activity looking for 3, that is 6 - 3 - 1 = 2.
        int companions = activity.getSize() - lookingFor - 1;
        Fireteam.joinInBackground(activity, leader, companions, difficulty, checkpoint, new FunctionCallback<Fireteam>() {
            @Override
            public void done(final Fireteam fireteam, ParseException e) {
                if (e == null) {
                    LOGD(TAG, "[onJoin] Joining Fireteam in State: " + fireteam.getState() + " with ID: " + fireteam.getId());
                    // A pending or inactive fireteam with more than one waitlist entry is
                    // confirmed right away. Otherwise, an inactive one leads to the no-fireteams
                    // prompt and an active one opens directly.
                    if ((fireteam.isPending() || fireteam.isInactive()) && fireteam.getWaitlistCount() > 1) {
                        Fireteam.joinConfirmInBackground(fireteam.getId(), new FunctionCallback<Fireteam>() {
                            @Override
                            public void done(Fireteam fireteam, ParseException e) {
                                if (e == null) {
                                    LOGD(TAG, "[onJoin] Attempting to start fireteam: " + fireteam.getId());
                                    startFireteamView(fireteam.getId());
                                } else {
                                    LOGE(TAG, "[onJoin] Join Confirm Error", e);
                                    // The dialog is guarded because the confirm reply can arrive
                                    // after the activity has been destroyed.
                                    if (!isDestroyed()) {
                                    showErrorDialog(R.string.error_joining_fireteam);
                                    }
                                }
                            }
                        });
                    } else if (fireteam.isInactive()) {
                        // No fireteam could be formed. After OK, the fireteam is recorded as a
                        // waitlist entry, which the ready-to-join receiver checks later; the
                        // activity list is refreshed if it is present, and the user returns to
                        // activity selection.
                        new AlertDialog.Builder(ActiveFireteamListActivity.this)
                            .setMessage(R.string.dialog_message_no_fireteams_available)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                    FireteamActivityWaitlistEntry.add(ActiveFireteamListActivity.this, fireteam);
                                    if (getSupportFragmentManager().findFragmentByTag(FireteamActivityListFragment.TAG) != null) {
                                        ((FireteamActivityListFragment)getSupportFragmentManager().findFragmentByTag(FireteamActivityListFragment.TAG)).onRefresh(); //Force check for refresh
                                    }
                                    startFireteamActivitySelect();
                                }
                        }).create().show();
                    } else if (fireteam.isActive()) {
                        startFireteamView(fireteam.getId());
                    }
                } else {
                    LOGE(TAG, "[onJoin] Error attempting to Join Fireteam", e);
                    showErrorDialog(R.string.error_joining_fireteam);
                }
                // Runs once the join reply has been handled, which is before any nested confirm
                // call returns.
                onLoadingFinish();
            }
        });
    }

    private class FireteamReadyToJoinReceiver extends BroadcastReceiver {
        public FireteamReadyToJoinReceiver(){super();}

        @Override
        public void onReceive(Context context, Intent intent) {
            LOGD(TAG, "[PUSH:LOBBY] OnReceive Handled: " + intent.getAction());

            String fireteamId;
            String activityId;

            // The IDs come either directly from intent extras or from the push payload parsed by
            // PushData.
            if (intent.hasExtra("fireteamId") && intent.hasExtra("activityId")) {
                fireteamId = intent.getStringExtra("fireteamId");
                activityId = intent.getStringExtra("activityId");
            } else {
                PushData pushData = new PushData(context, intent);
                fireteamId = pushData.getFireteamId();
                activityId = pushData.getActivityId();
            }

            // Prompts only when a local waitlist entry matches the activity and the current user
            // is not already in a fireteam; the 400 ms vibration draws attention to the prompt.
            if (FireteamActivityWaitlistEntry.exists(context, activityId) && ! User.getCurrent().isInFireteam()) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(400);

                showConfirmJoinDialog(fireteamId, activityId);
            }

            // The broadcast is aborted whether or not a prompt was shown, so lower-priority
            // receivers never see this push while this screen is resumed.
            abortBroadcast();
        }
    }

    /**
     * Join confirms the seat and opens the fireteam view. Cancel releases the seat and drops the
     * waitlist entry, so later pushes for this activity no longer prompt.
     */
    private void showConfirmJoinDialog(final String fireteamId, final String activityId) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.label_join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Fireteam.joinConfirmInBackground(fireteamId, new FunctionCallback<Fireteam>() {
                            @Override
                            public void done(Fireteam fireteam, ParseException e) {
                                if (e == null) {
                                    startFireteamView(fireteamId, true);
                                } else {
                                    // This exact server message means the seat was released before
                                    // the confirm, so it gets the no-longer-exists message instead
                                    // of the generic one.
                                    if (e.getMessage().equals("Guardian is not in waitlist")) {
                                        showErrorDialog(R.string.error_fireteam_no_longer_exists);
                                    } else {
                                        LOGE(TAG, "Fireteam.joinConfirmInBackground Failed", e);
                                        showErrorDialog(R.string.error_joining_fireteam);
                                    }
                                }
                            }
                        });
                        // Dismissal does not wait for the confirm reply; the callback opens the
                        // view or shows an error on its own.
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The cancel call takes no callback, and the local entry is removed
                        // without waiting for or depending on the server result.
                        Fireteam.joinCancelInBackground(fireteamId);
                        FireteamActivityWaitlistEntry.remove(ActiveFireteamListActivity.this, activityId);
                        dialogInterface.dismiss();
                    }
                })
                .setTitle(R.string.dialog_title_fireteam_is_go)
                .setMessage(R.string.dialog_message_fireteam_ready)
                .create()
                .show();
    }
}

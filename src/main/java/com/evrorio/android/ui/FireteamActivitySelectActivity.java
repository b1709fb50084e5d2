/*
 * An Android screen that lists fireteam activities and routes the user into a join, a waitlist or
 * an existing fireteam. onCreate either hands off at once to the user's active fireteam or sets up
 * the list fragment, a high-priority ordered-broadcast receiver and, if needed, a Bungie
 * membership refresh. onResume shows at most one of the welcome, confirm-join or news dialogs,
 * then registers the event bus and the receiver; onPause undoes both. When an activity is picked
 * in the list fragment, this class chooses a dialog or screen from local waitlist state and user
 * state. A submitted join request is sent in the background, and the returned fireteam's state and
 * waitlist size decide whether it confirms, waitlists or opens the fireteam.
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
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import com.evrorio.android.R;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.FireteamActivityWaitlistEntry;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.News;
import com.evrorio.android.model.User;
import com.evrorio.android.receiver.PushData;
import com.evrorio.android.service.BungieUpdateGuardiansTask;
import com.evrorio.android.service.BungieUpdateMembershipTask;
import com.evrorio.android.util.BusUtils;
import com.evrorio.android.util.LogUtils;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.util.List;
import java.util.TimeZone;

import static com.evrorio.android.util.LogUtils.LOGD;
import static com.evrorio.android.util.LogUtils.LOGE;

/**
 * Implements both listener interfaces, so the list fragment reports activity selection and
 * settings clicks here, and the join dialog reports its submitted choices here.
 */
public class FireteamActivitySelectActivity extends BaseActivity implements
        FireteamActivityListFragment.OnInteractionListener,
        FireteamActivityJoinDialog.OnInteractionListener {

    public static final String TAG = LogUtils.makeLogTag(FireteamActivitySelectActivity.class);

    /**
     * These keys are read from the launching intent in onCreate and also from ready-to-join
     * broadcasts in FireteamReadyToJoinReceiver, so both senders must use the same names.
     */
    public static final String EXTRA_SHOW_WELCOME   = "show_welcome";
    public static final String EXTRA_SHOW_CONFIRM_JOIN = "show_confirm_join";
    public static final String EXTRA_FIRETEAM_ID    = "fireteamId";
    public static final String EXTRA_ACTIVITY_ID    = "activityId";
    public static final String EXTRA_LOAD_FROM_BUNGIE = "load_from_bungie";

    /**
     * Both dialogs are kept as fields only so the show methods can skip building a second copy
     * while one is already on screen.
     */
    private FireteamActivityJoinDialog  mJoinDialog;
    private AlertDialog                 mJoinConfirmDialog;
    private String mFireteamId;
    private String mActivityId;
    /**
     * mShowWelcome and mJoinConfirm are one-shot flags taken from the launch intent and cleared
     * after their first use in onResume. On recreation they are not re-read, so they keep their
     * false defaults.
     */
    private Boolean mShowWelcome = false;
    private Boolean mJoinConfirm = false;
    /**
     * Distinguishes the first onResume after onCreate from later resumes. A new instance starts at
     * true again, so a recreated screen also skips one refresh.
     */
    private Boolean mJustCreated = true;
    private FireteamActivityListFragment mActivityListFragment;

    /**
     * Receiver and filter stay null when onCreate takes the active-fireteam branch, which is why
     * onResume and onPause null-check them.
     */
    private BroadcastReceiver mFireteamReadyToJoinReceiver;
    private IntentFilter mFireteamReadyToJoinFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actionbar);

        // With an active fireteam already known, no receiver, filter or list fragment is set up at
        // all.
        if (User.getCurrent().isInFireteam() && User.getCurrent().getActiveFireteam() != null) {
            startFireteamView(User.getCurrent().getActiveFireteam().getId());
        } else {
            // Prepare the broadcast receiver
            mFireteamReadyToJoinFilter = new IntentFilter("com.evrorio.android.intent.FIRETEAM_READY_TO_JOIN.RECEIVE");
            // The filter's priority orders this receiver ahead of lower-priority receivers of the
            // same ordered broadcast, and abortBroadcast in onReceive then keeps those receivers
            // from seeing it.
            mFireteamReadyToJoinFilter.setPriority(100);
            mFireteamReadyToJoinReceiver = new FireteamReadyToJoinReceiver();

            // Extras are read and the fragment is added only on a fresh start. After recreation
            // the fragment manager has already restored the list fragment, so it is looked up by
            // tag instead of being added a second time.
            if (savedInstanceState == null) {
                mShowWelcome = getIntent().getBooleanExtra(EXTRA_SHOW_WELCOME, false);
                mJoinConfirm = getIntent().getBooleanExtra(EXTRA_SHOW_CONFIRM_JOIN, false);
                mFireteamId = getIntent().getStringExtra(EXTRA_FIRETEAM_ID);
                mActivityId = getIntent().getStringExtra(EXTRA_ACTIVITY_ID);

                Boolean loadFromBungie = getIntent().getBooleanExtra(EXTRA_LOAD_FROM_BUNGIE, false);

                // Starts a refresh when no membership id is stored, whether null or empty, or when
                // the caller asks for one. onLoadingStart shows progress first, and the task's
                // result comes back through the bus handler below.
                if (User.getCurrent().getBungieMembershipId() == null
                    || User.getCurrent().getBungieMembershipId().isEmpty()
                    || loadFromBungie) {
                    onLoadingStart();
                    new BungieUpdateMembershipTask(this).execute();
                }

                mActivityListFragment = FireteamActivityListFragment.newInstance();

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.root_container, mActivityListFragment, FireteamActivityListFragment.TAG)
                        .commit();
            } else {
                mActivityListFragment = (FireteamActivityListFragment) getSupportFragmentManager()
                        .findFragmentByTag(FireteamActivityListFragment.TAG);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events reach this screen only
        // while it is resumed.
        BusUtils.getInstance().register(this);

        // Only one dialog is chosen per resume: welcome first, then confirm-join if both ids are
        // present, else the unread-news check. Each flag is cleared after use, so later resumes
        // fall through to news.
        if (mShowWelcome) {
            showWelcomeDialog();
            mShowWelcome = false;
        } else if (mJoinConfirm && mFireteamId != null && mActivityId != null){
            showConfirmJoinDialog(mFireteamId, mActivityId);
            mJoinConfirm = false;
        } else {
            showNewsDialog();
        }

        // Prepare for any broadcasts
        if (mFireteamReadyToJoinReceiver != null && mFireteamReadyToJoinFilter != null) {
            // Registration happens on every resume and is paired with the unregister in onPause.
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // so the two must stay balanced.
            registerReceiver(mFireteamReadyToJoinReceiver, mFireteamReadyToJoinFilter);
        }

        // If we're not coming from onCreate, then we need to refresh list and any
        // joinable fireteams
        if(mJustCreated == false
                && getSupportFragmentManager().findFragmentByTag(FireteamActivityListFragment.TAG) != null) {
            ((FireteamActivityListFragment) getSupportFragmentManager()
                    .findFragmentByTag(FireteamActivityListFragment.TAG)).onRefresh();
        } else {
            mJustCreated = false; // Reset 'just created'
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tear down broadcast for activity readiness
        if (mFireteamReadyToJoinReceiver != null) {
            unregisterReceiver(mFireteamReadyToJoinReceiver);
        }
        BusUtils.getInstance().unregister(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Works on the framework fragment manager, not the support one. It pops back to
                // the entry named by the list fragment's tag, including that entry. With an empty
                // back stack it falls back to a normal back press.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    LOGD(TAG, "[onOptionsItemSelected] Popping backstack");

                    // Fully pop backstack to FireteamActivityListFragment
                    getFragmentManager().popBackStackImmediate(FireteamActivityListFragment.TAG,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    LOGD(TAG, "[onOptionsItemSelected] NOT popping backstack");
                    super.onBackPressed();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Subscribe
    @Override
    public void onBungieUpdateMembershipResponseEvent(BungieUpdateMembershipTask.ResponseEvent event) {
        super.onBungieUpdateMembershipResponseEvent(event);
    }

    /**
     * Same pattern for the guardians response: the annotation is declared here, and the superclass
     * does the work.
     */
    @Subscribe
    @Override
    public void onBungieUpdateGuardiansResponseEvent(BungieUpdateGuardiansTask.ResponseEvent event) {
        super.onBungieUpdateGuardiansResponseEvent(event);
    }

    /**
     * The branches are checked in order: a pending waitlist entry leads to confirm-join; a
     * non-pending entry offers to leave the waitlist; membership in a fireteam shows a notice; a
     * known membership id checks guardians, then hasActive; anything else loads the membership.
     * For example, a user with a non-pending entry who is also in a fireteam gets the waitlist
     * dialog, because that check comes first.
     */
    @Override
    public void onActivityTypeSelected(FireteamActivity activity, Boolean hasActive) {
        LOGD(TAG, "[onActivityTypeSeleted] Fireteam Activity Selected: "
                + activity.getName() + " | Has Active: " + hasActive.toString());

        User user = User.getCurrent();
        FireteamActivityWaitlistEntry entry = FireteamActivityWaitlistEntry.get(this, activity);

        if (entry != null && entry.isPending()) {
            LOGD(TAG, "[onActivityTypeSelected] Entry fireteam id: " + entry.getFireteamId());
            showConfirmJoinDialog(entry.getFireteamId(), entry.getActivityId());
        } else if (entry != null && entry.isPending() == false) {
            showOnWaitlistDialog(activity, entry.getFireteamId());
        } else if (user.isInFireteam()) {
            showAlreadyInFireteamDialog();
        } else if (user.getBungieMembershipId() != null && !user.getBungieMembershipId().isEmpty()) {
            // A zero guardian count blocks both the list and the join dialog until guardians are
            // loaded. hasActive then picks the full list over the join/create dialog.
            if (user.getGuardianCount() == 0) {
                showGuardiansNotLoaded();
            } else if (hasActive) {
                startFireteamList(activity);   // Show full list/details
            } else {
                showFireteamActivityActionDialog(activity);   // Show join/create dialog
            }

        } else {
            // Only the load is started here. The selection is not stored, so the user must pick
            // the activity again after the membership arrives.
            onLoadingStart(R.string.dialog_message_bungie_loading_membership);
            new BungieUpdateMembershipTask(this).execute();
        }
    }

    @Override
    public void onSettingsClicked() {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    @Override
    public void onActivityJoinSubmit(FireteamActivity activity, Guardian leader, Integer lookingFor, String difficulty, String checkpoint) {
        LOGD(TAG, "[onJoin] Difficulty: " + difficulty);

        onLoadingStart(R.string.dialog_message_searching_fireteams);

        // Players already with the leader: the fireteam size minus the leader and the players looked for
        int companions = activity.getSize() - lookingFor - 1;

        Fireteam.joinInBackground(activity, leader, companions,
                difficulty, checkpoint, new FunctionCallback<Fireteam>() {
            @Override
            public void done(final Fireteam fireteam, ParseException e) {
                if (e == null) {
                    LOGD(TAG, "[onJoin] Joining Fireteam in State: "
                            + fireteam.getState() + " with ID: " + fireteam.getId());
                    // A pending or inactive fireteam whose waitlist holds more than one entry is
                    // confirmed and opened. An inactive one with a waitlist of one or fewer shows
                    // the no-fireteams dialog. An active fireteam outside this branch is opened
                    // directly. Any other state only ends the loading indicator.
                    if (fireteam.isPending() || fireteam.isInactive()) {
                        if (fireteam.getWaitlist().getSize() > 1) {
                            Fireteam.joinConfirmInBackground(fireteam.getId(), new FunctionCallback<Fireteam>() {
                                @Override
                                public void done(Fireteam fireteam, ParseException e) {
                                    if (e == null) {
                                        LOGD(TAG, "[onJoin] Attempting to start fireteam: " + fireteam.getId());
                                        startFireteamView(fireteam.getId());
                                    } else {
                                        LOGE(TAG, "[onJoin] Join Confirm Error", e);
                                        // The confirm result arrives asynchronously, so the error
                                        // dialog is skipped if the activity was destroyed in the
                                        // meantime.
                                        if (!isDestroyed()) {
                                            showErrorDialog(R.string.error_joining_fireteam);
                                        }
                                    }
                                }
                            });
                        } else if (fireteam.isInactive()) {
                            new AlertDialog.Builder(FireteamActivitySelectActivity.this)
                                    .setMessage(R.string.dialog_message_no_fireteams_available)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();

                                            // Add fireteam to waitlist entries
                                            FireteamActivityWaitlistEntry.add(FireteamActivitySelectActivity.this, fireteam);
                                            // Refresh the activity list
                                            if (getSupportFragmentManager().findFragmentByTag(FireteamActivityListFragment.TAG) != null) {
                                                ((FireteamActivityListFragment)getSupportFragmentManager()
                                                        .findFragmentByTag(FireteamActivityListFragment.TAG))
                                                        .onRefresh();
                                            }
                                        }
                                    })
                                    .create().show();
                        } else if (fireteam.isActive()) {
                            startFireteamView(fireteam.getId());
                        }

                    } else if (fireteam.isActive()) {
                        startFireteamView(fireteam.getId());
                    }
                } else {
                    LOGE(TAG, "[onJoin] Error attempting to Join Fireteam", e);
                    showErrorDialog(R.string.error_joining_fireteam);
                }

                // Runs after both outcomes. In the nested-confirm case it runs as soon as that
                // request is sent, so the loading indicator ends before the confirm result comes
                // back.
                onLoadingFinish();
            }
        });
    }

    /**
     * Handles ready-to-join broadcasts only while registered, which is between onResume and
     * onPause.
     */
    private class FireteamReadyToJoinReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            LOGD(TAG, "[PUSH:LOBBY] OnReceive Handled: " + intent.getAction());

            String fireteamId, activityId;

            // Explicit extras win only when both ids are present. Otherwise both ids are taken
            // from the push payload through PushData.
            if (intent.hasExtra(EXTRA_FIRETEAM_ID)
                    && intent.hasExtra(EXTRA_ACTIVITY_ID)) {
                fireteamId = intent.getStringExtra(EXTRA_FIRETEAM_ID);
                activityId = intent.getStringExtra(EXTRA_ACTIVITY_ID);
            } else {
                PushData data = new PushData(context, intent);
                fireteamId = data.getFireteamId();
                activityId = data.getActivityId();
            }

            // if on waitlist, and not in a fireteam
            if (FireteamActivityWaitlistEntry.exists(context, activityId)
                    && !User.getCurrent().isInFireteam()) {

                // Vibrates for 400 milliseconds to draw attention before the confirm dialog
                // appears.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(400);

                showConfirmJoinDialog(fireteamId, activityId);
            }

            // Called on every path, including when no dialog was shown, so lower-priority
            // receivers never get this broadcast while the screen is resumed.
            abortBroadcast();
        }
    }

    /**
     * Asks whether to leave the waitlist. Yes removes the local entry (keyed here by the activity
     * object), refreshes the list and cancels the join on the server; No just cancels the dialog.
     */
    private void showOnWaitlistDialog(final FireteamActivity activity, final String fireteamId) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_message_already_on_waitlist)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FireteamActivityWaitlistEntry.remove(FireteamActivitySelectActivity.this, activity);
                        if (mActivityListFragment != null) {
                            mActivityListFragment.onRefresh();
                        }
                        Fireteam.joinCancelInBackground(fireteamId);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * The welcome string is parsed as HTML, and after show() its links are made tappable.
     */
    private void showWelcomeDialog() {
        String message = getString(R.string.dialog_message_welcome);
        Spanned html = Html.fromHtml(message);

        AlertDialog d = new AlertDialog.Builder(FireteamActivitySelectActivity.this)
                .setTitle(R.string.dialog_title_welcome)
                .setMessage(html)
                .setPositiveButton(R.string.label_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Chained here because onResume skips the news check whenever it shows the
                        // welcome dialog, so news still follows welcome.
                        showNewsDialog();
                    }
                })
                .create();

        d.show();

        // Make the textview clickable. Must be called after show()
        TextView msg = (TextView) d.findViewById(android.R.id.message);
        Linkify.addLinks(msg, Linkify.WEB_URLS |
                Linkify.EMAIL_ADDRESSES |
                Linkify.PHONE_NUMBERS |
                Linkify.MAP_ADDRESSES);
        msg.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showNewsDialog() {

        // Only the first unread item is shown. News is marked read only when OK is tapped, so
        // dismissing the dialog with back leaves it unread, and it can come back on the next
        // resume.
        News.getUnreadNewsInBackground(this, new FindCallback<News>() {
            @Override
            public void done(List<News> list, ParseException e) {
                if (e == null) {
                    // Only throw up a dialog if we need to
                    if (list.size() > 0) {
                        News news = list.get(0);

                        String title = getString(R.string.dialog_title_news);
                        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

                        // News time in UTC for the debug log
                        DateFormat utcDateTimeFormat = DateFormat.getDateTimeInstance();
                        // The UTC formatter is used only for the debug log. The title uses the
                        // default time zone, in medium date style.
                        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        LOGD(TAG, "[showNewsDialog] News Time: " + utcDateTimeFormat.format(news.getCreatedAt()));

                        new AlertDialog.Builder(FireteamActivitySelectActivity.this)
                                .setTitle(String.format(title, dateFormat.format(news.getCreatedAt())))
                                .setMessage(news.getMessage())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        News.markLastReadNow(FireteamActivitySelectActivity.this);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        LOGD(TAG, "[showNewsDialog] No news to show");
                    }
                } else {
                    // Something went wrong.
                    LOGE(TAG, "Error retrieving unread news", e);
                }
            }
        });
    }

    /**
     * Made non-cancelable, so leaving the dialog always goes through OK, which starts a membership
     * reload with a loading indicator.
     */
    private void showGuardiansNotLoaded() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_guardians_not_loaded)
                .setMessage(R.string.dialog_message_guardians_not_loaded)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        onLoadingStart();
                        new BungieUpdateMembershipTask(FireteamActivitySelectActivity.this).execute();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void showAlreadyInFireteamDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_message_already_in_fireteam)
                .setPositiveButton(R.string.label_goto_fireteam, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // The user is reloaded before the active fireteam is read. If that
                        // fireteam is still null, the dialog just closes and an error is logged.
                        User.reload();
                        Fireteam f = User.getCurrent().getActiveFireteam();
                        if (f != null) {
                            startFireteamView(f.getId());
                        } else {
                            LOGE(TAG, "[showAlreadyInFireteamDialog] User doesn't have an active fireteam as expected.");
                        }
                    }
                })
                .create().show();
    }

    private void showFireteamActivityActionDialog(FireteamActivity activity) {
        LOGD(TAG, "[showFireteamActivityActionDialog] Show dialog");
        // Avoid creating multiple instances of dialog.
        if (mJoinDialog == null || mJoinDialog.getDialog() == null || !mJoinDialog.getDialog().isShowing()) {
            mJoinDialog = FireteamActivityJoinDialog.newInstance(activity);
            mJoinDialog.show(getFragmentManager(), FireteamActivityJoinDialog.TAG);
        }
    }

    private void showConfirmJoinDialog(final String fireteamId, final String activityId) {
        LOGD(TAG, "[showConfirmJoinDialog] Fireteam Id: " + fireteamId);

        // Avoid creating multiple instances of dialog.
        if (mJoinConfirmDialog == null || !mJoinConfirmDialog.isShowing()) {
            mJoinConfirmDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.label_join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The dialog is dismissed right after this request is sent, before the
                        // result. On success the local entry is removed by activity id and the
                        // fireteam opens; on failure the entry is kept and an error is shown.
                        Fireteam.joinConfirmInBackground(fireteamId, new FunctionCallback<Fireteam>() {
                            @Override
                            public void done(Fireteam fireteam, ParseException e) {
                                if (e == null) {
                                    FireteamActivityWaitlistEntry.remove(FireteamActivitySelectActivity.this, activityId);
                                    startFireteamView(fireteamId, true);
                                } else {
                                    LOGE(TAG, "Fireteam.joinConfirmInBackground Failed", e);
                                    showErrorDialog(R.string.error_joining_fireteam);
                                }
                            }
                        });

                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Remove the waitlist entry for fireteam
                        FireteamActivityWaitlistEntry.remove(FireteamActivitySelectActivity.this, activityId);
                        // Cancel the join for the fireteam
                        Fireteam.joinCancelInBackground(fireteamId);

                        // Dismiss the dialog
                        dialogInterface.dismiss();

                        if (mActivityListFragment != null) {
                            mActivityListFragment.onRefresh();
                        }
                    }
                })
                .setTitle(R.string.dialog_title_fireteam_is_go)
                .setMessage(R.string.dialog_message_fireteam_ready)
                .create();

            mJoinConfirmDialog.show();
        }
    }
}

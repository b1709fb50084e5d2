/*
 * Shows one fireteam. It loads the fireteam by the id in the launching intent, fills a header with
 * the activity's banner, icon, name and details, and lists its guardians through
 * GuardianListFireteamAdapter. Swipe, the menu, resumes after the first, push broadcasts and
 * dialog actions refetch the fireteam and pass it to updateView. updateView compares the new
 * member level with the stored one, then shows a disbanded or removed dialog or redraws the list,
 * header button and status line. While resumed, the screen listens on the event bus for Xbox Live
 * message results and registers an ordered-broadcast receiver for fireteam pushes; onPause
 * releases both.
 */
package com.evrorio.android.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrorio.android.R;
import com.evrorio.android.base.BaseDialogFragment;
import com.evrorio.android.base.GenericCallback;
import com.evrorio.android.model.Console;
import com.evrorio.android.model.Fireteam;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.model.FireteamActivityWaitlistEntry;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.ReservedGuardianHolder;
import com.evrorio.android.model.User;
import com.evrorio.android.receiver.PushData;
import com.evrorio.android.service.XBLConnection;
import com.evrorio.android.util.BusUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.squareup.otto.Subscribe;

import static com.evrorio.android.util.LogUtils.LOGD;
import static com.evrorio.android.util.LogUtils.LOGE;
import static com.evrorio.android.util.LogUtils.makeLogTag;

/**
 * Screen for one fireteam. mFireteamUserState holds the current user's member level from
 * Fireteam.getMemberLevel and drives the header button, row taps, back handling and the status
 * line. MATCHMADE_LEADER gets the same Leave button as MEMBER.
 */
public class FireteamViewActivity extends BaseActivity
        implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener,
        FireteamLeaveDialog.OnInteractionListener,
        FireteamGuardianActionDialog.OnInteractionListener,
        FireteamGuardianReserveDialog.OnInteractionListener {
    /**
     * Log tag passed to every LOGD and LOGE call in this screen.
     */
    public static final String TAG = makeLogTag(FireteamViewActivity.class);
    /**
     * Intent extra holding the fireteam's id. Without it, onCreate shows the error layout in the
     * header and never loads anything, so mFireteam stays null.
     */
    public static final String EXTRA_FIRETEAM_ID = "FIRETEAM_ID";
    /**
     * Intent extra that, when true, lets onCreate offer or auto-send an Xbox Live invite request
     * once the fireteam has loaded. It defaults to false when absent.
     */
    public static final String EXTRA_JUST_CONFIRMED = "JUST_CONFIRMED";
    /**
     * Tags set on the header button and read back in onClick and removeHeaderButton. LEAVE and
     * DISBAND both open the leave dialog; FULL is added disabled.
     */
    private static final String LEAVE_BUTTON_TAG = "LEAVE_BUTTON";
    private static final String DISBAND_BUTTON_TAG = "DISBAND_BUTTON";
    private static final String JOIN_BUTTON_TAG = "JOIN_BUTTON";
    private static final String FULL_BUTTON_TAG = "FULL_BUTTON";
    /**
     * Tag of the button currently in the header, so removeHeaderButton can find it. Each
     * addHeaderButton call overwrites it.
     */
    private String mCurrentButtonTag;
    private RelativeLayout mHeaderContainer;
    private ListView mGuardiansList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Fireteam being shown. It is null until the first fetch succeeds, which is why reloadFireteam
     * and the push receiver check it. Reloads, guardian removal and reservation replace it with
     * the copy returned by the server.
     */
    private Fireteam mFireteam;
    /**
     * Current user's member level from the last redraw. It keeps the int default until the first
     * fetch in onCreate sets it.
     */
    private int mFireteamUserState;
    private BroadcastReceiver mXblConnectReceiver;
    private BroadcastReceiver mPushReceiver;
    private XBLConnection mXblConnection;
    /**
     * True until the first onResume. onCreate already fetches the fireteam, so the resume that
     * follows creation only clears this flag; every later resume reloads.
     */
    private boolean mCreate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fireteam_view);
        setDisplayHomeAsUpEnabled(true);
        setActionBarBackgroundAlpha(0);
        clearActionBarTitle();

        mHeaderContainer = (RelativeLayout) findViewById(R.id.header_container);

        mXblConnection = new XBLConnection(this);

        String fireteamId = getIntent().getStringExtra(EXTRA_FIRETEAM_ID);
        // Read here so the fetch callback can decide whether to handle the invite request.
        Boolean justConfirmed = getIntent().getBooleanExtra(EXTRA_JUST_CONFIRMED, false);

        if (fireteamId != null) {

            // The refresh layout is looked up only when an id is present. reloadFireteam and
            // updateView use it only after mFireteam has been set, which happens only through this
            // branch.
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_container);
            mSwipeRefreshLayout.setOnRefreshListener(this);

            // Asynchronous fetch. Any error shows the not-found dialog and nothing else is set up,
            // so mFireteam stays null and later reloads are no-ops.
            Fireteam.getInBackground(fireteamId, new GetCallback<Fireteam>() {
                @Override
                public void done(Fireteam fireteam, ParseException e) {
                    if (e != null) {
                        showFireteamNotFoundDialog();
                    } else {
                        mFireteam = fireteam;
                        // Sets the stored level before updateView runs. updateView then reads the
                        // same level from the same mFireteam, so the first draw never shows the
                        // removed dialog. Example: stored MEMBER, refreshed MEMBER, so the list is
                        // drawn.
                        mFireteamUserState = mFireteam.getMemberLevel(User.getCurrent().getId());
                        addHeader();
                        // Must run before updateView, which reads mGuardiansList and its adapter.
                        addList();
                        updateView(mFireteam);
                        // An invite request is sent or offered only right after confirmation, for
                        // a member on Xbox Live who is connected. Sending is silent when auto-send
                        // is on.
                        if (User.getCurrent().onXbl() && justConfirmed && mFireteamUserState == Fireteam.UserLevel.MEMBER
                                && mXblConnection.isConnected()) {
                            if (mXblConnection.getAutoSend()) {
                                sendXblMessage();
                            } else {
                                showSendInviteRequestDialog(true);
                            }
                        }

                        // Clears any waitlist entry kept for this fireteam's activity once the
                        // fireteam has been shown.
                        FireteamActivityWaitlistEntry.remove(FireteamViewActivity.this,
                                    fireteam.getActivity());
                    }
                }
            });

        } else {
            // The error layout replaces everything in the header container, including any button.
            mHeaderContainer.removeAllViews();
            LinearLayout errorView = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_fireteam_view_error, mHeaderContainer, false);
            mHeaderContainer.addView(errorView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fireteam_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow goes through onBackPressed, so members and leaders see the leave
                // dialog here too.
                onBackPressed();
                break;

            case R.id.menu_action_refresh:
                reloadFireteam();
                break;
        }
        // Returns true for every item, including unmatched ones.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row's Guardian comes from the list's adapter. Taps on the current user's own row
        // fall through and do nothing.
        Guardian guardian = (Guardian) adapterView.getItemAtPosition(position);
        if (!guardian.getParentId().equals(User.getCurrent().getId())) {
            switch (mFireteamUserState) {
                case Fireteam.UserLevel.MEMBER:
                    LOGD(TAG, "[FIRETEAM] User is a member");
                    // A member only reacts to the leader's row, and only on Xbox Live. A connected
                    // user gets the invite request dialog without the auto-send box; an
                    // unconnected user gets the connect prompt.
                    if (mFireteam.getLeaderId().equals(guardian.getParentId()) && User.getCurrent().onXbl()) {
                        if (mXblConnection.isConnected()) {
                            showSendInviteRequestDialog(false);
                        } else {
                            showXblNotConnectedDialog();
                        }
                    }
                    break;
                case Fireteam.UserLevel.LEADER:
                    LOGD(TAG, "[FIRETEAM] User is a Leader");
                    BaseDialogFragment dialog;
                    String tag;
                    // For a leader, an open slot opens the reserve dialog, which calls back
                    // onReserve. A filled slot opens the action dialog with the row position,
                    // which later comes back through onRemove, onMessage or onViewDetails.
                    if (guardian.isOpen()) {
                        dialog = FireteamGuardianReserveDialog.newInstance();
                        tag = FireteamGuardianReserveDialog.TAG;
                    } else {
                        dialog = FireteamGuardianActionDialog.newInstance(mFireteam, guardian, position);
                        tag = FireteamGuardianActionDialog.TAG;
                    }
                    dialog.show(getFragmentManager(), tag);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both tags open the same dialog; FireteamLeaveDialog receives the level and the matchmade
        // flag, and onLeaveFireteam chooses between leaving and disbanding text.
        if (v.getTag().equals(LEAVE_BUTTON_TAG) || v.getTag().equals(DISBAND_BUTTON_TAG)) {
            showLeaveFireteamDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Any membership level sends back presses through the leave dialog, so leaving the screen
        // means leaving the fireteam. Only a guest navigates back directly.
        if (mFireteamUserState != Fireteam.UserLevel.GUEST) {
            showLeaveFireteamDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the action bar to transparent on each return to the screen.
        setActionBarBackgroundAlpha(0);
        // Example: first resume after onCreate has mCreate true, so it becomes false with no
        // reload. A later resume with a loaded fireteam reloads it.
        if (mFireteam != null && !mCreate) {
            reloadFireteam();
        } else {
            mCreate = false;
        }

        // Registration happens on each resume and is undone in onPause, so bus events and pushes
        // reach this screen only while it is in the foreground.
        BusUtils.getInstance().register(this);
        registerPushReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterPushReceiver();
        BusUtils.getInstance().unregister(this);
    }

    @Override
    public void onRefresh() {
        LOGD(TAG, "[onRefresh] Called");
        reloadFireteam();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For the web view's request, only an invalid URL is handled. Other results are ignored.
            case WebViewActivity.REQUEST_CODE:
                switch (resultCode) {
                    case WebViewActivity.RESULT_INVALID_URL:
                        Toast.makeText(this, R.string.error_invalid_url, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }

    @Override
    public void onLeaveFireteam() {
        String message;
        // Only a non-matchmade leader gets the disbanding text while the request runs; a member or
        // matchmade leader gets the leaving text.
        if (mFireteamUserState == Fireteam.UserLevel.LEADER && !mFireteam.isMatchMade()) {
            message = getString(R.string.dialog_message_disbanding_fireteam);
        } else {
            message = getString(R.string.dialog_message_leaving_fireteam);
        }
        onLoadingStart(message);
        // Asks the server to remove the current user from the fireteam. The callback's returned
        // fireteam is not used.
        mFireteam.removeMember(User.getCurrent(), new FunctionCallback<Fireteam>() {
            @Override
            public void done(Fireteam fireteam, ParseException e) {
                // A failed leave keeps the screen open and shows the error.
                if (e != null) {
                    onLoadingFinish();
                    showErrorDialog();
                    return;
                }
                // After a successful leave, the current user is refetched. Whatever the fetch
                // result, the loading indicator closes, activity selection starts and this screen
                // finishes.
                User.getCurrent().fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        onLoadingFinish();
                        startFireteamActivitySelect();
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onRemove(int position) {
        // The position from the action dialog is used to look the guardian up again in the list
        // before asking for confirmation.
        Guardian g = (Guardian) mGuardiansList.getItemAtPosition(position);
        showRemoveGuardianDialog(g);
    }

    @Override
    public void onMessage(int position) {
        Guardian g = (Guardian) mGuardiansList.getItemAtPosition(position);
    }

    @Override
    public void onViewDetails(int position) {
        Guardian g = (Guardian) mGuardiansList.getItemAtPosition(position);
    }

    /**
     * The class and level come from the reserve dialog. On success the returned fireteam replaces
     * mFireteam and the view is redrawn, which updates the list and may add the Full button for a
     * guest.
     */
    @Override
    public void onReserve(String klass, int level) {
        ReservedGuardianHolder rg = new ReservedGuardianHolder(klass, level);
        onLoadingStart(R.string.dialog_message_adding_guardian);
        mFireteam.addReservedGuardianInBackground(rg, new FunctionCallback<Fireteam>() {
            @Override
            public void done(Fireteam fireteam, ParseException e) {
                onLoadingFinish();
                if (e == null) {
                    mFireteam = fireteam;
                    updateView(mFireteam);
                } else {
                    // Matches the server's exact message text. A full fireteam gets a dialog that
                    // only dismisses, because gotoList is false; any other error is logged and
                    // shown as a toast.
                    if (e.getMessage().equals("Fireteam is full")) {
                        showFireteamFullDialog(false);
                    } else {
                        LOGE(TAG, getString(R.string.error_add_guardian_failed), e);
                        Toast.makeText(FireteamViewActivity.this, R.string.error_add_guardian_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Bus subscriber for Xbox Live results, active only between onResume and onPause. Only the
     * "action_message" action shows a snackbar: success names the leader, failure shows the
     * message error text.
     */
    @Subscribe
    public void XblMessageTaskResponseHandler(XBLConnection.ResponseEvent event) {
        String action = event.action;
        Boolean result = event.result;
        LOGD(TAG, "[XblMessageTaskResponseHandler] Response received for action: " + action);
        if (action.equals("action_message")) {
            showLongSnackbar(result ?
                String.format(getString(R.string.dialog_message_xbl_send_invite_request_success), mFireteam.getLeaderName()) :
                getString(R.string.error_xbl_test_message_failed));
        }
    }

    /**
     * Runs once, from the first successful fetch in onCreate. Reloads do not refresh the banner,
     * icon, name or details.
     */
    private void addHeader() {
        ImageView banner = (ImageView) findViewById(R.id.header_banner);
        // The banner is cached on disk and falls back to the generic activity drawable when
        // loading fails.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.activity_generic)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().displayImage(mFireteam.getActivity().getMetaImageUrl(), banner, options);

        ImageView icon = (ImageView) findViewById(R.id.icon);
        icon.setImageResource(mFireteam.getActivity().getIconResId(FireteamViewActivity.this, FireteamActivity.ICON_LARGE));

        TextView name = (TextView) findViewById(R.id.name);
        name.setText(mFireteam.getActivityName());

        TextView details = (TextView) findViewById(R.id.details);
        details.setText(mFireteam.getDetails());
    }

    /**
     * Removes the previous header button first, so the header holds at most one button. The new
     * one is sized from the medium button dimensions and pinned to the right edge, vertically
     * centred. Its tag is stored for the next removal.
     */
    private void addHeaderButton(String tag, int stringResource, int layoutId, boolean enabled) {
        removeHeaderButton();
        Button headerButton = (Button) getLayoutInflater().inflate(layoutId, mHeaderContainer, false);
        headerButton.setTextAppearance(this, R.style.Button_Base_Medium);
        headerButton.setTag(tag);
        headerButton.setText(stringResource);
        headerButton.setOnClickListener(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.button_med_width),
                getResources().getDimensionPixelSize(R.dimen.button_med_height));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        headerButton.setLayoutParams(lp);
        headerButton.setEnabled(enabled);
        mHeaderContainer.addView(headerButton);
        mCurrentButtonTag = tag;
    }

    private void removeHeaderButton() {
        // When no view in the header carries the stored tag, nothing is removed.
        Button oldButton = (Button) mHeaderContainer.findViewWithTag(mCurrentButtonTag);
        if (oldButton != null) {
            ((RelativeLayout)oldButton.getParent()).removeView(oldButton);
        }
    }

    private void addList() {
        Resources res = getResources();
        mGuardiansList = (ListView) findViewById(R.id.guardians_list);
        // The divider uses the theme background colour, so rows appear separated by gaps.
        mGuardiansList.setDivider(new ColorDrawable(res.getColor(R.color.theme_background)));
        mGuardiansList.setDividerHeight((int) res.getDimension(R.dimen.lobby_list_divider));
        mGuardiansList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // empty implementation
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only when the list is scrolled fully to the top.
                // Example: scrolled 10 pixels into the first row gives listTop -10, so refresh is
                // disabled and the swipe scrolls the list instead. An empty list counts as top.
                int listTop = (mGuardiansList == null || mGuardiansList.getChildCount() == 0) ? 0 : mGuardiansList.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0 && (listTop >= 0)));
            }
        });
        // Row taps go to onItemClick.
        mGuardiansList.setOnItemClickListener(this);
    }

    /**
     * Reload with no follow-up callback.
     */
    private void reloadFireteam() {
        reloadFireteam(null);
    }

    private void reloadFireteam(final GenericCallback callback) {
        // Before the fireteam has loaded this does nothing, not even the spinner.
        if (mFireteam != null) {
            mSwipeRefreshLayout.setRefreshing(true);
            Fireteam.getInBackground(mFireteam.getId(), new GetCallback<Fireteam>() {
                @Override
                public void done(final Fireteam fireteam, ParseException e) {
                    // A failed or empty fetch starts activity selection without calling finish on
                    // this screen.
                    if (e != null || fireteam == null) {
                        LOGE(TAG, "Unable to find Fireteam", e);
                        startFireteamActivitySelect();
                    } else {
                        // Views are not touched once the activity is destroyed. The callback runs
                        // only after a successful redraw.
                        if (!isDestroyed()) {
                            mFireteam = fireteam;
                            updateView(fireteam);
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    }
                    // The spinner stops in every branch, including the destroyed and failed cases.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private void updateView(final Fireteam fireteam) {
        // This reads the level from mFireteam, not from the fireteam argument, and compares it
        // with the stored mFireteamUserState, then stores it. Only a change from MEMBER to GUEST
        // shows the removed dialog.
        int refreshedUserState = mFireteam.getMemberLevel(User.getCurrent().getId());
        // Disbanding is checked first, so a disbanded fireteam shows its dialog regardless of any
        // level change.
        if (fireteam.isDisbanded()) {
            mSwipeRefreshLayout.setRefreshing(false);
            showFireteamDisbandedDialog();
        } else if (refreshedUserState != mFireteamUserState &&
                mFireteamUserState == Fireteam.UserLevel.MEMBER &&
                refreshedUserState == Fireteam.UserLevel.GUEST) {
            mSwipeRefreshLayout.setRefreshing(false);
            showRemovedFromFireteamDialog();
        } else {
            mFireteamUserState = refreshedUserState;
            // The first redraw creates the adapter from mFireteam. Later redraws clear it and
            // refill it with rows built from the fireteam argument.
            GuardianListFireteamAdapter adapter = (GuardianListFireteamAdapter) mGuardiansList.getAdapter();
            if (adapter != null) {
                adapter.clear();
                adapter.addAll(GuardianListFireteamAdapter.createList(fireteam));
                adapter.notifyDataSetChanged();
            } else {
                mGuardiansList.setAdapter(GuardianListFireteamAdapter.getInstance(this, mFireteam));
            }
            // MEMBER and MATCHMADE_LEADER get Leave and LEADER gets Disband. A guest gets a disabled
            // Full button only when the fireteam is full.
            switch(mFireteamUserState) {
                case Fireteam.UserLevel.MEMBER:
                    addHeaderButton(LEAVE_BUTTON_TAG, R.string.label_leave, R.layout.button_negative, true);
                    break;
                case Fireteam.UserLevel.LEADER:
                    addHeaderButton(DISBAND_BUTTON_TAG, R.string.label_disband, R.layout.button_negative, true);
                    break;
                case Fireteam.UserLevel.MATCHMADE_LEADER:
                    addHeaderButton(LEAVE_BUTTON_TAG, R.string.label_leave, R.layout.button_negative, true);
                    break;
                default:
                    // A guest gets no new button when the fireteam is not full, and no
                    // removeHeaderButton call is made in that case.
                    if (mFireteam.isFull()) {
                        addHeaderButton(FULL_BUTTON_TAG, R.string.label_full, R.layout.button_negative, false);
                    }
                    break;
            }
            // Status line under the header, filled below.
            TextView fireteamMessage = (TextView)findViewById(R.id.fireteam_message);
            String line = null;
            // An inactive fireteam always shows the pending text. An active one shows text only
            // for members and leaders, and a guest leaves the view as it was.
            if (mFireteam.isActive()) {
                if (mFireteamUserState == Fireteam.UserLevel.MEMBER) {
                    if (User.getCurrent().onXbl()) {
                        line = getString(R.string.label_join_fireteam_member_xbl);
                    } else {
                        line = getString(R.string.label_join_fireteam_member_psn);
                    }
                    // The member text gets the leader's name; the Xbox Live and PlayStation
                    // Network versions differ only in which string resource is used.
                    line = String.format(line, mFireteam.getLeaderName());
                } else if (mFireteamUserState == Fireteam.UserLevel.MATCHMADE_LEADER) {
                    // Both leader texts get the console's network value substituted in.
                    line = (String.format(getString(R.string.label_join_fireteam_leader_member), mFireteam.getConsole().network));
                } else if (mFireteamUserState == Fireteam.UserLevel.LEADER) {
                    line = (String.format(getString(R.string.label_join_fireteam_leader), mFireteam.getConsole().network));
                }
            } else {
                line = getString(R.string.label_fireteam_pending);
            }
            // When line stays null (an active fireteam and a guest), the view keeps its previous
            // text and visibility.
            if (line != null) {
                fireteamMessage.setText(Html.fromHtml(line));
                fireteamMessage.setVisibility(View.VISIBLE);
            }
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The existing fragment is looked up by tag first, so repeated back presses or button taps
     * don't stack leave dialogs. The transaction goes on the back stack.
     */
    private void showLeaveFireteamDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(FireteamLeaveDialog.TAG);
        if (prev == null) {
            ft.addToBackStack(null);
            FireteamLeaveDialog leaveDialog = FireteamLeaveDialog.newInstance(mFireteam.isMatchMade(), mFireteamUserState);
            leaveDialog.show(ft, FireteamLeaveDialog.TAG);
        }
    }

    /**
     * The button starts activity selection; this screen itself is not finished here.
     */
    private void showFireteamNotFoundDialog() {
        (new AlertDialog.Builder(this))
                .setTitle(getString(R.string.dialog_title_fireteam_not_found))
                .setMessage(getString(R.string.dialog_message_fireteam_not_found))
                .setPositiveButton(getString(R.string.label_return_to_lobby), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startFireteamActivitySelect();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Confirming refetches the current user; activity selection starts whether or not the fetch
     * succeeds.
     */
    private void showFireteamDisbandedDialog() {
        (new AlertDialog.Builder(this))
                .setTitle(R.string.dialog_title_fireteam_disbanded)
                .setMessage(R.string.dialog_message_fireteam_disbanded)
                .setPositiveButton(R.string.label_back_to_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        User.getCurrent().fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                startFireteamActivitySelect();
                            }
                        });
                    }
                })
                .create()
                .show();
    }

    /**
     * Shown when the current user is no longer a member. Confirming refetches the user, then
     * starts activity selection regardless of the fetch result.
     */
    private void showRemovedFromFireteamDialog() {
        (new AlertDialog.Builder(this))
                .setTitle(R.string.dialog_title_fireteam_leader_removed)
                .setMessage(R.string.dialog_message_fireteam_leader_removed)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        User.getCurrent().fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException e) {
                                startFireteamActivitySelect();
                            }
                        });
                    }
                })
                .create()
                .show();
    }

    /**
     * When gotoList is false, as from onReserve, the button only dismisses.
     */
    private void showFireteamFullDialog(final boolean gotoList) {
        (new AlertDialog.Builder(this))
                .setMessage(R.string.dialog_message_join_fireteam_full)
                .setPositiveButton(R.string.label_goto_fireteam_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (gotoList) {
                            startFireteamActivitySelect();
                        }
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Confirmation for removing a guardian; the message and progress text use the guardian's
     * gamertag. Cancel just cancels the dialog.
     */
    private void showRemoveGuardianDialog(final Guardian g) {
        (new AlertDialog.Builder(this))
                .setTitle(R.string.dialog_title_remove_member)
                .setMessage(String.format(getString(R.string.dialog_message_remove_member), g.getGamertag()))
                .setPositiveButton(R.string.label_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onLoadingStart(String.format(getString(R.string.dialog_message_removing_member), g.getGamertag()));
                        // On success the returned fireteam replaces mFireteam and the list is
                        // redrawn; on failure a toast is shown. The loading indicator closes in
                        // both cases.
                        mFireteam.removeGuardian(g, new FunctionCallback<Fireteam>() {
                            @Override
                            public void done(Fireteam fireteam, ParseException e) {
                                if (e == null) {
                                    mFireteam = fireteam;
                                    updateView(fireteam);
                                } else {
                                    LOGE(TAG, "Remove Guardian Failed", e);
                                    Toast.makeText(FireteamViewActivity.this, R.string.error_remove_member_failed, Toast.LENGTH_LONG).show();
                                }
                                onLoadingFinish();
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * showAutoSend is true only on the just-confirmed path in onCreate. Then the checkbox is
     * visible and its state is saved as the auto-send preference, which onCreate reads the next
     * time to send silently.
     */
    private void showSendInviteRequestDialog(final boolean showAutoSend) {
        View view = getLayoutInflater().inflate(R.layout.dialog_xbl_send_invite_request, null, false);
        TextView message = (TextView)view.findViewById(R.id.message);
        final CheckBox autoSend = (CheckBox)view.findViewById(R.id.xbl_auto_send);

        if (showAutoSend) {
            autoSend.setVisibility(View.VISIBLE);
        } else {
            autoSend.setVisibility(View.GONE);
        }

        String msgBody = String.format(getString(R.string.dialog_message_xbl_send_invite_request), mFireteam.getLeaderName());
        message.setText(msgBody);
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_request_invite)
                .setView(view)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (showAutoSend) {
                            mXblConnection.setAutoSend(autoSend.isChecked());
                        }
                        sendXblMessage();
                        dialogInterface.dismiss();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Yes opens the Xbox Live login screen for a result; No opens a web page whose URL is
     * formatted with the leader's name, for the Xbox Live console.
     */
    private void showXblNotConnectedDialog() {
        (new AlertDialog.Builder(this))
                .setMessage(R.string.dialog_message_xbl_not_connected)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent loginWebview = new Intent(FireteamViewActivity.this, XboxLiveLoginActivity.class);
                startActivityForResult(loginWebview, XboxLiveLoginActivity.REQUEST_CODE);
                dialogInterface.dismiss();
            }
        })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        startWebViewForResult(String.format(getString(R.string.url_xbl_message), mFireteam.getLeaderName()), Console.XBOX_LIVE);
                    }
                })
                .create()
                .show();
    }

    /**
     * Sends the invite request text, formatted with the activity name, to the leader. A response
     * posted as XBLConnection.ResponseEvent is shown by XblMessageTaskResponseHandler.
     */
    private void sendXblMessage() {
        if (mXblConnection != null) {
            mXblConnection.sendMessage(mFireteam.getLeaderName(), String.format(getString(R.string.block_xbl_invite_request), mFireteam.getActivityName()));
        }
    }

    private void registerPushReceiver() {
        // The six push actions handled by the receiver below; each one is matched in its switch.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evrorio.android.intent.FIRETEAM_DISBANDED.RECEIVE");
        filter.addAction("com.evrorio.android.intent.BOOTED_FROM_FIRETEAM.RECEIVE");
        filter.addAction("com.evrorio.android.intent.USER_LEFT_FIRETEAM.RECEIVE");
        filter.addAction("com.evrorio.android.intent.USER_JOINED_FIRETEAM.RECEIVE");
        filter.addAction("com.evrorio.android.intent.FIRETEAM_FULL.RECEIVE");
        filter.addAction("com.evrorio.android.intent.FIRETEAM_LEADER_CHANGE.RECEIVE");
        // Ordered-broadcast priority. Together with abortBroadcast below, a handled push is not
        // delivered to lower-priority receivers while this screen is resumed.
        filter.setPriority(100);

        // A new receiver is created on each resume and unregistered in onPause.
        mPushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fetched up front and used only if the push is handled with vibration.
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                PushData data = new PushData(context, intent);
                LOGD(TAG, "[PUSH:FIRETEAMVIEW] OnReceive: " + intent.getAction());
                LOGD(TAG, "[PUSH:FIRETEAMVIEW] OnReceive Fireteam ID: " + data.getFireteamId());

                // Pushes for any other fireteam, or that come before the fireteam has loaded, are
                // ignored and not aborted, so later receivers still get them.
                if (data.getFireteamId() == null || mFireteam == null ||
                    !data.getFireteamId().equals(mFireteam.getObjectId())) {
                    return;
                }

                // Pushes caused by the current user's own gamertag are dropped and not aborted.
                if (data.getGamertag().equals(User.getCurrent().getGamertag())) {
                    return;
                }

                boolean handled = false;
                boolean vibrate = false;
                switch (intent.getAction()) {
                    case "com.evrorio.android.intent.FIRETEAM_DISBANDED.RECEIVE":
                        showFireteamDisbandedDialog();
                        handled = true;
                        vibrate = true;
                        break;
                    case "com.evrorio.android.intent.BOOTED_FROM_FIRETEAM.RECEIVE":
                        showRemovedFromFireteamDialog();
                        handled = true;
                        vibrate = true;
                        break;
                    case "com.evrorio.android.intent.FIRETEAM_LEADER_CHANGE.RECEIVE":
                        // Reloads first so mFireteam holds the new leader, then tells the user
                        // whether they are now the leader. The error callback does nothing, and a
                        // failed reload never calls it.
                        reloadFireteam(new GenericCallback() {
                            @Override
                            public void onSuccess() {
                                String text;
                                if (mFireteam.getLeader().equals(User.getCurrent())) {
                                    text = getString(R.string.dialog_message_fireteam_leader_is_you);
                                } else {
                                    text = getString(R.string.dialog_message_fireteam_leader_changed);
                                }
                                showLongSnackbar(text);
                            }

                            @Override
                            public void onError(String error) {

                            }
                        });
                        handled = true;
                        vibrate = true;
                        break;
                    case "com.evrorio.android.intent.USER_LEFT_FIRETEAM.RECEIVE":
                        // Snackbar with the gamertag from the push, then a reload so the list and
                        // button match the new membership.
                        showLongSnackbar(String.format(getString(R.string.dialog_message_fireteam_member_left), data.getGamertag()));
                        reloadFireteam();
                        handled = true;
                        vibrate = true;
                        break;
                    case "com.evrorio.android.intent.USER_JOINED_FIRETEAM.RECEIVE":
                        showLongSnackbar(String.format(getString(R.string.dialog_message_fireteam_member_joined), data.getGamertag()));
                        reloadFireteam();
                        handled = true;
                        vibrate = true;
                        break;
                    case "com.evrorio.android.intent.FIRETEAM_FULL.RECEIVE":
                        String message;
                        // Leaders of either kind get the leader text; everyone else gets the
                        // member text with the leader's name. The dialog can't be cancelled, and
                        // Go reloads the fireteam.
                        if (mFireteamUserState == Fireteam.UserLevel.LEADER || mFireteamUserState == Fireteam.UserLevel.MATCHMADE_LEADER) {
                            message = getString(R.string.dialog_message_fireteam_is_full_leader);
                        } else {
                            message = String.format(getString(R.string.dialog_message_fireteam_is_full_member), mFireteam.getLeaderName());
                        }
                        (new AlertDialog.Builder(context))
                                .setTitle(R.string.dialog_title_fireteam_is_go)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.label_go, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        reloadFireteam();
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create()
                                .show();
                        vibrate = true;
                        handled = true;
                        break;
                }

                // Vibrates for 400 milliseconds only when the user has push notifications enabled.
                if (vibrate && User.getCurrent().getPushEnabled()) {
                    v.vibrate(400);
                }
                // Every listed action sets handled, so any matched push for this fireteam stops
                // here.
                if (handled) {

                        LOGD(TAG, "[PUSH:FIRETEAMVIEW] OnReceive Handled " + intent.getAction());
                    abortBroadcast();
                }
            }
        };

        registerReceiver(mPushReceiver, filter);
    }

    private void unregisterPushReceiver() {
        // The null check covers an onPause before any receiver has been registered.
        if (mPushReceiver != null) {
            unregisterReceiver(mPushReceiver);
        }
    }
}

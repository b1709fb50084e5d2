/*
 * Hosts the settings screens as support fragments in one container and acts as the listener for
 * their clicks. It also handles the Xbox Live login result, the change-password dialog and Bungie
 * update events. The first fragment comes from the EXTRA_SECTION intent extra, and later screens
 * are swapped in through changeFragment, which tags them and stacks them under one back-stack
 * name. mActiveFragment tracks the fragment shown last so results and events can reach it. Event
 * methods receive bus posts only between onResume and onPause.
 */
package com.evrorio.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.evrorio.android.R;
import com.evrorio.android.model.User;
import com.evrorio.android.service.BungieUpdateGuardiansTask;
import com.evrorio.android.service.BungieUpdateMembershipTask;
import com.evrorio.android.service.XBLConnection;
import com.evrorio.android.util.BusUtils;
import com.evrorio.android.util.LogUtils;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Subscribe;

public class SettingsActivity extends com.evrorio.android.ui.BaseActivity
        implements SettingsListFragment.OnInteractionListener, SettingsProfileFragment.OnInteractionListener,
        SettingsXboxLiveFragment.OnInteractionListener, AccountChangePasswordDialog.OnSubmitListener {

    public static final String TAG = LogUtils.makeLogTag(SettingsActivity.class);

    private Fragment mActiveFragment;
    private static final String ACTIVE_SETTINGS_FRAGMENT_TAG = "active_settings_fragment";
    private static final String FRAGMENT_TRANSACTION_TAG = "fragment_transaction_tag";

    public static final String EXTRA_SECTION                = "SETTINGS_SECTION";

    /**
     * Values for EXTRA_SECTION; LIST and any unknown value open the settings list.
     */
    public static final int     LIST                        = 1;
    public static final int     PROFILE                     = 2;
    public static final int     GUARDIANS                   = 3;
    public static final int     XBOX_LIVE                   = 4;
    public static final int     ABOUT                       = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        setDisplayHomeAsUpEnabled(true);

        int section = getIntent().getIntExtra(EXTRA_SECTION, LIST);
        Fragment frag;

        switch (section) {
            case PROFILE:
                frag = SettingsProfileFragment.newInstance();
                break;
            case GUARDIANS:
                frag = SettingsGuardiansFragment.newInstance();
                break;
            case XBOX_LIVE:
                frag = SettingsXboxLiveFragment.newInstance();
                break;
            case ABOUT:
                frag = SettingsAboutFragment.newInstance();
                break;
            default:
                frag = SettingsListFragment.newInstance();
                break;
        }

        // A recreated activity keeps the fragment its saved state restores.
        if (savedInstanceState == null) {
            // The first fragment is added without a tag or a back-stack entry, so onBackPressed
            // leaves the activity from it.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, frag)
                    .commit();
            mActiveFragment = frag;
        } else {
            // After recreation the restored fragment in the container is looked up again, and the
            // newly built frag is not used.
            mActiveFragment = getSupportFragmentManager().findFragmentById(R.id.root_container);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the activity off the bus while it is
        // not in the foreground.
        BusUtils.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusUtils.getInstance().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful Xbox Live login is handled. The Xbox Live screen is shown if another
        // screen is active, or its connection status is refreshed if it is already shown.
        if (requestCode == XboxLiveLoginActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (!(mActiveFragment instanceof SettingsXboxLiveFragment)) {
                    changeFragment(SettingsXboxLiveFragment.newInstance());
                } else {
                    ((SettingsXboxLiveFragment)mActiveFragment).updateConnectedStatus();
                }
            }
        }
    }

    /*
        Settings List Methods
     */

    @Override
    public void onAccountClicked() {
        changeFragment(SettingsProfileFragment.newInstance());
    }

    @Override
    public void onGuardiansClicked() {
        changeFragment(SettingsGuardiansFragment.newInstance());
    }

    @Override
    public void onAboutClicked() {
        changeFragment(SettingsAboutFragment.newInstance());
    }

    @Override
    public void onAdvancedClicked() {
        changeFragment(SettingsXboxLiveFragment.newInstance());
    }

    /*
        Xbox Live Settings Methods
    */

    @Override
    public void onXblConnect() {
        Intent loginWebview = new Intent(this, XboxLiveLoginActivity.class);
        startActivityForResult(loginWebview, XboxLiveLoginActivity.REQUEST_CODE);
    }

    @Override
    public void onXblDisconnect() {
        // The dialog asks for confirmation, and only the positive button disconnects. The cast
        // assumes disconnect is requested from the Xbox Live screen, which mActiveFragment must
        // then hold.
        new AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage(R.string.dialog_message_xbl_confirm_disconnect)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    XBLConnection xblConnection = new XBLConnection(SettingsActivity.this);
                    xblConnection.disconnect();

                    ((SettingsXboxLiveFragment) mActiveFragment).updateConnectedStatus();

                    dialog.dismiss();
                }
            })
            .create()
            .show();
    }

    /**
     * Bungie Methods
     */

    @Override
    @Subscribe
    public void onBungieUpdateMembershipResponseEvent(BungieUpdateMembershipTask.ResponseEvent event) {
        // Declared again here with @Subscribe so the event reaches this activity while it is
        // registered; the inherited method does the work.
        super.onBungieUpdateMembershipResponseEvent(event);
    }

    @Override
    @Subscribe
    public void onBungieUpdateGuardiansResponseEvent(BungieUpdateGuardiansTask.ResponseEvent event) {
        super.onBungieUpdateGuardiansResponseEvent(event);

        // The guardian list is refreshed, and loading ended, only when that screen is showing.
        if (mActiveFragment instanceof SettingsGuardiansFragment) {
            ((SettingsGuardiansFragment) mActiveFragment)
                    .refresh(User.getCurrent().getGuardians(), false);
            onLoadingFinish();
        }
    }

    /*
        Profile Settings Methods
    */

    @Override
    public void onPasswordClicked() {
        // The tag check keeps a repeated tap from opening a second password dialog. This dialog
        // uses the framework fragment manager, not the support one.
        if (getFragmentManager().findFragmentByTag(AccountChangePasswordDialog.TAG) == null) {
            AccountChangePasswordDialog.newInstance().show(getFragmentManager(), AccountChangePasswordDialog.TAG);
        }
    }

    @Override
    public void onLogoutClicked() {
        showLogoutDialog();
    }

    @Override
    public void onChangePasswordSubmit(String oldPassword, final String newPassword) {
        LogUtils.LOGD(TAG, "Username: " + User.getCurrent().getUsername());

        // The old password is checked by signing in again with it, and only then is the new
        // password set and saved. A wrong old password or a failed save shows a toast, and success
        // shows a snackbar.
        ParseUser.logInInBackground(User.getCurrent().getUsername(), oldPassword, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getMessage());
                    Toast.makeText(SettingsActivity.this, R.string.error_old_password_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    parseUser.setPassword(newPassword);
                    parseUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Toast.makeText(SettingsActivity.this, R.string.dialog_message_change_password_failed, Toast.LENGTH_SHORT).show();
                            } else {
                                showLongSnackbar(R.string.dialog_message_change_password_success);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Every screen pushed by changeFragment shares FRAGMENT_TRANSACTION_TAG, so the inclusive
        // pop removes all of them at once and returns to the first screen, not one step back.
        if (getSupportFragmentManager().findFragmentByTag(ACTIVE_SETTINGS_FRAGMENT_TAG) != null) {
            getSupportFragmentManager().popBackStack(FRAGMENT_TRANSACTION_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * mActiveFragment is set before the commit, which runs asynchronously, so routing by it sees
     * the new screen at once.
     */
    private void changeFragment(Fragment fragment) {
        mActiveFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_container, fragment, ACTIVE_SETTINGS_FRAGMENT_TAG)
                .addToBackStack(FRAGMENT_TRANSACTION_TAG)
                .commit();
    }
}

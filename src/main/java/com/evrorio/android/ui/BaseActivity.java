/*
 * Base class for the app's screens, combining action bar, loading, message and navigation helpers
 * with two redirect guards. onCreate checks the backend config and, when an update is required,
 * sends the user to MainActivity and finishes; onResume checks connectivity each time and
 * redirects when offline. The overridden setContentView looks up the toolbar and progress spinner,
 * so the title, alpha and spinner helpers have an effect only after it has run. Loading is shown
 * either as a modal progress dialog or as the toolbar spinner, and onLoadingFinish hides both. The
 * two Bungie response handlers chain a membership update into a guardians update and end the
 * loading state when the chain stops.
 */
package com.evrorio.android.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrorio.android.App;
import com.evrorio.android.R;
import com.evrorio.android.base.AlphaForegroundColorSpan;
import com.evrorio.android.base.OnLoadingListener;
import com.evrorio.android.bungie.Response;
import com.evrorio.android.model.FireteamActivity;
import com.evrorio.android.service.BungieUpdateGuardiansTask;
import com.evrorio.android.service.BungieUpdateMembershipTask;
import com.evrorio.android.util.LogUtils;
import com.evrorio.android.util.NetworkUtils;
import com.parse.ParseConfig;

public abstract class BaseActivity extends AppCompatActivity
        implements OnLoadingListener {

    public static final String TAG = LogUtils.makeLogTag(BaseActivity.class);

    /**
     * The two login request codes are matched together in onActivityResult.
     */
    public static final int LOGIN_REQUEST = 120;
    public static final int LOGIN_ANONYMOUS_REQUEST = 121;
    /**
     * Intent extra that marks an activity started by the offline redirect; checkInternet skips
     * redirecting when it is set, so the redirect does not repeat.
     */
    public static final String NO_INTERNET_REDIRECT_TAG = "no_internet_redirect";
    public static final String ACTIVE_FIRETEAM_REDIRECT_TAG = "active_fireteam_redirect";

    /**
     * Once this is true, checkInternet stops querying the network state and just returns true.
     */
    protected Boolean mConnected;
    protected Boolean mUpdateRequired;
    protected ProgressDialog mProgressDialog;
    protected Toolbar mActionBarToolbar;
    protected AlphaForegroundColorSpan mAlphaColorSpan;
    protected ProgressBar mActionBarProgressBar;
    protected SpannableString mTitle;
    /**
     * Set in onDestroy and returned by the isDestroyed override.
     */
    protected Boolean mDestroyed;

    public BaseActivity() {
        mConnected = false;
        mUpdateRequired = false;
        mDestroyed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an update is required, the color span and the home-as-up setting are skipped, so
        // mAlphaColorSpan stays null for this activity.
        if (!checkUpdateRequired()) {
            mAlphaColorSpan = new AlphaForegroundColorSpan(0x0FFFFFFF);
            setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Loading started before the membership update stays visible through the guardians update on
     * success; it ends here only on failure.
     */
    public void onBungieUpdateMembershipResponseEvent(BungieUpdateMembershipTask.ResponseEvent event) {
        Response response = event.getResult();
        if (response.success()) {
            new BungieUpdateGuardiansTask(this)
                    .execute();
        } else {
            onLoadingFinish();
            Toast.makeText(this, R.string.error_bungie_loading_membership, Toast.LENGTH_LONG).show();
        }
    }

    public void onBungieUpdateGuardiansResponseEvent(BungieUpdateGuardiansTask.ResponseEvent event) {
        // Loading ends first, whatever the result, because this is the last step of the chain.
        onLoadingFinish();
        Response response = event.getResult();
        if (response.success()) {
            showLongSnackbar(R.string.dialog_message_bungie_guardians_loaded);
        } else {
            Toast.makeText(this, getString(R.string.error_bungie_loading_guardians), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Order matters: the toolbar has to be found and installed as the support action bar
        // before the action bar helpers can reach it.
        getActionBarToolbar();
        setupActionBarProgressSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to a screen while offline triggers the redirect.
        checkInternet();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_REQUEST ||
                requestCode == LOGIN_ANONYMOUS_REQUEST) {
            // RESULT_OK_SHOW_WELCOME opens the select screen with the welcome shown. RESULT_OK opens
            // it without the welcome. Any other result just finishes this screen.
            if (resultCode == AccountLoginActivity.RESULT_OK_SHOW_WELCOME) {
                startFireteamActivitySelect(true, true);
            } else if (resultCode == RESULT_OK) {
                startFireteamActivitySelect(false, true);
            }
            // Finishes for both login request codes, whatever the result; results for other
            // request codes are ignored here.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mActionBarProgressBar != null) {
            mActionBarProgressBar = null;
        }
        // Set before super.onDestroy so isDestroyed already returns true during teardown.
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    public void onLoadingStart(int resource) {
        onLoadingStart(getString(resource));
    }

    public void onLoadingStart() {
        onLoadingStart(null);
    }

    @Override
    public void onLoadingStart(String message) {
        if (message != null) {
            mProgressDialog = new ProgressDialog(this, R.style.AlertDialog_Progress);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        } else {
            if (mActionBarProgressBar != null) {
                mActionBarProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoadingFinish() {
        // Hides both indicators regardless of which one was shown, so callers need not track which
        // variant they started.
        if (mActionBarProgressBar != null) {
            mActionBarProgressBar.setVisibility(View.GONE);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public void setActionBarTitle(int stringResource) {
        // An alpha of 1 shows the title fully opaque.
        setActionBarTitle(stringResource, 1);
    }

    public void setActionBarTitle(String title) {
        setActionBarTitle(title, 1);
    }

    public void setActionBarTitle(int stringResource, float alpha) {
        mTitle = new SpannableString(getString(stringResource));
        setActionBarTitleAlpha(alpha);
    }

    public void setActionBarTitle(String title, float alpha) {
        mTitle = new SpannableString(title);
        setActionBarTitleAlpha(alpha);
    }

    /**
     * mTitle must already be set by a setActionBarTitle overload; for example, the title "Raids"
     * gets the span over characters 0 to 5.
     */
    public void setActionBarTitleAlpha(float alpha) {
        if (mAlphaColorSpan != null) {
            mAlphaColorSpan.setAlpha(alpha);
        }
        mTitle.setSpan(mAlphaColorSpan, 0, mTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }
    }

    public void clearActionBarTitle() {
        if (getSupportActionBar() != null) {
            // Uses an empty string rather than null to blank the title.
            getSupportActionBar().setTitle("");
        }
    }

    public void setDisplayHomeAsUpEnabled(Boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setActionBarBackgroundAlpha(int alpha) {
        if (mActionBarToolbar != null) {
            // Takes the drawable alpha range, 0 for transparent to 255 for opaque; it does nothing
            // if setContentView has not found a toolbar.
            mActionBarToolbar.getBackground().setAlpha(alpha);
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void showErrorDialog(Integer messageResource) {
        // A null resource falls back to the generic error message.
        Integer messageResId = messageResource == null ? R.string.error_generic : messageResource;
        new AlertDialog.Builder(this)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK always navigates to the select screen before the dialog is dismissed.
                        startFireteamActivitySelect();
                        dialogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void showErrorDialog() {
        showErrorDialog(null);
    }

    public void showLongSnackbar(int textRes) {
        showLongSnackbar(getString(textRes));
    }

    public void showLongSnackbar(String text) {
        // Prefers the layout's root_container for the snackbar and falls back to the window's
        // content view when the layout lacks one.
        int contentId = R.id.root_container;
        if (findViewById(R.id.root_container) == null) {
            contentId = android.R.id.content;
        }
        Snackbar.make(findViewById(contentId), text, Snackbar.LENGTH_LONG).show();
    }

    protected Toolbar getActionBarToolbar() {
        // Looked up lazily: the first time the toolbar is found, it is installed as the support
        // action bar, and later calls return the cached view.
        if(mActionBarToolbar == null){
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    protected void setupActionBarProgressSpinner() {
        mActionBarProgressBar = (ProgressBar)findViewById(R.id.progress_spinner);
        if (mActionBarProgressBar != null) {
            // Tints the spinner's indeterminate drawable with the accent color.
            mActionBarProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.theme_accent_1), PorterDuff.Mode.SRC_IN);
        }
    }

    protected void startFireteamActivitySelect() {
        // Opens the select screen with neither the welcome nor the Bungie load.
        startFireteamActivitySelect(false, false);
    }

    protected void startFireteamList(FireteamActivity activity) {
        Intent redirectList = new Intent(this, ActiveFireteamListActivity.class);
        // Only the activity id is put in the extras, not its name or type.
        redirectList.putExtra(ActiveFireteamListFragment.Extra.ACTIVITY_ID, activity.getObjectId());
        startActivity(redirectList);
    }

    protected void startFireteamActivitySelect(Boolean showWelcome, Boolean loadFromBungie) {
        Intent redirectSelect = new Intent(this, FireteamActivitySelectActivity.class);
        redirectSelect.putExtra("show_welcome", showWelcome);
        redirectSelect.putExtra("load_from_bungie", loadFromBungie);
        // CLEAR_TOP finishes any activities above an existing select screen in the task instead of
        // stacking a new copy.
        redirectSelect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(redirectSelect);
    }

    protected void startFireteamView(String fireteamId) {
        startFireteamView(fireteamId, false);
    }

    protected void startFireteamView(String fireteamId, Boolean justConfirmed) {
        Intent viewFireteam = new Intent(this, FireteamViewActivity.class);
        // Marks the view screen as reached through the active fireteam redirect.
        viewFireteam.putExtra(ACTIVE_FIRETEAM_REDIRECT_TAG, true);
        viewFireteam.putExtra("FIRETEAM_ID", fireteamId);
        viewFireteam.putExtra("JUST_CONFIRMED", justConfirmed);
        startActivity(viewFireteam);
    }

    protected void startSettingsView(int section) {
        Intent viewSettings = new Intent(this, SettingsActivity.class);
        viewSettings.putExtra("SETTINGS_SECTION", section);
        startActivity(viewSettings);
    }

    protected void startLoginUI() {
        Intent login = new Intent(this, AccountLoginActivity.class);
        startActivityForResult(login, LOGIN_REQUEST);
    }

    protected void startLoginUIAnonymous() {
        Intent login = new Intent(this, AccountLoginActivity.class);
        // The anonymous request code is also passed as an extra, so the login screen receives it
        // in its intent.
        login.putExtra("extra_request_code", LOGIN_ANONYMOUS_REQUEST);
        startActivityForResult(login, LOGIN_ANONYMOUS_REQUEST);
    }

    protected void startWebViewForResult(String url, String title) {
        Intent webview = new Intent(this, WebViewActivity.class);
        webview.putExtra("EXTRA_TITLE", title);
        webview.putExtra("EXTRA_URL", url);
        startActivityForResult(webview, WebViewActivity.REQUEST_CODE);
    }

    protected boolean checkInternet() {
        //Check if app has Internet connection and display No Internet Connection Dialog if not
        if (!mConnected) {
            // Rechecked only while not yet connected, so a screen that failed the check tries
            // again on its next resume.
            mConnected = NetworkUtils.internetEnabled(this);

            // Redirects only when this activity was not itself opened by the offline redirect;
            // MainActivity is asked to show the no-internet dialog and this activity finishes.
            if (!getIntent().getBooleanExtra(NO_INTERNET_REDIRECT_TAG, false)
                    && !mConnected) {
                LogUtils.LOGD(TAG, "Start MainActivity");
                Intent noInternetRedirect = new Intent(this, MainActivity.class);
                noInternetRedirect.putExtra(NO_INTERNET_REDIRECT_TAG, true);
                noInternetRedirect.putExtra("show_no_internet_dialog_tag",
                        true);
                startActivity(noInternetRedirect);
                finish();
            }
        }

        return mConnected;
    }

    protected boolean checkUpdateRequired() {
        //check if update is required from backend ParseConfig
        if (((App) getApplicationContext()).parseInitialized()
                && !mUpdateRequired) {
            // An update is required when the backend config's requiredVersionCode is greater than
            // 30.
            if (ParseConfig
                    .getCurrentConfig()
                    .getInt("requiredVersionCode") > 30) {
                mUpdateRequired = true;

                // The redirect is skipped when this activity was opened with the update-required
                // extra, so MainActivity showing the dialog does not redirect to itself.
                if (!getIntent().getBooleanExtra("show_update_required_dialog_tag", false)
                        && mUpdateRequired) {
                    Intent updateRequired = new Intent(this, MainActivity.class);
                    updateRequired.putExtra("show_update_required_dialog_tag", true);
                    startActivity(updateRequired);
                    finish();
                }
            }
        }

        return mUpdateRequired;
    }

    protected void showLogoutDialog() {
        // DialogFragment.show() will take care of adding the fragment in a
        // transaction. We also want to remove any currently showing dialog, so
        // make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager()
                .findFragmentByTag(AccountLogoutDialog.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack lets Back dismiss the dialog.
        ft.addToBackStack(null);

        // Create and show the dialog.
        AccountLogoutDialog dialog = AccountLogoutDialog.newInstance();
        dialog.show(ft, AccountLogoutDialog.TAG);
    }
}

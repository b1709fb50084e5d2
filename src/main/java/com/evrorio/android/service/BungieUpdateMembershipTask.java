/*
 * Looks up the user's Bungie membership id by gamertag and console membership type, stores it on
 * the current user and saves the user. The Response is always posted on the bus as a
 * ResponseEvent, and BungieEventListener starts the guardians task on success. A static field lets
 * only one instance run at a time; a duplicate cancels itself in onPreExecute and posts no event.
 */
package com.evrorio.android.service;

import android.content.Context;
import android.os.AsyncTask;

import com.evrorio.android.App;
import com.evrorio.android.R;
import com.evrorio.android.bungie.DestinyService;
import com.evrorio.android.bungie.Response;
import com.evrorio.android.model.User;
import com.evrorio.android.util.BusUtils;
import com.evrorio.android.util.LogUtils;

public class BungieUpdateMembershipTask extends AsyncTask<Void, Void, Response> {
    public static final String TAG = LogUtils.makeLogTag(BungieUpdateMembershipTask.class);
    /**
     * This field is separate from the guardians task's own, so one membership task and one
     * guardians task can run at the same time.
     */
    private static AsyncTask<Void, Void, Response> currentTask;
    private Context mContext;

    public BungieUpdateMembershipTask(Context context) { mContext = context.getApplicationContext(); }
    /**
     * Reads the success and error messages from the application's context.
     */
    public BungieUpdateMembershipTask() { this(App.getInstance()); }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if ((currentTask != null) && !currentTask.getStatus().equals(Status.FINISHED)) {
            cancel(true);
        } else {
            currentTask = this;
        }
    }

    @Override
    protected Response doInBackground(Void... voids) {
        LogUtils.LOGD(TAG, "Updating Membership from Bungie");

        String membershipType = User.getCurrent().getConsole().getBungieMembershipType();
        String gamertag = User.getCurrent().getGamertag();
        DestinyService destinyService = new DestinyService();

        Response response = destinyService.getMembershipIdByDisplayName(membershipType, gamertag);

        // A null result is replaced with a new Response carrying the error, so subscribers never
        // receive a null result.
        if (response != null) {
            if (response.success()) {
                processSuccess(response, gamertag);
            } else {
                response.setError(mContext.getString(R.string.error_bungie_loading_membership));
            }
        } else {
            response = new Response();
            response.setError(mContext.getString(R.string.error_bungie_loading_membership));
        }

        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        BusUtils.getInstance().post(new ResponseEvent(response));
    }

    private void processSuccess (Response response, String correctDisplayName) {
        User user = User.getCurrent();

        try {
            user.setBungieMembershipId(response.getResponseString());
            if (correctDisplayName != null) {
                user.setGamertag(correctDisplayName);
            }
            // save blocks this background thread. If it throws, the message becomes an error, but
            // the membership id already set on the in-memory user stays.
            user.save();

            response.setResultMessage(mContext.getString(R.string.dialog_message_bungie_membership_loaded));
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "BungieUpdateMembershipTask Failed", e);
            response.setError(mContext.getString(R.string.error_bungie_loading_membership));
        }
    }

    /**
     * As a non-static inner class, each event keeps a reference to the task that created it.
     */
    public class ResponseEvent extends BungieTaskResponseEvent {
        ResponseEvent(Response response) {
            super(response);
        }
    }
}

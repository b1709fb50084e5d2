/*
 * Syncs the signed-in user's Bungie characters into stored Guardian objects on a background
 * thread. It fetches the account using the console's membership type and the user's membership id,
 * and collects the characters from the matching accounts by characterId. Saved Guardians are then
 * refreshed or marked inactive, and new ones are created for unseen characters. Everything is
 * saved in one batch before the user is reloaded. The Response is posted on the bus as a
 * ResponseEvent. A static field allows one running instance: a task started while another is
 * unfinished cancels itself and posts nothing.
 */
package com.evrorio.android.service;

import android.content.Context;
import android.os.AsyncTask;

import com.evrorio.android.R;
import com.evrorio.android.bungie.Response;
import com.evrorio.android.bungie.UserService;
import com.evrorio.android.model.Guardian;
import com.evrorio.android.model.User;
import com.evrorio.android.util.BusUtils;
import com.evrorio.android.util.LogUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BungieUpdateGuardiansTask extends AsyncTask<Void, Void, Response> {
    public static final String TAG = LogUtils.makeLogTag(BungieUpdateGuardiansTask.class);
    private Context mContext;
    /**
     * This field is shared by all instances of this class. The first task claims it, and later
     * tasks cancel themselves until it reaches FINISHED. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so subscribers hear only from the running task.
     */
    private static AsyncTask<Void, Void, Response> currentTask;

    public BungieUpdateGuardiansTask (Context context) {
        // The application context is kept so the task does not hold an Activity. It is used only
        // to read string resources.
        mContext = context.getApplicationContext();
    }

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
    protected Response doInBackground(Void... args) {
        UserService userService = new UserService();
        Response response;
        // Without a membership id the account is never requested, and a fresh Response carrying
        // only the error message is returned.
        if (User.getCurrent().getBungieMembershipId() == null) {
            response = new Response();
            response.setResultMessage(mContext.getString(R.string.error_bungie_loading_membership));
        } else {
            response = userService.getAccount(User.getCurrent().getConsole().getBungieMembershipType(), User.getCurrent().getBungieMembershipId());
            if (response.success()) {
                JSONObject r = response.getResponseObject();
                // A successful response with no JSON object is returned unchanged, with no result
                // message set.
                if (r != null) {
                    try {
                        JSONArray destinyAccounts = r.getJSONArray("destinyAccounts");
                        HashMap<String, BungieGuardian> bungieGuardians = new HashMap<>();
                        JSONArray characters;
                        JSONObject account;
                        for (int x = 0; x < destinyAccounts.length(); x++) {
                            account = destinyAccounts.getJSONObject(x);
                            characters = account.getJSONArray("characters");

                            // The console's membership type is stored as a string and parsed here.
                            // For example, a console type of "2" keeps only the accounts whose
                            // userInfo.membershipType is 2.
                            if (account.getJSONObject("userInfo").getInt("membershipType") == Integer.parseInt(User.getCurrent().getConsole().getBungieMembershipType())) {
                                for (int i = 0; i < characters.length(); i++) {
                                    JSONObject ch = characters.getJSONObject(i);
                                    // Characters are keyed by characterId, so a repeated id keeps
                                    // the last one read. A missing field throws JSONException,
                                    // which the catch at 234 handles, so nothing is saved.
                                    bungieGuardians.put(ch.getString("characterId"), new BungieGuardian(ch.getString("characterId"), ch.getString("emblemPath"), ch.getString("backgroundPath"), ch.getJSONObject("characterClass").getString("className"), ch.getInt("level"), ch.getInt("powerLevel"), ch.getJSONObject("race").getString("raceName"), ch.getJSONObject("gender").getString("genderName")));
                                }
                            }
                        }

                        // This list gathers both the refreshed and the newly created Guardians so
                        // that one saveAll call stores them together.
                        ArrayList<Guardian> newUpdatedGuardians = new ArrayList<>();
                        try {
                            ParseQuery<Guardian> query = new ParseQuery<>("Guardian");
                            query.whereEqualTo("parent", User.getCurrent());
                            // The query blocks on this background thread. A ParseException escapes
                            // the narrow catch at 211 and is handled by the outer catch at 234.
                            List<Guardian> savedGuardians = query.find();

                            // Refresh saved Guardians from Bungie data; those no longer returned become inactive
                            if ((savedGuardians != null) && savedGuardians.size() > 0) {
                                for (Guardian g : savedGuardians) {
                                    if (bungieGuardians.containsKey(g.getCharacterId())) {
                                        BungieGuardian bungieGuardian = bungieGuardians.get(g.getCharacterId());
                                        g.setEmblemUrl(bungieGuardian.emblemPath);
                                        g.setBackgroundUrl(bungieGuardian.backgroundPath);
                                        g.setKlass(bungieGuardian.klass);
                                        g.setPowerLevel(bungieGuardian.powerLevel);
                                        g.setLevel(bungieGuardian.level);
                                        g.setRace(bungieGuardian.race, bungieGuardian.gender);
                                        g.setMembershipId(User.getCurrent().getBungieMembershipId());
                                        g.setActive(true);
                                        // Removing matched ids leaves in the map only the
                                        // characters that have no saved Guardian. For example,
                                        // saved {A,B} and Bungie {A,C} updates A as active, marks
                                        // B inactive and creates C at 213.
                                        bungieGuardians.remove(g.getCharacterId());
                                    } else {
                                        // Inactive Guardians are still added to the list, so their
                                        // inactive flag is saved rather than the record being
                                        // deleted.
                                        g.setActive(false);
                                    }
                                    newUpdatedGuardians.add(g);
                                }
                            }
                        } catch (IndexOutOfBoundsException ignored) {}

                        if (!bungieGuardians.isEmpty()) {
                            for (BungieGuardian bungieGuardian : bungieGuardians.values()) {
                                Guardian newGuardian = new Guardian();
                                newGuardian.setParent(User.getCurrent());
                                newGuardian.setCharacterId(bungieGuardian.characterId);
                                newGuardian.setEmblemUrl(bungieGuardian.emblemPath);
                                newGuardian.setBackgroundUrl(bungieGuardian.backgroundPath);
                                newGuardian.setKlass(bungieGuardian.klass);
                                newGuardian.setLevel(bungieGuardian.level);
                                newGuardian.setPowerLevel(bungieGuardian.powerLevel);
                                newGuardian.setRace(bungieGuardian.race, bungieGuardian.gender);
                                newGuardian.setActive(true);
                                newGuardian.setMembershipId(User.getCurrent().getBungieMembershipId());
                                newUpdatedGuardians.add(newGuardian);
                            }
                        }

                        // saveAll blocks until the batch is stored. The current user is reloaded
                        // only after that save succeeds.
                        ParseObject.saveAll(newUpdatedGuardians);
                        User.reload();

                        // The message is set on the same Response that getAccount returned, so its
                        // success state is kept.
                        response.setResultMessage(mContext.getString(R.string.dialog_message_bungie_guardians_loaded));
                    } catch (Exception e) {
                        LogUtils.LOGE(TAG, e.getMessage(), e);
                        response.setResultMessage(mContext.getString(R.string.error_bungie_loading_guardians));
                    }
                }
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute (Response response) {
        LogUtils.LOGD(TAG, "Updating Guardians from Bungie");
        // This runs on the main thread, where BungieEventListener receives the event.
        BusUtils.getInstance().post(new ResponseEvent(response));
    }

    /**
     * As a non-static inner class, each event holds a reference to the task that created it. The
     * package-private constructor means only this package creates events.
     */
    public class ResponseEvent extends BungieTaskResponseEvent {
        ResponseEvent(Response response) {
            super(response);
        }
    }

    private static class BungieGuardian {
        String characterId;
        String emblemPath;
        String backgroundPath;
        String klass;
        int level;
        String race;
        String gender;
        int powerLevel;

        /**
         * The parameter order is level, powerLevel, race, gender, which differs from the field
         * order. The call at 180 follows the parameter order.
         */
        BungieGuardian(String characterId, String emblemPath, String backgroundPath, String klass, int level, int powerLevel, String race, String gender) {
            this.characterId = characterId;
            this.emblemPath = emblemPath;
            this.backgroundPath = backgroundPath;
            this.klass = klass;
            this.level = level;
            this.race = race;
            this.gender = gender;
            this.powerLevel = powerLevel;
        }
    }
}

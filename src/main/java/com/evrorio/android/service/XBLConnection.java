/*
 * Drives an Xbox Live web session using the cookies held by Android's CookieManager. It checks
 * whether the session is valid, sends messages by posting the account site's message form, and
 * ends the session locally. The connected status and the auto-send setting are kept in a private
 * SharedPreferences file. Network work runs in ConnectTask off the main thread. When the activity
 * is still alive, the task ends its loading state and posts a ResponseEvent tagged with the
 * action. Both validation and messaging first load URL_MESSAGE and read the request verification
 * token from a hidden input. The context is cast to BaseActivity, so only a BaseActivity may be
 * passed.
 */
package com.evrorio.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.evrorio.android.ui.BaseActivity;
import com.evrorio.android.util.BusUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import static com.evrorio.android.util.LogUtils.LOGD;
import static com.evrorio.android.util.LogUtils.LOGE;
import static com.evrorio.android.util.LogUtils.makeLogTag;

public class XBLConnection {

    public static final String TAG = makeLogTag(XBLConnection.class);
    public static final String URL_MESSAGE = "https://account.xbox.com/Messages";
    public static final String URL_MESSAGE_POST = "https://account.xbox.com/en-US/Messages/Send";
    public static final String URL_LOGIN = "https://account.xbox.com/";
    public static final String URL_LOGOUT = "https://login.live.com/logout.srf";
    public static final String CONNECT_RESULT_ACTION = "XBLConnection.CONNECT_RESULT_ACTION";
    public static final String EXTRA_CONNECT_RESULT = "CONNECT_RESULT";
    public static final String EXTRA_CONNECT_ACTION = "CONNECT_ACTION";
    private static final String TOKEN_NAME = "__RequestVerificationToken";
    /**
     * Both timeouts are in milliseconds and are applied to every connection by getConnection.
     */
    private static final int TIMEOUT_READ = 15000; // 15 seconds
    private static final int TIMEOUT_CONNECT = 10000; // 10 seconds

    private Context mContext;

    /**
     * The result is paired with the action string so that subscribers can tell which request
     * finished.
     */
    public static class ResponseEvent {
        public boolean result;
        public String action;

        public ResponseEvent(boolean result, String action) {
            this.result = result;
            this.action = action;
        }
    }

    /**
     * Each value is passed as the first argument to ConnectTask and selects its branch.
     */
    public static class Action {
        public static final String VALIDATE = "action_validate";
        public static final String MESSAGE = "action_message";
        public static final String LOGOUT = "action_logout";
    }

    public XBLConnection(Context context) {
        mContext = context;
    }

    public void setAutoSend(Boolean autoSend) {
        SharedPreferences sp = mContext.getSharedPreferences("XBL_CONNECTION_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("AUTO_SEND", autoSend);
        editor.apply();
    }

    public Boolean getAutoSend() {
        SharedPreferences sp = mContext.getSharedPreferences("XBL_CONNECTION_SETTINGS", Context.MODE_PRIVATE);
        // The value defaults to false when it has never been stored.
        return sp.getBoolean("AUTO_SEND", false);
    }

    public void checkConnection() {
        LOGD(TAG, "[XBL] Checking Connection");
        // The outcome arrives later as a ResponseEvent with action VALIDATE, and the stored
        // connected status is updated first.
        new ConnectTask().execute(Action.VALIDATE);
    }

    public boolean isConnected() {
        SharedPreferences sp = mContext.getSharedPreferences("XBL_CONNECTION_SETTINGS", Context.MODE_PRIVATE);
        // This reads only the last stored status, written by validation, disconnect or
        // setConnected; no request is made.
        return sp.getBoolean("CONNECTED_STATUS", false);
    }

    public void disconnect() {
        // Clearing every cookie removes the session that getConnection sends. No logout request is
        // made; instead a LOGOUT event with result true is posted directly.
        CookieManager.getInstance().removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();
        setConnected(false);
        // The activity is only touched when it is not destroyed. The connected flag has already
        // been cleared either way.
        if (!((BaseActivity) mContext).isDestroyed()) {
            ((BaseActivity) mContext).onLoadingFinish();
            BusUtils.getInstance().post(new ResponseEvent(true, Action.LOGOUT));
        }
    }

    public void setConnected(Boolean connected) {
        LOGD(TAG, "[XBL] Setting XBL Connected to: " + connected);

        SharedPreferences sp = mContext.getSharedPreferences("XBL_CONNECTION_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("CONNECTED_STATUS", connected);
        editor.apply();
    }

    public void sendMessage(String recipient, String message) {
        LOGD(TAG, "[XBL] Sending message to: " + recipient);
        // The recipient and message must follow the action in this order, since doInBackground
        // reads them as strings[1] and strings[2].
        new ConnectTask().execute(Action.MESSAGE, recipient, message);
    }

    private class ConnectTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The action is saved here so that onPostExecute can tag the event with it.
         */
        private String mAction;

        @Override
        protected Boolean doInBackground(String... strings) {
            mAction = strings[0];
            Boolean result;

            switch (mAction) {
                case Action.MESSAGE:
                    String recipient = strings[1];
                    String message = strings[2];
                    result = postMessage(recipient, message);
                    break;
                case Action.VALIDATE:
                    // The session counts as connected exactly when the messages page contains the
                    // token input. The result is stored before being posted.
                    result = getVerificationToken(URL_MESSAGE) != null;
                    setConnected(result);
                    break;
                case Action.LOGOUT:
                    result = logout();
                    break;
                default:
                    // An unknown action fails without any network request.
                    result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // If the activity has been destroyed, the event is dropped. For VALIDATE, the status
            // was already stored in the background.
            if (!((BaseActivity) mContext).isDestroyed()) {
                LOGD(TAG, "[XBL] Result " + result.toString() + " for Action: " + mAction);
                ((BaseActivity) mContext).onLoadingFinish();
                BusUtils.getInstance().post(new ResponseEvent(result, mAction));
            }
        }

        private String getVerificationToken(String url) {
            String token = null;
            try {
                // getConnection returns null after an IOException. The following call then throws,
                // and the catch below turns that into a null token.
                HttpsURLConnection conn = getConnection(url);
                conn.setRequestMethod("GET");
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                String inputLine;
                StringBuilder sb = new StringBuilder();

                // readLine strips line endings, so each line gets a newline back before the HTML
                // is parsed.
                while ((inputLine = in.readLine()) != null) {
                    inputLine += "\n";
                    sb.append(inputLine);
                }

                Document doc = Jsoup.parse(sb.toString());
                // Only the first matching input is used. If none is found, the token stays null.
                Element tokenInput = doc.select("input[name=" + TOKEN_NAME + "]").first();
                if (tokenInput != null) {
                    token = tokenInput.val();
                    LOGD(TAG, "[TOKEN] Found");
                }

                in.close();
            } catch (Exception e) {
                LOGE(TAG, "", e);
            }

            return token;
        }

        private Boolean postMessage(String recipient, String message) {
            Boolean res = false;
            // A fresh token is fetched for every message. Without a token, nothing is posted and
            // the result is false.
            String token = getVerificationToken(URL_MESSAGE);

            if (token != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("message", message);
                params.put("recipients", recipient);
                params.put(TOKEN_NAME, token);

                try {
                    String postParams = createPostDataString(params);
                    HttpsURLConnection conn = getConnection(URL_MESSAGE_POST);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // This header marks the post as an XMLHttpRequest, the way a page script would
                    // send it.
                    conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                    conn.setUseCaches(false);
                    conn.setReadTimeout(TIMEOUT_READ);
                    conn.setConnectTimeout(TIMEOUT_CONNECT);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
                    // writeBytes keeps only the low byte of each char. The URL-encoded body is
                    // pure ASCII, so no data is lost.
                    writer.writeBytes(postParams);
                    writer.flush();
                    writer.close();

                    int responseCode = conn.getResponseCode();
                    LOGD(TAG, "[XBL] Reponse Code: " + responseCode);
                    // Redirects are followed, so this is the final status. Any code other than 200
                    // is thrown and caught, giving false.
                    if (responseCode != HttpsURLConnection.HTTP_OK) {
                        throw new IOException("[ERROR] Response Code: " + responseCode);
                    } else {
                        res = true;
                    }
                } catch (Exception e) {
                    LOGE(TAG, "Post Message Failed", e);
                }
            } else {
                LOGD(TAG, "[XBL] Error: Token not found");
            }

            return res;
        }

        private Boolean logout() {
            boolean res = false;

            HttpsURLConnection conn = getConnection(URL_LOGOUT);
            try {
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // Success depends only on a 200 status; the body is never read.
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    throw new IOException("Error: " + responseCode);
                } else {
                    res = true;
                }
            } catch (IOException e) {
                LOGE(TAG, "Failed logging out", e);
            }

            return res;
        }

        private HttpsURLConnection getConnection(String url) {
            // The cookies are always read for URL_MESSAGE, whatever the target URL is, so the same
            // session cookies go with every request.
            String cookies = CookieManager.getInstance().getCookie(URL_MESSAGE);
            HttpsURLConnection conn = null;

            try {
                URL u = new URL(url);
                conn = (HttpsURLConnection) u.openConnection();
                conn.setRequestProperty("Cookie", cookies);
                conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");

                conn.setUseCaches(false);
                conn.setReadTimeout(TIMEOUT_READ);
                conn.setConnectTimeout(TIMEOUT_CONNECT);
                conn.setAllowUserInteraction(false);
                conn.setInstanceFollowRedirects(true);
            } catch (IOException e) {
                LOGE(TAG, "Failed getting HTTPS connection", e);
            }

            return conn;
        }

        /**
         * Each key and value is URL-encoded as UTF-8 and joined with '&', in HashMap order rather
         * than insertion order. For example, message "hi there" becomes message=hi+there.
         */
        private String createPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for(Map.Entry<String, String> entry : params.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            return result.toString();
        }
    }
}

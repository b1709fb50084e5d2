/*
 * Subclasses use call to send authenticated GET requests to the Bungie API. Endpoint.build turns
 * the template and arguments into a URL. The connection carries the API key header and two
 * cookies, and the reply body is wrapped in a Response. Any exception is logged and turned into an
 * error Response, so callers always get a Response back and must check success() on it.
 */
package com.evrorio.android.bungie;

import com.evrorio.android.util.LogUtils;
import com.evrorio.android.util.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Base class for interacting with the Bungie API.
 */
public abstract class BaseService
{


/* FINAL VARIABLES */


    public static final String TAG = LogUtils.makeLogTag(BaseService.class);

    protected static final String HEADER_API_KEY = "X-API-KEY";

    protected static final String API_KEY = "YOUR_BUNGIE_API_KEY";
    protected static final String COOKIE_BUNGLED = "YOUR_BUNGLED_COOKIE";
    protected static final String COOKIE_BUNGLEDID = "YOUR_BUNGLEDID_COOKIE";


    /**
     * Both timeouts are in milliseconds: 10 seconds to connect and 15 seconds to read.
     */
    protected static final int TIMEOUT_CONNECT = 10000;
    protected static final int TIMEOUT_READ = 15000;

    public static final String URL_BASE = "https://www.bungie.net";

    private static final String DEFAULT_ERROR_MESSAGE = "There was an error connecting to the Bungie API";


/* ACTIONS */

protected Response call(String endpoint, HashMap<String, String> args)
{
    // Starts as "undefined" so the error log still has a value when Endpoint.build itself throws.
    String apiString = "undefined";
    Response response;
    try
    {
        apiString = Endpoint.build(endpoint, args);
        LogUtils.LOGD(TAG, "CALLING BUNGIE API: " + apiString);

        URL url = new URL(apiString);
        String cookies = "bungledid=" + COOKIE_BUNGLEDID + "; bungled=" + COOKIE_BUNGLED;

        // This static call sets the redirect default for every HttpURLConnection in the process,
        // not only for this request.
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setInstanceFollowRedirects(true);
        con.setRequestProperty(HEADER_API_KEY, API_KEY);
        con.setRequestProperty("Cookie", cookies);
        con.setRequestMethod("GET");
        con.setConnectTimeout(TIMEOUT_CONNECT);
        con.setReadTimeout(TIMEOUT_READ);

        con.connect();

        // getInputStream throws on an HTTP error status, which sends control to the catch block.
        InputStream is = con.getInputStream();
        String json = StringUtils.convertInputStream(is);
        response = new Response(json, endpoint);
    }
    catch (Exception e)
    {
        LogUtils.LOGE(TAG, "Exception Thrown While Executing API: " + apiString, e);
        // setError fixes the error code at -1, so success() on this Response returns false.
        response = new Response();
        response.setError(DEFAULT_ERROR_MESSAGE);
    }
    return response;
}

}

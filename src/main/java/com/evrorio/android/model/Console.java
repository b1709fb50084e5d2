/*
 * Models the four supported consoles, each paired with its online network, as single shared
 * instances held in a lazily built static map keyed by lower-cased console name. Callers get them
 * through get or getConsoles, and each instance maps its network to a membership type string and a
 * drawable resource id.
 */
package com.evrorio.android.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class Console {

    public static String X1   	     = "XBOX One";
    public static String X360 	     = "XBOX 360";
    public static String PS3  	     = "PlayStation 3";
    public static String PS4         = "PlayStation 4";
    public static String PS_NETWORK  = "Playstation Network";
    public static String XBOX_LIVE   = "Xbox Live";


    public static String IC_PS_NETWORK = "ic_ps_network_24dp";
    public static String IC_XBOX_LIVE  = "ic_xbox_live_24dp";

    /**
     * Filled once by init on first use; keys are lower-cased names, values are the only Console
     * instances ever built.
     */
    private static HashMap<String, Console> consoles;

    public String name;
    public String network;

    public static ArrayList<Console> getConsoles() {
        Console.init();
        ArrayList<Console> cs = new ArrayList<>();
        cs.add(Console.get(Console.X1));
        cs.add(Console.get(Console.X360));
        cs.add(Console.get(Console.PS4));
        cs.add(Console.get(Console.PS3));
        return cs;
    }

    /**
     * Lower-cases the id before lookup, so "playstation 4" and "PlayStation 4" return the same
     * instance; an unknown name returns null.
     */
    public static Console get(String id) {
        Console.init();
        return consoles.get(id.toLowerCase());
    }

    private static void init() {
        if (consoles == null) {
            consoles = new HashMap<>();
            consoles.put(Console.X1.toLowerCase(), new Console(Console.X1, Console.XBOX_LIVE));
            consoles.put(Console.X360.toLowerCase(), new Console(Console.X360, Console.XBOX_LIVE));
            consoles.put(Console.PS4.toLowerCase(), new Console(Console.PS4, Console.PS_NETWORK));
            consoles.put(Console.PS3.toLowerCase(), new Console(Console.PS3, Console.PS_NETWORK));
        }
    }

    private Console(String name, String network) {
        this.name    = name;
        this.network = network;
    }

    public String getBungieMembershipType() {
        // Returns "2" for consoles on PlayStation Network and "1" for all others, which here means
        // the Xbox Live consoles.
        return network.equals(Console.PS_NETWORK) ? "2" : "1";
    }

    public int getNetworkIconResId(Context context) {
        String iconName;
        if (this.network.equals(PS_NETWORK)) {
            iconName = IC_PS_NETWORK;
        } else {
            iconName = IC_XBOX_LIVE;
        }
        // Resolves the drawable by name at run time within the app package; getIdentifier returns
        // 0 when no drawable of that name exists.
        return context.getResources().getIdentifier(iconName, "drawable", "com.evrorio.android");
    }

}

/*
 * Maps the four class names to fixed indices 0 to 3 and builds drawable resource names for class
 * icons. getKlasses turns indices into names, getIndex turns names back into indices, and getIcon
 * looks up a drawable named after a class and a size.
 */
package com.evrorio.android.model;

import android.content.Context;

import com.evrorio.android.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class Klass {

    /**
     * These indices double as list positions in getKlasses, so they must stay contiguous from 0.
     */
    public final static int RESERVED_INDEX = 3;
    public final static int WARLOCK_INDEX = 2;
    public final static int TITAN_INDEX = 1;
    public final static int HUNTER_INDEX = 0;

    public final static String HUNTER   = "Hunter";
    public final static String TITAN    = "Titan";
    public final static String WARLOCK  = "Warlock";
    public final static String RESERVED = "Reserved";

    /**
     * Pixel sizes meant as the size argument of getIcon, where they become part of the resource
     * name.
     */
    public final static int ICON_EXTRA_LARGE    = 48;
    public final static int ICON_LARGE          = 36;
    public final static int ICON_MEDIUM         = 24;
    public final static int ICON_SMALL          = 18;

    public static final String TAG = LogUtils.makeLogTag(Klass.class);

    public static List<String> getKlasses() {
        ArrayList<String> klassList = new ArrayList<>();
        // Adds run in ascending index order; ArrayList.add(index, item) throws
        // IndexOutOfBoundsException when the index exceeds the current size.
        klassList.add(HUNTER_INDEX, HUNTER);
        klassList.add(TITAN_INDEX, TITAN);
        klassList.add(WARLOCK_INDEX, WARLOCK);
        klassList.add(RESERVED_INDEX, RESERVED);
        return klassList;
    }

    public static int getIcon(Context context, String klass, Integer size) {
        int iconResId = 0;
        if (klass != null) {
            // For example, "Titan" with size 24 gives "ic_titan_24dp".
            String resourceName = ("ic_" + klass.toLowerCase() + "_" + size + "dp");
            // getIdentifier returns 0 when no drawable has that name, so unknown classes and sizes
            // give 0, the same as a null klass.
            iconResId = context.getResources().getIdentifier(resourceName, "drawable", "com.evrorio.android");
        }
        return iconResId;
    }

    /**
     * Any unknown name maps to the reserved index. A null klass throws NullPointerException,
     * because switching on a null String does.
     */
    public static int getIndex(String klass) {
        int index;
        // Matching is case-sensitive: "Warlock" gives 2, but "warlock" falls to the default and
        // gives 3.
        switch (klass) {
            case TITAN:
                index = TITAN_INDEX;
                break;
            case WARLOCK:
                index = WARLOCK_INDEX;
                break;
            case HUNTER:
                index = HUNTER_INDEX;
                break;
            default:
                index = RESERVED_INDEX;
        }
        return index;
    }

}

/*
 * Holds a class name and a level, and turns them into a string map under the keys "klass" and
 * "level".
 */
package com.evrorio.android.model;

import java.util.HashMap;

public class ReservedGuardianHolder {
    private static final String KLASS_KEY = "klass";
    private static final String LEVEL_KEY = "level";
    public String klass;
    public Integer level;

    public ReservedGuardianHolder(String klass, Integer level) {
        this.klass = klass;
        this.level = level;
    }

    public void setKlass(String klass) {
        this.klass = klass;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getKlass() {
        return klass;
    }

    public Integer getLevel() {
        return level;
    }

    public HashMap<String, String> getHashMap() {
        HashMap<String, String> hm = new HashMap<>();
        hm.put(KLASS_KEY, klass);
        // String.valueOf(Object) is chosen for an Integer, so a null level is stored as the text
        // "null".
        hm.put(LEVEL_KEY, String.valueOf(level));
        return hm;
    }
}

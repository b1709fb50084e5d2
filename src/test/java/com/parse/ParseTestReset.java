package com.parse;

/**
 * Parse keeps its state in statics, which live on between the tests of one Robolectric sandbox.
 * This undoes Parse.initialize so that the next test's App can initialize it again.
 */
public class ParseTestReset {

    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}

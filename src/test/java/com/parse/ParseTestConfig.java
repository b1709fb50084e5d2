package com.parse;

import java.util.Map;

/**
 * Puts values into the cached config that ParseConfig.getCurrentConfig() gives the app, as a fetch
 * from the server would, without changing the server's config that other tests read.
 */
public class ParseTestConfig {

    public static void setCurrent(Map<String, Object> params) throws InterruptedException {
        ParseConfig.getConfigController().getCurrentConfigController()
                .setCurrentConfigAsync(new ParseConfig(params)).waitForCompletion();
    }
}

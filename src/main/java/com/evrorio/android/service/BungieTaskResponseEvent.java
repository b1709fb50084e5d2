/*
 * Base for bus events that carry a Bungie task's Response to subscribers, which read it through
 * getResult.
 */
package com.evrorio.android.service;

import com.evrorio.android.bungie.Response;

public abstract class BungieTaskResponseEvent {
    private Response mResponse;

    public BungieTaskResponseEvent(Response response) { mResponse = response; }
    public Response getResult() { return mResponse; }
}

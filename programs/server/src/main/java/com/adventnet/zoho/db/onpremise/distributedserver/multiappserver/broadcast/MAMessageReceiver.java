/*
 * Handles a JSON message arriving on a subscribed channel, along with the broadcaster's server ID.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.multiappserver.broadcast;

import org.json.JSONObject;

public interface MAMessageReceiver {
    void onMessage(final long serverID, final JSONObject jo);
}

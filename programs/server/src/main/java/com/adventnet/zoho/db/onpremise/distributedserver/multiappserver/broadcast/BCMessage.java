/*
 * Supplies the JSON payload that MAMessageBroadcaster publishes on a channel.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.multiappserver.broadcast;

import org.json.JSONObject;

@FunctionalInterface
public interface BCMessage {

    JSONObject getMessage();
}

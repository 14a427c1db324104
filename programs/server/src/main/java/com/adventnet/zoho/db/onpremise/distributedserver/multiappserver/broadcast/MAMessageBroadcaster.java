/*
 * Static wrapper over one shared broadcaster named ZAOP_MULTI_APP that carries JSON payloads with
 * Long IDs. subscribe registers a receiver per channel name, and broadcastMessage publishes a
 * message's JSON on a channel.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.multiappserver.broadcast;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.components.multiapp.broadcast.DistributedBroadcasterFactory;

import org.json.JSONObject;

public class MAMessageBroadcaster {


    public static final String MESSAGE = "MESSAGE";
    /**
     * Created during class initialization through the factory's unreliable variant, so the first
     * use of either method sets it up.
     */
    private static final Broadcaster<Long, JSONObject> BROADCASTER = DistributedBroadcasterFactory.INSTANCE().createUnreliableBroadcaster("ZAOP_MULTI_APP", JSONObject.class);

    public static void subscribe(final String channelName, final MAMessageReceiver receiver) {
        BROADCASTER.subscribe(channelName, receiver::onMessage);
    }

    public static void broadcastMessage(final String channelName, final BCMessage actualMsg) {
        BROADCASTER.publish(channelName, actualMsg::getMessage);
    }

}

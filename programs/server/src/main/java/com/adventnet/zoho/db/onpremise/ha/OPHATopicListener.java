/*
 * Reacts to messages arriving on the HA topic and keeps the shared OPHAContext current. A
 * DataBaseHAStatus message is logged, and its peer-running flag and current WAL difference are
 * copied into the context. Any other message is turned into its string form, and only when that
 * equals the PEER_NODE_DOWN error code is the peer recorded as not running.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.mfw.message.MessageListener;
import com.zoho.mickey.ha.db.DataBaseHAStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPHATopicListener implements MessageListener {

    private static final Logger LOGGER = Logger.getLogger(OPHATopicListener.class.getName());

    @Override
    public void onMessage(Object o) {

        if (o instanceof DataBaseHAStatus dbHAStatus) {
            LOGGER.log(Level.INFO, "[HA] isPeerServerRunning :: {0}", ((DataBaseHAStatus) o).isPeerServerRunning());

            LOGGER.log(Level.INFO, "[HA] currentWALDiff :: {0}", ((DataBaseHAStatus) o).getCurrentWALDiff());

            LOGGER.log(Level.INFO, "[HA] maxWALSizeLeft :: {0}", ((DataBaseHAStatus) o).getMaxWALSizeLeft());

            OPHAContext context = OPHAContext.getContext();
            context.updatePeerNodeStatus(dbHAStatus.isPeerServerRunning());
            context.updateReplWalDiff(dbHAStatus.getCurrentWALDiff());
        } else {
            String message = o.toString();
            LOGGER.log(Level.INFO, "[HA] Received on message HATopic :: {0} ",new Object[]{message});
            // Other strings are only logged and leave the context unchanged.
            if (message.equals(com.zoho.mickey.ha.HAErrorCode.PEER_NODE_DOWN.toString())) {
                LOGGER.log(Level.INFO, "[HA] Peer Node is Down");
                OPHAContext.getContext().updatePeerNodeStatus(false);
            }
        }
    }
}

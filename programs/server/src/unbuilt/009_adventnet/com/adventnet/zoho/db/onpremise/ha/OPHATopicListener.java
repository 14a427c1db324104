/*
 * Handles messages on the HA topic. A DataBaseHAStatus logs the peer state and WAL figures and
 * passes the current WAL difference to HATask.setDataSyncStatus. Any other object is logged by its
 * string form, and a PEER_NODE_DOWN code is logged as well.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.mfw.message.MessageListener;
import com.zoho.mickey.ha.HAErrorCode;
import com.zoho.mickey.ha.db.DataBaseHAStatus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPHATopicListener implements MessageListener {

    private static final Logger LOGGER = Logger.getLogger(OPHATopicListener.class.getName());
    @Override
    public void onMessage(Object object) {

        if(object instanceof DataBaseHAStatus)
        {
            LOGGER.log(Level.INFO,"[HA] isPeerServerRunning :: {0}", ((DataBaseHAStatus) object).isPeerServerRunning());
            LOGGER.log(Level.INFO,"[HA] currentWALDiff :: {0}",((DataBaseHAStatus) object).getCurrentWALDiff());
            LOGGER.log(Level.INFO,"[HA] maxWALSizeLeft :: {0}",((DataBaseHAStatus) object).getMaxWALSizeLeft());
            HATask.setDataSyncStatus(((DataBaseHAStatus) object).getCurrentWALDiff());
        }
        else {
            // A null message fails instanceof and lands here, where toString throws
            // NullPointerException.
            String message = object.toString();
            LOGGER.log(Level.INFO,"[HA] Received on message HATopic :: {0} ",message);
            // The message is compared with the error code's string form, not the enum itself.
            if (message.equals(HAErrorCode.PEER_NODE_DOWN.toString())) {
                LOGGER.log(Level.INFO,"[HA] Peer Node is Down");
            }
        }
    }
}

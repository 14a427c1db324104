// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl;

import com.zoho.onprem.fw.pc.core.leaderservice.LeaderEventListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/** What the leader election of the application nodes uses; by default a listener that records the events. */
public class DefaultAppLeaderConfigSupplier {

    private static final Logger LOGGER = Logger.getLogger(DefaultAppLeaderConfigSupplier.class.getName());

    public LeaderEventListener getLeaderEventListener() {
        return new AbstractAppLeaderLifeCycleListener() {
            @Override
            public void handleNodePromotion() {
                getLogger().log(Level.INFO, "[PC][LEADERELECTION] This node is the leader");
            }

            @Override
            public void handleNodeDemotion() {
                getLogger().log(Level.INFO, "[PC][LEADERELECTION] This node is no longer the leader");
            }

            @Override
            protected Logger getLogger() {
                return LOGGER;
            }
        };
    }
}

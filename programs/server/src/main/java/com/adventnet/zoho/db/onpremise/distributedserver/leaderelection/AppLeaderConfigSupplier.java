/*
 * Plugs this application's leader-election listener into the default supplier and keeps every
 * other inherited setting. Each call returns a new listener.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.leaderelection;

import com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl.DefaultAppLeaderConfigSupplier;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderEventListener;

public class AppLeaderConfigSupplier extends DefaultAppLeaderConfigSupplier {

    @Override
    public LeaderEventListener getLeaderEventListener() {
        return new AppLeaderLifeCycleListener();
    }
}

// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl;

import com.zoho.onprem.fw.pc.core.leaderservice.LeaderEventListener;

import java.util.logging.Logger;

/** A leader event listener of an application node, logging to its own logger. */
public abstract class AbstractAppLeaderLifeCycleListener implements LeaderEventListener {

    protected abstract Logger getLogger();
}

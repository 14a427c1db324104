// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.leaderservice;

/** Told when this node becomes the leader of the application nodes, or stops being it. */
public interface LeaderEventListener {

    void handleNodePromotion();

    void handleNodeDemotion();
}

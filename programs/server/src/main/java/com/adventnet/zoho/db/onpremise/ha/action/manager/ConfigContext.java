/*
 * Carries the immutable inputs of one HA configuration run. It is built through a builder that
 * subclasses extend, and it maps this node's role onto the primary and secondary server details.
 */
package com.adventnet.zoho.db.onpremise.ha.action.manager;

import com.adventnet.zoho.db.onpremise.ha.action.HAConfigParams;
import com.adventnet.zoho.db.onpremise.ha.action.HAServerDetails;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class ConfigContext {
    private final HAConfigParams configParams;
    private final String peerServerHome;
    private final int peerHttpPort;
    private final HAType haType;
    /**
     * True makes the secondary the current server and the primary the peer; false reverses both.
     */
    private final boolean isStandby;

    public HAServerDetails getCurrentServerDetails() {
        return isStandby ? configParams.getSecondaryServerDetails() : configParams.getPrimaryServerDetails();
    }

    public HAServerDetails getPeerServerDetails() {
        return isStandby ? configParams.getPrimaryServerDetails() : configParams.getSecondaryServerDetails();
    }
}

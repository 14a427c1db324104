package com.adventnet.zoho.db.onpremise.ha.action.networkshare;

import com.adventnet.zoho.db.onpremise.ha.HAError;

import javax.annotation.Nonnull;

/**
 * Layer for creating and deleting network shares
 */
public interface NetworkShareManager {

    /**
     * Idempotent create of Network share
     * @throws HAError in case of share creation failure
     */
    void createShare() throws HAError;

    /**
     * Deletes network share if present, will not cause any side effect if not present
     */
    void deleteShare();

    static NetworkShareManager forWindows(@Nonnull String networkShareName) {
        return WindowsNetworkShareManager.builder().networkShareName(networkShareName)
                .build();
    }

}

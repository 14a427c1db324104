/*
 * Carries one HA node's address, credentials, HTTP port and optional interface and subnet mask,
 * built through a Lombok builder that rejects a null IP address.
 */
package com.adventnet.zoho.db.onpremise.ha.action;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
public class HAServerDetails implements Serializable {

    @Getter
    @NonNull
    private final String ipAddress;

    @Getter
    private final UserCredential userCredential;
    /**
     * Stays 0 when the builder never sets it.
     */
    @Getter
    private final int httpPort;

    @Nullable
    private final String serverNIC;
    @Nullable
    private final String subnetMask;

    public Optional<String> getServerNIC() {
        return Optional.ofNullable(serverNIC);
    }

    public Optional<String> getSubnetMask() {
        return Optional.ofNullable(subnetMask);
    }
}

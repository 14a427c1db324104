/*
 * Adds a required username, passed to RsyncConfig when NetworkFileShare builds the sync settings.
 */
package com.adventnet.zoho.db.onpremise.fileshare;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class LinuxNetworkConfig extends AbstractNetworkConfig {

    @NonNull
    private final String username;

}

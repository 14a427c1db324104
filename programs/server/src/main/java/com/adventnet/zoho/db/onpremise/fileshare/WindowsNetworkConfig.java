/*
 * Windows share settings that NetworkFileShare turns into a Robocopy config.
 */
package com.adventnet.zoho.db.onpremise.fileshare;

import java.util.Optional;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class WindowsNetworkConfig extends AbstractNetworkConfig {

    private final String shareName;
    private final String userName;
    private final String password;
    private final boolean useCredential;

    public Optional<String> getPassword() {
        // The password is exposed only when useCredential is set, and must then be non-null, since
        // Optional.of rejects null.
        if (this.useCredential) {
            return Optional.of(this.password);
        }
        return Optional.empty();
    }
}

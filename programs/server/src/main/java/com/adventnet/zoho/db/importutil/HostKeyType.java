package com.adventnet.zoho.db.importutil;

import com.jcraft.jsch.HostKey;

/** The SSH host key types by the names that known_hosts entries give them. */
public class HostKeyType {
    /** The type for which HostKey works the type out from the key itself. */
    private static final int GUESS = 0;

    /** The JSch type of the key type name (e.g. ssh-rsa); GUESS (worked out from the key) for other names. */
    public static int name2type(String name) {
        if ("ssh-dss".equals(name)) { // No I18N
            return HostKey.SSHDSS;
        } else if ("ssh-rsa".equals(name)) { // No I18N
            return HostKey.SSHRSA;
        } else if ("ecdsa-sha2-nistp256".equals(name)) { // No I18N
            return HostKey.ECDSA256;
        } else if ("ecdsa-sha2-nistp384".equals(name)) { // No I18N
            return HostKey.ECDSA384;
        } else if ("ecdsa-sha2-nistp521".equals(name)) { // No I18N
            return HostKey.ECDSA521;
        }
        return GUESS;
    }
}

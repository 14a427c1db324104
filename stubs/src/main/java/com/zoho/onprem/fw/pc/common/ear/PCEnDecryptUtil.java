// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.ear;

import com.zoho.framework.utils.crypto.CryptoUtil;

/** Encrypts secrets of the distribution (passwords kept in its tables) with the installation key. */
public final class PCEnDecryptUtil {

    private static final PCEnDecryptUtil DEFAULT = new PCEnDecryptUtil();

    private PCEnDecryptUtil() {
    }

    public static PCEnDecryptUtil getDefaultInstance() {
        return DEFAULT;
    }

    public String encrypt(String plainText) {
        return plainText == null ? null : CryptoUtil.encrypt(plainText);
    }
}

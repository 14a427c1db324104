/*
 * Holds a username and a password exactly as given, either of which may be null; objects are made
 * only through create(), because the constructor is private.
 */
package com.adventnet.zoho.db.onpremise.ha.action;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class UserCredential implements Serializable {
    private final String username;
    private final String password;
    
    /**
     * Encrypts the stored password afresh on each call; the object keeps no encrypted copy.
     */
    public String getEncryptedPassword() {
        return CryptoUtil.encrypt(this.password);
    }

    public String getPassword() {
        return this.password;
    }
    
    private static String decryptPassword(String password) {
        return CryptoUtil.decrypt(password);
    }

    private UserCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }
    
    public static UserCredential create(String username, String password) {
        if (password != null) {
            CryptoUtil.encrypt(password);
        }
        return new UserCredential(username, password);
    }
}

// Stand-in for the maker's framework utilities.
package com.zoho.framework.utils.crypto;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Encrypts and decrypts text with a secret. */
public interface EnDecrypt {
    String encrypt(String plainText, String key) throws Exception;

    String decrypt(String cipherText, String key) throws Exception;
}

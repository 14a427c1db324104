// Stand-in for the maker's encryption library.
package com.zoho.ear.payloadencryptagent;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Key pairs for encrypting request payloads, kept in memory under their labels. */
public final class EARKeyManager
{
	private static final Map<String, KeyPair> KEY_PAIRS = new ConcurrentHashMap<>();

	private EARKeyManager()
	{
	}

	/** Makes a new RSA key pair under the label, in place of any it had. */
	public static void generateRequestKeyPair(String keyLabel) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KEY_PAIRS.put(keyLabel, generator.generateKeyPair());
	}
}

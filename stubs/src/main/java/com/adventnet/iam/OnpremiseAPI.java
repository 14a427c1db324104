// Stand-in for the sign-in service's on-premise API: services and their OAuth scopes registered in memory, and each service's key pair for signed requests between services (RSA, made on first use).
package com.adventnet.iam;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OnpremiseAPI {
  static final Map<String, Service> SERVICES = new ConcurrentHashMap<String, Service>();
  /** Per service, its scopes by name, each with its operations. */
  static final Map<String, Map<String, List<String>>> SCOPES = new ConcurrentHashMap<String, Map<String, List<String>>>();
  private static final Map<String, KeyPair> KEY_PAIRS = new ConcurrentHashMap<String, KeyPair>();

  /** Registers the service (false when it is registered already). */
  public boolean addService(String serviceName, String displayName, String description, String url, String homePage, int serviceType, String roUrl,
      int orgModel, int orgType, int serviceOrgType, String appCode, int serviceValue) {
    return SERVICES.putIfAbsent(serviceName, new Service(url)) == null;
  }

  /** Changes the registered service (false when it is not registered). */
  public boolean updateService(String serviceName, String displayName, String description, String url, String homePage, int serviceType, String roUrl,
      int orgModel, int parentOrgModel, int orgType, int serviceOrgType, String appCode, int serviceValue) {
    return SERVICES.replace(serviceName, new Service(url)) != null;
  }

  /** Adds (or replaces) a scope of the registered service with its operations. */
  public boolean addScope(String serviceName, String scopeName, String description, ArrayList<String> operations, HashMap<String, String> operationDescriptions,
      int internal, int scopeType) {
    if (!SERVICES.containsKey(serviceName)) {
      throw new IAMException("S101", "No such service: " + serviceName);
    }
    SCOPES.computeIfAbsent(serviceName, k -> new ConcurrentHashMap<String, List<String>>()).put(scopeName, new ArrayList<String>(operations));
    return true;
  }

  /** The private key (PKCS#8, hexadecimal) with which the service signs its requests to the others. */
  public String getISCPrivateKey(String serviceName) {
    return IAMUtil.BASE16_ENCODE(getKeyPair(serviceName).getPrivate().getEncoded());
  }

  /** The service's key pair for signed requests, made on first use. */
  public static KeyPair getKeyPair(String serviceName) {
    return KEY_PAIRS.computeIfAbsent(serviceName, k -> {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  public static boolean hasKeyPair(String serviceName) {
    return KEY_PAIRS.containsKey(serviceName);
  }
}

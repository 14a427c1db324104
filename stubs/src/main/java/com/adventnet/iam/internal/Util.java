// Stand-in for the sign-in service's internal helpers: its APIs as shared instances, and RSA key pairs for SAML sign-in.
package com.adventnet.iam.internal;

import com.adventnet.iam.AuthDomainAPI;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.UserAPI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class Util {
  public static final UserAPI USERAPI = new UserAPI();
  public static final OrgAPI ORGAPI = new OrgAPI();
  public static final AuthDomainAPI authDomainAPI = new AuthDomainAPI();

  /** A new key pair of the algorithm (2048 bits): the public key (X.509) and the private key (PKCS#8), each in Base64. */
  public static List<String> generateCertificate(String algorithm) throws NoSuchAlgorithmException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    return Arrays.asList(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()), Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
  }
}

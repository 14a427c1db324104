// Stand-in for the sign-in service's authentication API: CAPTCHA codes made and checked here (the image is not served: each code is written to the log at level FINE); inter-service tickets are random codes, kept with what they were made for.
package com.adventnet.iam;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthAPI {
  private static final Logger LOGGER = Logger.getLogger(AuthAPI.class.getName());
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  /** The code of each CAPTCHA not yet checked, by its digest. */
  private static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<String, String>();

  public AuthAPI() { }
  /** What each inter-service ticket was made for: the user's ticket, the service, the scope, the description and the address. */
  private static final Map<String, Object[]> ISC_TICKETS = new ConcurrentHashMap<String, Object[]>();

  /** A new inter-service ticket for the user's ticket, the service, the scope, the description and the client's address. */
  public String generateISCTicket(String userTicket, Object service, String scope, String description, String clientAddress) {
    String ticket = UUID.randomUUID().toString().replace("-", "");
    ISC_TICKETS.put(ticket, new Object[] {userTicket, service, scope, description, clientAddress});
    return ticket;
  }

  /** Makes a CAPTCHA of six characters; answers its digest. */
  public String generateCAPTCHA() {
    StringBuilder code = new StringBuilder(6);
    for (int i = 0; i < 6; i++) {
      code.append(CODE_CHARACTERS.charAt(RANDOM.nextInt(CODE_CHARACTERS.length())));
    }
    String digest = UUID.randomUUID().toString().replace("-", "");
    CAPTCHAS.put(digest, code.toString());
    LOGGER.log(Level.FINE, "CAPTCHA {0}: {1}", new Object[] {digest, code});
    return digest;
  }

  /** Whether the value is the CAPTCHA's code (any case); a CAPTCHA can be checked once. */
  public boolean verifyCAPTCHA(String digest, String value) {
    String code = digest == null ? null : CAPTCHAS.remove(digest);
    return code != null && code.equalsIgnoreCase(value == null ? "" : value.trim());
  }
}

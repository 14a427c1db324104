// Stand-in for the sign-in service's OAuth API: refresh tokens issued here for a client and an organisation or user, and access tokens (valid one hour) issued from them, kept in memory.
package com.adventnet.iam;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class OAuthAPI {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final long ACCESS_TOKEN_VALIDITY = TimeUnit.HOURS.toMillis(1);
  /** Per refresh token: the client and the id it was issued for. */
  private static final Map<String, String> REFRESH_TOKENS = new ConcurrentHashMap<String, String>();
  /** Per access token: when it expires. */
  private static final Map<String, Long> ACCESS_TOKENS = new ConcurrentHashMap<String, Long>();

  /** Issues a refresh token of the client for the organisation or user, with the scopes. */
  public String generateOrgOAuthRefreshToken(String clientId, Long zid, OAuthToken.ZIDType zidType, int targetDc, String[] scopes, String devicePlatform, String deviceId, String apiType) {
    String token = "1000." + token();
    REFRESH_TOKENS.put(token, clientId + "/" + zidType + "/" + zid);
    return token;
  }

  /** Issues an access token from a refresh token that the client got for the organisation (IAMException otherwise). */
  public String generateInternalOAuthAccessToken(String clientId, Long zid, String refreshToken, String apiType, String devicePlatform, String deviceId) {
    String issuedFor = refreshToken == null ? null : REFRESH_TOKENS.get(refreshToken);
    if (issuedFor == null || !issuedFor.startsWith(clientId + "/") || !issuedFor.endsWith("/" + zid)) {
      throw new IAMException("invalid_token", "The refresh token was not issued to the client for " + zid);
    }
    ACCESS_TOKENS.values().removeIf(expiry -> expiry < System.currentTimeMillis());
    String token = "1000." + token();
    ACCESS_TOKENS.put(token, System.currentTimeMillis() + ACCESS_TOKEN_VALIDITY);
    return token;
  }

  private static String token() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return IAMUtil.BASE16_ENCODE(bytes);
  }
}

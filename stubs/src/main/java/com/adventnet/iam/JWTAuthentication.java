// Stand-in for the sign-in service: an organisation's sign-in through a JWT that another site issues: its pages, algorithm, key and request parameters.
package com.adventnet.iam;

import com.zoho.accounts.JWTConstants;
import java.util.ArrayList;
import java.util.List;

public class JWTAuthentication {
  private String displayName;
  private boolean enabled;
  private String loginURL;
  private String logoutURL;
  private JWTConstants.JWTAlgs algorithm;
  private String secretKey;
  private final List<RequestParameter> requestParameters = new ArrayList<RequestParameter>();

  public String getDisplayName() { return displayName; }
  public void setDisplayName(String displayName) { this.displayName = displayName; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public String getLoginURL() { return loginURL; }
  public void setLoginURL(String loginURL) { this.loginURL = loginURL; }
  public String getLogoutURL() { return logoutURL; }
  public void setLogoutURL(String logoutURL) { this.logoutURL = logoutURL; }
  public JWTConstants.JWTAlgs getAlgorithm() { return algorithm; }
  public void setAlgorithm(JWTConstants.JWTAlgs algorithm) { this.algorithm = algorithm; }
  /** The key the JWTs are checked with: the shared secret (HS256) or the issuer's public key (RS256). */
  public String getSecretKey() { return secretKey; }
  public void setSecretKey(String secretKey) { this.secretKey = secretKey; }
  public List<RequestParameter> getRequestParameters() { return new ArrayList<RequestParameter>(requestParameters); }

  /** Removes the deleted parameters (by type and name), then adds or replaces the added ones. */
  void updateRequestParameters(List<RequestParameter> added, List<RequestParameter> deleted) {
    if (deleted != null) {
      for (RequestParameter gone : deleted) {
        requestParameters.removeIf(p -> p.getRequestType() == gone.getRequestType() && p.getParamName().equals(gone.getParamName()));
      }
    }
    if (added != null) {
      for (RequestParameter param : added) {
        requestParameters.removeIf(p -> p.getRequestType() == param.getRequestType() && p.getParamName().equals(param.getParamName()));
        requestParameters.add(param);
      }
    }
  }
}

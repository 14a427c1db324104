// Stand-in for the sign-in service's request helpers: the current request and its id (set by SecurityFilter), cookies, the CSRF cookie, safe XML parsers, and the signatures of requests between services (SHA256withRSA under each service's key pair).
package com.adventnet.iam.security;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OnpremiseAPI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SecurityUtil {

  static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
  static final ThreadLocal<String> CURRENT_REQUEST_ID = new ThreadLocal<String>();

  private static final String CSRF_NAME = "zccpn";
  /** How long a signature between services is accepted. */
  private static final long SIGNATURE_VALIDITY = TimeUnit.MINUTES.toMillis(5);

  public static HttpServletRequest getCurrentRequest() {
    return CURRENT_REQUEST.get();
  }

  /** The id that the security filter gave the current request; null outside a request. */
  public static String getCurrentRequestID() {
    return CURRENT_REQUEST_ID.get();
  }

  public static String getCSRFParamName(HttpServletRequest request) {
    return CSRF_NAME;
  }

  public static String getCSRFCookie(HttpServletRequest request) {
    return getCookie(request, CSRF_NAME);
  }

  /** The value of the request's cookie, or null. */
  public static String getCookie(HttpServletRequest request, String name) {
    if (request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        if (name.equals(cookie.getName())) {
          return cookie.getValue();
        }
      }
    }
    return null;
  }

  /** Whether the text is neither null nor blank. */
  public static boolean isValid(String value) {
    return value != null && !value.trim().isEmpty();
  }

  /** A parser that reads no DTD and no external entity. */
  public static DocumentBuilder getDocumentBuilder() {
    return createDocumentBuilder(false, false, null);
  }

  public static DocumentBuilder getDocumentBuilder(boolean namespaceAware, boolean validating, Map<Object, Object> features) {
    return createDocumentBuilder(namespaceAware, validating, features);
  }

  /** A parser that reads no DTD and no external entity, with the features given (name to Boolean). */
  public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, Map<Object, Object> features) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(namespaceAware);
      factory.setValidating(validating);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      if (features != null) {
        for (Map.Entry<Object, Object> feature : features.entrySet()) {
          factory.setFeature(feature.getKey().toString(), Boolean.parseBoolean(feature.getValue().toString()));
        }
      }
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** This service's signature for a request to another service: "service-time-signature". */
  public static String sign() {
    return sign("");
  }

  /** This service's signature of the data (which the receiver must also know): "service-time-signature". */
  public static String sign(String data) {
    String service = IAMProxy.getInstance().getCurrentServiceName();
    String signed = service + "-" + System.currentTimeMillis();
    try {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(OnpremiseAPI.getKeyPair(service).getPrivate());
      signature.update((signed + "-" + data).getBytes(StandardCharsets.UTF_8));
      return signed + "-" + Base64.getEncoder().encodeToString(signature.sign());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The service that signed the request (parameter iscsignature or header ZS-SystemAuthorization "SystemAuth ..."); null when it is unsigned, stale or wrongly signed. */
  public static String getServiceNameFromISCSignature(HttpServletRequest request) {
    String value = request.getParameter("iscsignature");
    String header = request.getHeader("ZS-SystemAuthorization");
    if (value == null && header != null && header.startsWith("SystemAuth ")) {
      value = header.substring("SystemAuth ".length());
    }
    int last = value == null ? -1 : value.lastIndexOf('-');
    int beforeLast = last <= 0 ? -1 : value.lastIndexOf('-', last - 1);
    if (beforeLast <= 0) {
      return null;
    }
    String signed = value.substring(0, last);
    String service = value.substring(0, beforeLast);
    try {
      long time = Long.parseLong(value.substring(beforeLast + 1, last));
      if (Math.abs(System.currentTimeMillis() - time) > SIGNATURE_VALIDITY || !OnpremiseAPI.hasKeyPair(service)) {
        return null;
      }
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initVerify(OnpremiseAPI.getKeyPair(service).getPublic());
      signature.update((signed + "-").getBytes(StandardCharsets.UTF_8));
      return signature.verify(Base64.getDecoder().decode(value.substring(last + 1))) ? service : null;
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      return null;
    }
  }
}

package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Authorization headers of web-URL imports other than Basic and OAuth: HTTP Digest (auth type 4),
 * Hawk (5) and AWS Signature Version 4 (6).
 */
public class ZAWebAuthenticationUtil {

    private static final Pattern CHALLENGE_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The Digest header answering the server's WWW-Authenticate challenge for the method and path.
     * With qop "auth" the response is MD5(HA1:nonce:nc:cnonce:auth:HA2), else MD5(HA1:nonce:HA2).
     */
    public static String getDigestAuthHeader(String userName, String password, String authHeader, String urlMethod, String urlPath) throws Exception {
        Map<String, String> challenge = new HashMap<>();
        Matcher m = CHALLENGE_PARAM.matcher(authHeader.substring("Digest".length()));
        while (m.find()) {
            challenge.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String realm = challenge.getOrDefault("realm", "");
        String nonce = challenge.getOrDefault("nonce", "");
        String qop = challenge.get("qop");
        String algorithm = challenge.get("algorithm");
        boolean authQop = qop != null && qop.contains("auth");
        String cnonce = Hex.encodeHexString(randomBytes(8));
        String nc = "00000001";

        String ha1 = md5Hex(userName + ":" + realm + ":" + password);
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            ha1 = md5Hex(ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = md5Hex(urlMethod + ":" + urlPath);
        String response = authQop ? md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) : md5Hex(ha1 + ":" + nonce + ":" + ha2);

        StringBuilder sb = new StringBuilder("Digest ");
        sb.append("username=\"").append(userName).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(urlPath).append("\", response=\"").append(response).append('"');
        if (authQop) {
            sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        }
        if (challenge.containsKey("opaque")) {
            sb.append(", opaque=\"").append(challenge.get("opaque")).append('"');
        }
        if (algorithm != null) {
            sb.append(", algorithm=").append(algorithm);
        }
        return sb.toString();
    }

    /** Hawk credentials of the request, laid out for ZDBImportUtil.storeWebHawkImportDetails: 1 id, 2 key, 3 algorithm. */
    public static Object[] getHawkInfo(ZDBRequest request) {
        Object[] impHawkProps = new Object[4];
        impHawkProps[1] = request.getParameter("HAWKID");
        impHawkProps[2] = request.getParameter("HAWKKEY");
        impHawkProps[3] = request.getParameter("HAWKALGORITHM");
        return impHawkProps;
    }

    /**
     * AWS credentials of the request, laid out for ZDBImportUtil.storeWebAWSImportDetails: 1 access
     * key, 2 secret key, 3 region, 4 session token ("" when none), 5 whether it came from the web
     * import.
     */
    public static Object[] getAWSSignatureInfo(ZDBRequest request) {
        Object[] impAWSProps = new Object[6];
        impAWSProps[1] = request.getParameter("AWSACCESSKEY");
        impAWSProps[2] = request.getParameter("AWSSECRETKEY");
        impAWSProps[3] = request.getParameter("AWSREGION");
        String sessionToken = request.getParameter("AWSSESSIONTOKEN");
        impAWSProps[4] = sessionToken == null ? "" : sessionToken;
        impAWSProps[5] = Boolean.TRUE;
        return impAWSProps;
    }

    /**
     * Adds the Hawk Authorization header for the URL and method. The credentials are the request
     * attributes HAWKID, HAWKKEY and HAWKALGORITHM on a scheduled run, else the request parameters.
     */
    public static void setHawkAuthHeader(ZDBRequest request, String urlString, String urlMethod, ArrayList<Object[]> header, Boolean isFromSchedule) throws Exception {
        String id = getValue(request, "HAWKID", isFromSchedule);
        String key = getValue(request, "HAWKKEY", isFromSchedule);
        String algorithm = getValue(request, "HAWKALGORITHM", isFromSchedule);
        String macAlgorithm = "sha1".equalsIgnoreCase(algorithm) ? "HmacSHA1" : "HmacSHA256";

        URI uri = new URI(urlString);
        int port = uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        String resource = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()) + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = Base64.encodeBase64URLSafeString(randomBytes(6));

        String normalized = "hawk.1.header\n" + ts + "\n" + nonce + "\n" + (urlMethod == null ? "GET" : urlMethod).toUpperCase() + "\n" + resource + "\n"
                + uri.getHost().toLowerCase() + "\n" + port + "\n" + "\n" + "\n";
        String mac = Base64.encodeBase64String(hmac(macAlgorithm, key.getBytes(StandardCharsets.UTF_8), normalized));
        header.add(new Object[]{"Authorization", "Hawk id=\"" + id + "\", ts=\"" + ts + "\", nonce=\"" + nonce + "\", mac=\"" + mac + "\""});
    }

    /**
     * Adds the AWS Signature Version 4 headers (x-amz-date, x-amz-content-sha256, the session token
     * when there is one, and Authorization) for the URL, method and body (null for none). The
     * service is the URL host's first label after the bucket, "s3" unless the host names another.
     */
    public static void setAWSSignatureHeader(ZDBRequest request, String urlString, String urlMethod, ArrayList<Object[]> header, String payload, Boolean isFromSchedule) throws Exception {
        String accessKey = getValue(request, "AWSACCESSKEY", isFromSchedule);
        String secretKey = getValue(request, "AWSSECRETKEY", isFromSchedule);
        String region = getValue(request, "AWSREGION", isFromSchedule);
        String sessionToken = getValue(request, "AWSSESSIONTOKEN", isFromSchedule);
        String service = getAWSService(new URI(urlString).getHost());

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(new Date());
        String dateStamp = amzDate.substring(0, 8);

        URI uri = new URI(urlString);
        String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        String payloadHash = sha256Hex(payload == null ? "" : payload);

        TreeMap<String, String> signedHeaders = new TreeMap<>();
        signedHeaders.put("host", host);
        signedHeaders.put("x-amz-content-sha256", payloadHash);
        signedHeaders.put("x-amz-date", amzDate);
        if (sessionToken != null && !sessionToken.isEmpty()) {
            signedHeaders.put("x-amz-security-token", sessionToken);
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        for (Map.Entry<String, String> e : signedHeaders.entrySet()) {
            canonicalHeaders.append(e.getKey()).append(':').append(e.getValue().trim()).append('\n');
        }
        String signedHeaderNames = String.join(";", signedHeaders.keySet());

        String canonicalRequest = (urlMethod == null ? "GET" : urlMethod).toUpperCase() + "\n" + getCanonicalURI(uri) + "\n" + getCanonicalQuery(uri.getRawQuery()) + "\n"
                + canonicalHeaders + "\n" + signedHeaderNames + "\n" + payloadHash;
        String scope = dateStamp + "/" + region + "/" + service + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + sha256Hex(canonicalRequest);

        byte[] signingKey = hmac("HmacSHA256", ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), dateStamp);
        signingKey = hmac("HmacSHA256", signingKey, region);
        signingKey = hmac("HmacSHA256", signingKey, service);
        signingKey = hmac("HmacSHA256", signingKey, "aws4_request");
        String signature = Hex.encodeHexString(hmac("HmacSHA256", signingKey, stringToSign));

        header.add(new Object[]{"x-amz-date", amzDate});
        header.add(new Object[]{"x-amz-content-sha256", payloadHash});
        if (signedHeaders.containsKey("x-amz-security-token")) {
            header.add(new Object[]{"x-amz-security-token", sessionToken});
        }
        header.add(new Object[]{"Authorization", "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaderNames + ", Signature=" + signature});
    }

    private static String getAWSService(String host) {
        // bucket.s3.region.amazonaws.com, s3.region.amazonaws.com, service.region.amazonaws.com
        String[] labels = host.toLowerCase().split("\\.");
        for (String label : labels) {
            if (label.equals("s3") || label.startsWith("s3-")) {
                return "s3";
            }
        }
        return labels.length > 3 ? labels[labels.length - 4] : "s3";
    }

    private static String getCanonicalURI(URI uri) {
        String path = uri.getRawPath();
        return path == null || path.isEmpty() ? "/" : path;
    }

    private static String getCanonicalQuery(String rawQuery) throws Exception {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        TreeMap<String, String> params = new TreeMap<>();
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(awsEncode(name), awsEncode(value));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static String awsEncode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String getValue(ZDBRequest request, String name, Boolean isFromSchedule) {
        if (isFromSchedule != null && isFromSchedule) {
            Object value = request.getAttribute(name);
            return value == null ? null : value.toString();
        }
        return request.getParameter(name);
    }

    private static byte[] hmac(String algorithm, byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(String s) throws Exception {
        return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha256Hex(String s) throws Exception {
        return Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}

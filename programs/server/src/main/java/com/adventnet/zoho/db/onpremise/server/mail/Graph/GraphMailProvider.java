package com.adventnet.zoho.db.onpremise.server.mail.Graph;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a mail as the sender's mailbox through the Microsoft Graph sendMail call, with the bearer
 * token of GraphAuthProvider for the given mail configuration.
 */
public class GraphMailProvider {

    private static final Logger LOGGER = Logger.getLogger(GraphMailProvider.class.getName());
    private static final String DEFAULT_GRAPH_URL = "https://graph.microsoft.com/v1.0";
    private static final int TIMEOUT_MILLIS = 60000;

    private final JSONObject config;
    private final GraphAuthProvider authProvider;

    public GraphMailProvider(JSONObject config) {
        this.config = config;
        this.authProvider = new GraphAuthProvider(config);
    }

    public void sendMail(String fromAddress, String[] toAddresses, String[] cc, String[] bcc, String subject, String content,
            boolean isHTML, String replyTo, Map<String, File> attachments) throws Exception {
        JSONObject message = new JSONObject();
        message.put("subject", subject == null ? "" : subject);
        message.put("body", new JSONObject().put("contentType", isHTML ? "HTML" : "Text").put("content", content == null ? "" : content));
        message.put("toRecipients", recipients(toAddresses));
        if (cc != null && cc.length > 0) {
            message.put("ccRecipients", recipients(cc));
        }
        if (bcc != null && bcc.length > 0) {
            message.put("bccRecipients", recipients(bcc));
        }
        if (replyTo != null && !replyTo.trim().isEmpty()) {
            message.put("replyTo", recipients(new String[]{replyTo}));
        }
        if (attachments != null && !attachments.isEmpty()) {
            JSONArray files = new JSONArray();
            for (Map.Entry<String, File> attachment : attachments.entrySet()) {
                File file = attachment.getValue();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                files.put(new JSONObject().put("@odata.type", "#microsoft.graph.fileAttachment")
                        .put("name", attachment.getKey())
                        .put("contentType", type == null ? "application/octet-stream" : type)
                        .put("contentBytes", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))));
            }
            message.put("attachments", files);
        }
        JSONObject request = new JSONObject().put("message", message).put("saveToSentItems", true);
        URL url = new URL(config.optString("GRAPHURL", DEFAULT_GRAPH_URL) + "/users/" + URLEncoder.encode(fromAddress, "UTF-8") + "/sendMail");
        post(url, request);
    }

    private static JSONArray recipients(String[] addresses) {
        JSONArray recipients = new JSONArray();
        if (addresses != null) {
            for (String address : addresses) {
                if (address != null && !address.trim().isEmpty()) {
                    recipients.put(new JSONObject().put("emailAddress", new JSONObject().put("address", address.trim())));
                }
            }
        }
        return recipients;
    }

    private void post(URL url, JSONObject request) throws Exception {
        String token = authProvider.getAuthorizationTokenAsync(url).get();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                String error = read(connection.getErrorStream());
                LOGGER.log(Level.SEVERE, "Microsoft Graph refused the mail: HTTP {0} {1}", new Object[]{status, error});
                throw new IOException("Microsoft Graph sendMail failed with HTTP " + status + ": " + error);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}

/*
 * Sends mail through Microsoft Graph by delegating to GraphMailProvider, which is built fresh from
 * the given configuration JSON on every call. sendMail picks the sender, requires a sender and at
 * least one recipient, then hands everything to the provider. sendTestMail requires a sender, the
 * admin recipient and the TOKENURL, CLIENTID and CLIENTSECRET fields before sending a plain-text
 * message. The class keeps no state between calls.
 */
package com.adventnet.zoho.db.onpremise.server.mail;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.server.mail.Graph.GraphMailProvider;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class GraphMailSender implements MailSender {
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger
            .getLogger(GraphMailSender.class.getName());

    /**
     * Construction does no setup beyond one log line, written at SEVERE level.
     */
    public GraphMailSender() {
        try {            
            LOGGER.log(Level.SEVERE, "GraphMailSender initialized successfully");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to initialize GraphMailSender", e);
            throw new RuntimeException("Failed to initialize GraphMailSender", e);
        }
    }

    @Override
    public void sendMail(JSONObject mailConfig, String fromAddress, String[] toAddresses, String[] bcc, String[] cc,
            String subject, String msgContent, String replyTo, Map<String, File> attachments, boolean hasInline,
    boolean isHTML) {
        try {
            // With USEUSEREMAIL true, the configured ADMINEMAIL replaces the caller's sender. A
            // missing ADMINEMAIL gives "" and then fails the check below with ALL_MAIL_INVALID.
            fromAddress = mailConfig.optBoolean("USEUSEREMAIL", false) ? mailConfig.optString("ADMINEMAIL") : fromAddress;
            // The provider is built before the argument checks, so a failure while building it
            // reaches the generic catch below unless it is itself a MailException.
            GraphMailProvider mailProvider = new GraphMailProvider(mailConfig);
            if (fromAddress == null || fromAddress.trim().isEmpty()) {
                throw new com.adventnet.zoho.db.onpremise.server.mail.MailException("From address is required", com.adventnet.zoho.db.util.ZDBMailErrorCodes.ALL_MAIL_INVALID);
            }
            if (toAddresses == null || toAddresses.length == 0) {
                throw new com.adventnet.zoho.db.onpremise.server.mail.MailException("At least one recipient is required", com.adventnet.zoho.db.util.ZDBMailErrorCodes.ALL_MAIL_INVALID);
            }
            // The provider takes cc before bcc, the reverse of this method's parameter order.
            mailProvider.sendMail(fromAddress, toAddresses, cc, bcc, subject, msgContent, isHTML, replyTo, attachments);
            LOGGER.log(Level.INFO, "Graph Mail sent successfully to: {0} with subject: {1}",
                    new Object[] { toAddresses != null ? ZDBUtil.redactEmailArrayForLogging(toAddresses) : "", subject });
        } catch (com.adventnet.zoho.db.onpremise.server.mail.MailException me) {
            LOGGER.log(Level.SEVERE, "Mail validation error for recipients: {0}, from: {1}, subject: {2}",
                    new Object[] { toAddresses != null ? ZDBUtil.redactEmailArrayForLogging(toAddresses) : "", 
                                  ZDBUtil.redactEmailForLogging(fromAddress), subject });
            LOGGER.log(Level.SEVERE, "MailException: {0}", me.getMessage());
            throw me;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Graph Mail failed to send to users: {0}, from: {1}, with subject: {2}",
                    new Object[] { toAddresses != null ? ZDBUtil.redactEmailArrayForLogging(toAddresses) : "", 
                                  ZDBUtil.redactEmailForLogging(fromAddress), subject });
            LOGGER.log(Level.SEVERE, "Exception: {0}. Cause: {1}", new Object[] { e.toString(), e.getCause() });
            // Every other failure is wrapped in a RuntimeException that keeps the original as its
            // cause.
            throw new RuntimeException("Failed to send email via Microsoft Graph", e);
        }
    }

    @Override
    public void sendTestMail(JSONObject jsonObject, ZDBRequest req) throws Exception {
        String fromAddress = jsonObject.getString("USEREMAIL");
        // The recipient is the admin user's email, not the signed-in user's.
        String toAddress = ZROPUtil.getAdminUserEmail();
        String productName = ZADomainAPI.getProductName();
        
        // Validate from address
        if (fromAddress == null || fromAddress.trim().isEmpty()) {
            throw new com.adventnet.zoho.db.onpremise.server.mail.MailException("Please configure from address", com.adventnet.zoho.db.util.ZDBMailErrorCodes.ALL_MAIL_INVALID);
        }
        
        // Validate to address
        if (toAddress == null || toAddress.trim().isEmpty()) {
            throw new com.adventnet.zoho.db.onpremise.server.mail.MailException("To address is required", com.adventnet.zoho.db.util.ZDBMailErrorCodes.ALL_MAIL_INVALID);
        }
        
        // optString defaults to "", so a missing field and an empty one fail the same way.
        String tokenUrl = jsonObject.optString("TOKENURL", "");
        String clientId = jsonObject.optString("CLIENTID", "");
        String clientSecret = jsonObject.optString("CLIENTSECRET", "");
        
        // Validate required Graph configuration
        if (tokenUrl.isEmpty() || clientId.isEmpty() || clientSecret.isEmpty()) {
            throw new com.adventnet.zoho.db.onpremise.server.mail.MailException("Microsoft Graph mail is not configured. Please configure TOKENURL, CLIENTID and CLIENTSECRET", com.adventnet.zoho.db.util.ZDBMailErrorCodes.ALL_MAIL_INVALID);
        }
        
        String subject = I18NAPI.get(req).f("zrop.mailconfig.test.mail.sub", new Object[] { productName, "Microsoft Graph" });
        String msgContent = I18NAPI.get(req).f("zrop.mailconfig.test.mail.body", new Object[] { toAddress, productName });
        
        // Create test mail provider and send
        jsonObject.put("isTestMail", true);
        GraphMailProvider testMailProvider = new GraphMailProvider(jsonObject);
        // Plain text to a single recipient, with no cc, bcc, reply-to or attachments.
        testMailProvider.sendMail(fromAddress, new String[]{toAddress}, null, null, subject, msgContent, false, null, null);
        
        LOGGER.log(Level.INFO, "Test Mail sent successfully from {0} to {1}", 
                new Object[] { ZDBUtil.redactEmailForLogging(fromAddress), ZDBUtil.redactEmailForLogging(toAddress) });
    }

    /**
     * Checks if Microsoft Graph mail is properly configured
     */
    private boolean isGraphMailConfigured() {
        try {
            // Reads the stored server properties rather than a submitted object and applies the
            // same three-field rule as sendTestMail. Any failure while reading counts as not
            // configured.
            JSONObject mailProps = OPMailUtil.getMailServerProps();
            String tokenUrl = mailProps.optString("TOKENURL", "");
            String clientId = mailProps.optString("CLIENTID", "");
            String clientSecret = mailProps.optString("CLIENTSECRET", "");

            return !tokenUrl.isEmpty() && !clientId.isEmpty() && !clientSecret.isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error checking Graph mail configuration", e);
            return false;
        }
    }


}

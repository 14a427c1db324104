package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Import from mail attachments: the per-table configuration (the forwarding address, the senders
 * allowed and the import options) and the calls the scheduled task makes to the mail service.
 */
public class ImportMailAttachment {

    /** File types that an attachment may bring into a table. */
    private static final List<String> IFMA_FILE_TYPES = Arrays.asList("CSV", "TSV", "TXT", "XLS", "XLSX", "JSON", "HTML", "XML");

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * The stored configuration of the table, or null: 0 OBJID, 1 FILE_FORWARDED_TO_EMAIL, 2 ZUID,
     * 3 FAILURENOTIFICATION, 4 CANADDNEWCOLUMN, 5 IMPORTTYPE, 6 MATCHCOLS, 7 FIRSTROWHEADER,
     * 8 ONIMPERROR.
     */
    public static Object[] mailAttachConfImportProps(long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetImportMailAttachConf", new Object[][]{{"OBJID", objId}});
        return SQLQueryAPI.getFirstResultAsArray(sql, new RptSQLAdapter(objId));
    }

    /** Removes the table's configuration and its allowed senders. */
    public static void delIFMAConfig(long objId) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBDelImportMailAttachWhiteListId", new Object[][]{{"OBJID", objId}}, new RptSQLAdapter(objId));
        SQLQueryAPI.executeUpdate("ZDBDelImportMailAttachConf", new Object[][]{{"OBJID", objId}}, new RptSQLAdapter(objId));
    }

    /** A table takes attachments only when it was imported from a file of a type listed above. */
    public static boolean canDoMailAttachConf(ViewConfig vc, ZDBRequest req) throws Exception {
        Object[] params = vc.getScheduleSet();
        return params != null && params[1] != null && IFMA_FILE_TYPES.contains(params[1].toString().toUpperCase());
    }

    /**
     * Whether a mail received for the table may still be imported: the table keeps its
     * configuration, can take attachments, and the sender (SENT_FROM_EMAIL) is an allowed one.
     */
    public static boolean checkCurrentStatus(long objId, ZDBRequest req) throws Exception {
        if (mailAttachConfImportProps(objId) == null) {
            return false;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        if (!canDoMailAttachConf(vc, req)) {
            return false;
        }
        Object sender = req.getAttribute("SENT_FROM_EMAIL");
        if (sender == null) {
            return false;
        }
        for (String allowed : getAllWhiteListIds(objId)) {
            if (allowed.trim().equalsIgnoreCase(sender.toString().trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The address that mails for the table are forwarded to: the stored one once saved, else the
     * catch-all mailbox's address with a tag made from the table and its owner, for example
     * "imports+1234.5f2a9c01de@example.com".
     */
    public static String getAliasMailID(long objId, long zuId) throws Exception {
        Object[] props = mailAttachConfImportProps(objId);
        if (props != null && props[1] != null) {
            return props[1].toString();
        }
        String catchAll = ZDBGlobalSettings.get("ifma.catchall.email");
        int at = catchAll.indexOf('@');
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest((objId + ":" + zuId + ":" + ZDBGlobalSettings.get("ifma.alias.secret", "")).getBytes(StandardCharsets.UTF_8));
        StringBuilder tag = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            tag.append(String.format("%02x", digest[i]));
        }
        return catchAll.substring(0, at) + "+" + objId + "." + tag + catchAll.substring(at);
    }

    public static boolean validateEmailAddressPattern(String emailId) {
        return emailId != null && EMAIL_PATTERN.matcher(emailId.trim()).matches();
    }

    /** The allowed senders joined by commas, in the order stored. */
    public static String getAllWhiteListIdAsString(long objId) throws Exception {
        return String.join(",", getAllWhiteListIds(objId));
    }

    private static ArrayList<String> getAllWhiteListIds(long objId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetImportMailAttachWhiteListId", new Object[][]{{"OBJID", objId}});
        ArrayList<String> ids = new ArrayList<>();
        for (Object id : SQLQueryAPI.getAsList(sql, 1, new RptSQLAdapter(objId))) {
            ids.add(id.toString());
        }
        return ids;
    }

    /** Puts the address the mail was sent to, the table's forwarding address, as "received_to_email". */
    public static void getReceivedToEmailId(ZAIFMAConfiguration ifmaConfig, String messageId, HashMap<String, Object> currentMailDetails) throws Exception {
        long objId = (Long) currentMailDetails.get("objid");
        long zuId = (Long) currentMailDetails.get("zuid");
        currentMailDetails.put("received_to_email", getAliasMailID(objId, zuId));
    }

    /**
     * Tells the sender why the attachment was not imported, when the table's configuration asks for
     * failure notices.
     */
    public static void sendFailureMail(ZDBException ex, HashMap<String, Object> currentMailDetails, ZDBRequest req, ZAIFMAConfiguration ifmaConfig) throws Exception {
        long objId = (Long) currentMailDetails.get("objid");
        Object[] props = mailAttachConfImportProps(objId);
        if (props == null || !Boolean.parseBoolean(String.valueOf(props[3])) || currentMailDetails.get("sent_from_email") == null) {
            return;
        }
        String subject = "Import of " + currentMailDetails.get("attachment_name") + " failed";
        String message = "The attachment " + currentMailDetails.get("attachment_name") + " mailed to " + currentMailDetails.get("received_to_email")
                + " could not be imported: " + ex.getMsgForClient(req);
        ZDBMailUtil.send(subject, message, currentMailDetails.get("sent_from_email").toString(), ZDBDomainAPI.getSupportMailId(), ZDBMailUtil.SYSTEM_GENERATED);
    }

    /** The whole stream read as UTF-8 text; an absent stream gives "". */
    public static String getStringResponse(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    /** Takes a new access token for the mail service from its refresh token. */
    public static void setOAuth(ZAIFMAConfiguration ifmaConfig) throws Exception {
        JSONObject token = ZRWebOAuthUtil.refreshToken(ZDBGlobalSettings.get("ifma.client.id"), ZDBGlobalSettings.get("ifma.client.secret"), ZDBGlobalSettings.get("ifma.scope", ""),
                ZDBGlobalSettings.get("ifma.refresh.token"), ZDBGlobalSettings.get("ifma.token.url"), ZRWebOAuthUtil.CLIENT_CREDENTIAL_BODY);
        ifmaConfig.access_token = token.getString("access_token");
    }
}

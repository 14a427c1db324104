package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.reports.connector.ConnectorUtil;

import java.util.Arrays;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

/**
 * Invitation mails to the users a workspace's views are shared with. The sharing code first notes
 * the recipients in the request (EMAILIDS, or DOMAIN_EMAILIDS per client portal domain, the sharer
 * added when a copy is asked for), then sends the mails once the share is stored.
 */
public class InviteNewUsersController {
    static final String MAIL_SUBJECT_KEY = "zrpt.share.invitemail.subject"; // No I18N
    static final String MAIL_MESSAGE_KEY = "zrpt.share.invitemail.message"; // No I18N

    /** Mails the users of the main domain. */
    public static void sendMails(String[] emailIds, ZDBRequest request) throws Exception {
        sendMails(emailIds, null, request);
    }

    /**
     * Mails each user that the signed-in user shared views of the request's workspace (attribute
     * "db") with them, with the workspace's address; a client portal's users (domainId other than
     * "-1") get its address.
     */
    public static void sendMails(String[] emailIds, String domainId, ZDBRequest request) throws Exception {
        if (emailIds == null || emailIds.length == 0) {
            return;
        }
        long dbId = Long.parseLong(String.valueOf(request.getAttribute("db")));
        String dbName = ZDBCacheAPI.getDBConfig(dbId, request).getDBName();
        ZDBDomainMap dm = domainId == null || "-1".equals(domainId) ? null : ZDBDomainAPI.getDomainMapFromZAID(domainId);
        String domainName = dm != null ? dm.getDomainName() : null;
        String dbUrl = ConnectorUtil.getDBURL(request, dbId);
        Long zsoId = ZDBZIDUtil.getZSOIDFromDBID(dbId, request);
        String sharedBy = request.getEmailId();
        for (String emailId : emailIds) {
            ZDBMailUtil.constructAndSend(MAIL_SUBJECT_KEY, MAIL_MESSAGE_KEY, emailId, sharedBy, sharedBy, ZDBMailUtil.SYSTEM_GENERATED, domainName, null, null, null, zsoId, true, true, request,
                    sharedBy, dbName, dbUrl);
        }
    }

    /** Notes the recipients of the main domain, with the sharer when sendCopy is "true". */
    public static void setEmailIdsToSendInvitationMail(HttpServletRequest httpServletRequest, ZDBRequest request, String[] emailIds, String sendCopy) throws Exception {
        httpServletRequest.setAttribute("EMAILIDS", withSharerCopy(emailIds, request, sendCopy));
    }

    /** Notes the recipients of each client portal domain; the sharer's copy goes with the main domain ("-1"). */
    public static void setEmailIdsToSendInvitationMailForDomain(HttpServletRequest httpServletRequest, ZDBRequest request, HashMap<String, String[]> domainVsEmailIds, String sendCopy) throws Exception {
        HashMap<String, String[]> recipients = new HashMap<String, String[]>(domainVsEmailIds);
        if ("true".equals(sendCopy)) {
            recipients.put("-1", withSharerCopy(recipients.get("-1"), request, sendCopy));
        }
        httpServletRequest.setAttribute("DOMAIN_EMAILIDS", recipients);
    }

    private static String[] withSharerCopy(String[] emailIds, ZDBRequest request, String sendCopy) throws Exception {
        String[] recipients = emailIds == null ? new String[0] : emailIds;
        if (!"true".equals(sendCopy)) {
            return recipients;
        }
        String[] withCopy = Arrays.copyOf(recipients, recipients.length + 1);
        withCopy[recipients.length] = request.getEmailId();
        return withCopy;
    }
}

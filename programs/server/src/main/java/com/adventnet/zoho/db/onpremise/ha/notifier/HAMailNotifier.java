/*
 * Turns HA status events into mail to the admin user, with each notifier method handing sendMail a
 * supplier that builds the subject and body from localized message keys, the peer IP, the server
 * alias URL and the product name. sendMail checks that mail is configured before calling the
 * supplier, so those lookups run only when a mail will actually be sent. Any failure while
 * building or sending is logged and swallowed, so callers never see an exception. File replication
 * errors are only logged, never mailed.
 */
package com.adventnet.zoho.db.onpremise.ha.notifier;

import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.ha.FileReplicationError;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Sends HA notifications by mail to the admin user when a mail server is configured.
 */
public class HAMailNotifier implements HANotifier {

    private static final Logger LOGGER = Logger.getLogger(HAMailNotifier.class.getName());

    /**
     * Immutable subject and body pair produced by each supplier; the Lombok getters are what
     * sendMail reads.
     */
    private static class MailContent {
        @Getter
        private final String subject;
        @Getter
        private final String body;

        public MailContent(String subject, String body) {
            this.subject = subject;
            this.body = body;
        }
    }
    @Override
    public void notifyStandbyOffline() {
        sendMail(() -> new MailContent(
                i18n("zrop.ha.standby.down.email.notify.sub"),
                i18n("zrop.ha.standby.down.email.notify.body", HAUtil.getHAConfig().getPeerIP(), this.getAliasURl(), getProductName())
        ));
    }

    @Override
    public void notifyStandbyOnline() {
        sendMail(() -> new MailContent(
                i18n("zrop.ha.standby.online.email.notify.sub"),
                i18n("zrop.ha.standby.online.email.notify.body", this.getAliasURl(), getProductName())
        ));
    }

    @Override
    public void notifyDataReplicationLag(long lag) {
        sendMail(() -> new MailContent(
                i18n("zrop.ha.standby.out.of.sync.email.notify.sub"),
                i18n("zrop.ha.standby.out.of.sync.email.notify.body", this.getAliasURl(), getProductName())
        ));
    }

    @Override
    public void notifyFileReplError(FileReplicationError error) {
        LOGGER.log(Level.SEVERE, "[HA] file replication error occurred, REPL ERR :: {0}", error.toString());
    }

    @Override
    public void standbyTakeover() {
        // The product name fills both the subject and the body, and the peer IP is passed as two
        // separate format arguments of the body message.
        sendMail(() -> new MailContent(
                i18n("zrop.ha.standby.takeover.email.notify.sub", getProductName()),
                i18n("zrop.ha.standby.takeover.email.notify.body", getProductName(), HAUtil.getHAConfig().getPeerIP(), HAUtil.getHAConfig().getPeerIP())
        ));
    }

    /**
     * Takes a supplier rather than a built MailContent because the alias URL and product name
     * lookups throw checked exceptions; running them inside the try sends those into the same
     * log-and-continue path as send failures.
     */
    private void sendMail(ThrowableSupplier<MailContent> mailContentSupplier) {
        if (OPMailUtil.isConfigured()) {
            try {
                var mailContent = mailContentSupplier.get();
                String adminUserMail = ZROPUtil.getAdminUserEmail();
                // The admin address is given for both address arguments of the send call.
                ZDBMailUtil.send(mailContent.getSubject(), mailContent.getBody(), adminUserMail, adminUserMail, "system_generated");
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "[HA] Error while sending mail for HA notification, ERR ::", exception);
            }
        } else {
            // With no mail server the event is dropped after an info log, and nothing here keeps
            // it for a later attempt.
            LOGGER.log(Level.INFO, "[HA] Mail Server has not been configured");
        }
    }

    private String getAliasURl() throws Exception {
        return ZADomainAPI.getServerAliasUrl(null);
    }

    private String getProductName() throws Exception {
        return ZADomainAPI.getProductName();
    }

    private String i18n(String key) {
        return getI18NMap().f(key);
    }

    private String i18n(String key, Object... args) {
        return getI18NMap().f(key, args);
    }

    private I18NMap getI18NMap() {
        return I18NAPI.get(null, null, null, null);
    }
}

package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

/**
 * The mail service that holds the attachments: its address, the catch-all mailbox, the account
 * type and the access token (taken by ImportMailAttachment.setOAuth when the service asks).
 */
public class ZAIFMAConfiguration {
    public String mail_url;

    public String catchall_email;

    public String access_token;

    public String acc_type;

    public ZAIFMAConfiguration() {
        mail_url = ZDBGlobalSettings.get("ifma.mail.url");
        catchall_email = ZDBGlobalSettings.get("ifma.catchall.email");
        acc_type = ZDBGlobalSettings.get("ifma.acc.type", "1");
    }
}

package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.security.ZDBSecurityConstants;

public class ZDBImportMailAttachmentConstants {
    public static final String UTF_8 = "UTF-8";

    /** Path of the mail service's API, after ZAIFMAConfiguration.mail_url. */
    public static final String MAILAPI = "/api/mail";

    /** Task name and task class of the schedule that imports received attachments. */
    public static final String[] IFMA_MAIN_SCH_DETAILS = {"IFMAScheduleTask", "com.adventnet.zoho.db.importutil.ZDBIFMAScheduleTask"};

    /** The common namespace, whose tables hold the received mails waiting for import. */
    public static final String IFMA_COMMON_SPACE_USER = ZDBSecurityConstants.SHAREINFONAMESPACEZSOID;
}

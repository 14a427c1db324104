package com.adventnet.zoho.db.gallery.migration.configuration.users;

/** A user brought over by a workspace migration (a row of ZAMigratedUserInfo) and the user's mail address. */
public class ZAMigratedUser {
    /** Migrated but not yet activated here: no activation mail, an invitation mail once activated. */
    public static final int STATUS_DISABLED = 0;
    public static final int STATUS_ACTIVE = 1;

    private final Long zuid;
    private final String emailId;
    private final int status;

    public ZAMigratedUser(Long zuid, String emailId, int status) {
        this.zuid = zuid;
        this.emailId = emailId;
        this.status = status;
    }

    public Long getZuid() {
        return zuid;
    }

    public String getEmailId() {
        return emailId;
    }

    public boolean isDisabled() {
        return status == STATUS_DISABLED;
    }
}

package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZDBSecurityErrorCodes {
    public static final ZDBErrorCode ZSUITE_ORG_MEMBER_NOT_ALLOWED_CREATE_ORG = new ZDBErrorCode(2800, "ZSUITE_ORG_MEMBER_NOT_ALLOWED_CREATE_ORG", "zrpt.javaerr.security.zsuite_org_member_not_allowed_create_org", 400);

    public static final ZDBErrorCode ZSOID_NOT_VALID = new ZDBErrorCode(2801, "ZSOID_NOT_VALID", "zrpt.javaerr.security.zsoid_not_valid", 400);

    public static final ZDBErrorCode USER_NOT_ALLOWED_TO_ACCESS_SETTINGS_PAGE = new ZDBErrorCode(2802, "USER_NOT_ALLOWED_TO_ACCESS_SETTINGS_PAGE", "zrpt.javaerr.security.user_not_allowed_to_access_settings_page", 400);

    public static final ZDBErrorCode USER_INACTIVE_IN_ACCOUNT_DOMAIN = new ZDBErrorCode(2803, "USER_INACTIVE_IN_ACCOUNT_DOMAIN", "zrpt.javaerr.security.user_inactive_in_account_domain", 400);

    public static final ZDBErrorCode SLIDESHOW_NOT_BELONGS_TO_DB = new ZDBErrorCode(2804, "SLIDESHOW_NOT_BELONGS_TO_DB", "zrpt.javaerr.security.slideshow_not_belongs_to_db", 400);

    public static final ZDBErrorCode PERMISSION_DENIED_FOR_DOMAINUSER = new ZDBErrorCode(2805, "PERMISSION_DENIED_FOR_DOMAINUSER", "zrpt.javaerr.security.permission_denied_for_domainuser", 400);

    public static final ZDBErrorCode NOT_PERMITTED_VIEWS = new ZDBErrorCode(2806, "NOT_PERMITTED_VIEWS", "zrpt.javaerr.security.not_permitted_views", 400);

    public static final ZDBErrorCode NOT_PERMITTED_OPERATION = new ZDBErrorCode(2807, "NOT_PERMITTED_OPERATION", "zrpt.javaerr.security.not_permitted_operation", 400);

    public static final ZDBErrorCode NOT_PERMITTED_COMMON = new ZDBErrorCode(2808, "NOT_PERMITTED_COMMON", "zrpt.javaerr.security.not_permitted_common", 400);
}

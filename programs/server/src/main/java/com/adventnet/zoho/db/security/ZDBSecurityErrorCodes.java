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

    public static final ZDBErrorCode ACTION_CAN_NOT_PERFORM = new ZDBErrorCode(2809, "ACTION_CAN_NOT_PERFORM", "zrpt.javaerr.security.action_can_not_perform", 400);

    public static final ZDBErrorCode ALERT_SCH_COUNT_EXCEED_FOR_DB = new ZDBErrorCode(2810, "ALERT_SCH_COUNT_EXCEED_FOR_DB", "zrpt.javaerr.security.alert_sch_count_exceed_for_db", 400);

    public static final ZDBErrorCode FILTERCRITERIA_PARSE_ERROR = new ZDBErrorCode(2811, "FILTERCRITERIA_PARSE_ERROR", "zrpt.javaerr.security.filtercriteria_parse_error", 500);

    public static final ZDBErrorCode FILTER_CRITERIA_INVALID = new ZDBErrorCode(2812, "FILTER_CRITERIA_INVALID", "zrpt.javaerr.security.filter_criteria_invalid", 400);

    public static final ZDBErrorCode FILTER_CRITERIA_INVALID_FORSHAREDUSERS = new ZDBErrorCode(2813, "FILTER_CRITERIA_INVALID_FORSHAREDUSERS", "zrpt.javaerr.security.filter_criteria_invalid_forsharedusers", 400);

    public static final ZDBErrorCode FILTER_CRITERIA_NOT_MATCHED = new ZDBErrorCode(2814, "FILTER_CRITERIA_NOT_MATCHED", "zrpt.javaerr.security.filter_criteria_not_matched", 400);

    public static final ZDBErrorCode INVALID_FROM_SERVICE = new ZDBErrorCode(2815, "INVALID_FROM_SERVICE", "zrpt.javaerr.security.invalid_from_service", 400);

    public static final ZDBErrorCode INVALID_GROUP_FUNC_USE_IN_FILTERCRITERIA = new ZDBErrorCode(2816, "INVALID_GROUP_FUNC_USE_IN_FILTERCRITERIA", "zrpt.javaerr.security.invalid_group_func_use_in_filtercriteria", 400);

    public static final ZDBErrorCode ROW_COUNT_EXCEED_FOR_DB = new ZDBErrorCode(2817, "ROW_COUNT_EXCEED_FOR_DB", "zrpt.javaerr.security.row_count_exceed_for_db", 400);

    public static final ZDBErrorCode SCH_MAIL_COUNT_EXCEED_FOR_DB = new ZDBErrorCode(2818, "SCH_MAIL_COUNT_EXCEED_FOR_DB", "zrpt.javaerr.security.sch_mail_count_exceed_for_db", 400);

    public static final ZDBErrorCode SNAPSHOT_SCH_COUNT_EXCEED_FOR_DB = new ZDBErrorCode(2819, "SNAPSHOT_SCH_COUNT_EXCEED_FOR_DB", "zrpt.javaerr.security.snapshot_sch_count_exceed_for_db", 400);

    public static final ZDBErrorCode UNKNOWN_COLUMN_IN_FILTERCRITERIA = new ZDBErrorCode(2820, "UNKNOWN_COLUMN_IN_FILTERCRITERIA", "zrpt.javaerr.security.unknown_column_in_filtercriteria", 400);

    public static final ZDBErrorCode UNKNOWN_TABLE_IN_FILTERCRITERIA = new ZDBErrorCode(2821, "UNKNOWN_TABLE_IN_FILTERCRITERIA", "zrpt.javaerr.security.unknown_table_in_filtercriteria", 400);

    public static final ZDBErrorCode DB_USER_LIMIT_EXCEED = new ZDBErrorCode(2822, "DB_USER_LIMIT_EXCEED", "zrpt.javaerr.security.db_user_limit_exceed", 400);

    public static final ZDBErrorCode DB_USER_LIMIT_EXCEED_DOMAIN = new ZDBErrorCode(2823, "DB_USER_LIMIT_EXCEED_DOMAIN", "zrpt.javaerr.security.db_user_limit_exceed_domain", 400);

    public static final ZDBErrorCode NEEDS_LOGIN = new ZDBErrorCode(2824, "NEEDS_LOGIN", "zrpt.javaerr.security.needs_login", 401);

    public static final ZDBErrorCode INVALID_USER = new ZDBErrorCode(2825, "INVALID_USER", "zrpt.javaerr.security.invalid_user", 400);

    public static final ZDBErrorCode EMAILID_NOT_AVAILABLE_FOR_ZUID = new ZDBErrorCode(2826, "EMAILID_NOT_AVAILABLE_FOR_ZUID", "zrpt.javaerr.security.emailid_not_available_for_zuid", 400);

    public static final ZDBErrorCode ALREADY_SHARED_TO_USER = new ZDBErrorCode(2827, "ALREADY_SHARED_TO_USER", "zrpt.javaerr.security.already_shared_to_user", 400);

    public static final ZDBErrorCode INTEG_URL_EXPIRED = new ZDBErrorCode(2828, "INTEG_URL_EXPIRED", "zrpt.javaerr.security.integ_url_expired", 401);

    public static final ZDBErrorCode INTEG_URL_INVALID = new ZDBErrorCode(2829, "INTEG_URL_INVALID", "zrpt.javaerr.security.integ_url_invalid", 400);

    public static final ZDBErrorCode XSS_NOT_ALLOWED = new ZDBErrorCode(2830, "XSS_NOT_ALLOWED", "zrpt.javaerr.security.xss_not_allowed", 400);

    public static final ZDBErrorCode NOT_TRUSTED_DOMAIN_SHARE = new ZDBErrorCode(2831, "NOT_TRUSTED_DOMAIN_SHARE", "zrpt.javaerr.security.not_trusted_domain_share", 400);

    public static final ZDBErrorCode NOT_TRUSTED_DOMAIN_EMAILVIEW = new ZDBErrorCode(2832, "NOT_TRUSTED_DOMAIN_EMAILVIEW", "zrpt.javaerr.security.not_trusted_domain_emailview", 400);

    public static final ZDBErrorCode PUBLIC_SHARING_DISABLED = new ZDBErrorCode(2833, "PUBLIC_SHARING_DISABLED", "zrpt.javaerr.security.public_sharing_disabled", 400);

    public static final ZDBErrorCode PRIVATE_LINK_DISABLED = new ZDBErrorCode(2834, "PRIVATE_LINK_DISABLED", "zrpt.javaerr.security.private_link_disabled", 400);

    public static final ZDBErrorCode DB_COPY_NOT_PERMITTED = new ZDBErrorCode(2835, "DB_COPY_NOT_PERMITTED", "zrpt.javaerr.security.db_copy_not_permitted", 400);

    public static final ZDBErrorCode ORG_HAS_WORKSPACES = new ZDBErrorCode(2836, "ORG_HAS_WORKSPACES", "zrpt.javaerr.security.org_has_workspaces", 400);

    public static final ZDBErrorCode CONF_MOD_NOT_ALLOWED = new ZDBErrorCode(2837, "CONF_MOD_NOT_ALLOWED", "zrpt.javaerr.security.conf_mod_not_allowed", 400);

    public static final ZDBErrorCode CRITERIA_NOT_VALID = new ZDBErrorCode(2838, "CRITERIA_NOT_VALID", "zrpt.javaerr.security.criteria_not_valid", 400);

    public static final ZDBErrorCode SHARED_TOO_MANY_EMAILIDS = new ZDBErrorCode(2839, "SHARED_TOO_MANY_EMAILIDS", "zrpt.javaerr.security.shared_too_many_emailids", 400);

    public static final ZDBErrorCode OWNER_CANNOT_SHARE_HIMSELF = new ZDBErrorCode(2840, "OWNER_CANNOT_SHARE_HIMSELF", "zrpt.javaerr.security.owner_cannot_share_himself", 400);

    public static final ZDBErrorCode CANNOT_SHARED_TO_OBJOWNER = new ZDBErrorCode(2841, "CANNOT_SHARED_TO_OBJOWNER", "zrpt.javaerr.security.cannot_shared_to_objowner", 400);

    public static final ZDBErrorCode CANNOT_SHARETO_SELF = new ZDBErrorCode(2842, "CANNOT_SHARETO_SELF", "zrpt.javaerr.security.cannot_shareto_self", 400);

    public static final ZDBErrorCode VIEW_NOT_SHARED = new ZDBErrorCode(2843, "VIEW_NOT_SHARED", "zrpt.javaerr.security.view_not_shared", 400);

    public static final ZDBErrorCode DBOWNER_CANNOT_ADD_HIMSELF = new ZDBErrorCode(2844, "DBOWNER_CANNOT_ADD_HIMSELF", "zrpt.javaerr.security.dbowner_cannot_add_himself", 400);
}

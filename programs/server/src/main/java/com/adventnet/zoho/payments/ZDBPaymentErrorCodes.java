/*
 * Holds a fixed set of ZDBErrorCode instances as interface constants, each built once when the
 * interface is initialized and then shared by all code that reads the field. Every constructor
 * call passes, in order, a number, a name string, a dotted key string and a status number. The
 * status number is 400 for all but two entries. Numbers are written as literals rather than
 * derived from position, so declaration order does not follow numeric order, and nothing here
 * assigns or checks them at run time. Callers read the fields directly, either qualified by the
 * interface name or unqualified from a class that implements it.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * Because this is an interface, every field is implicitly public, static and final whether or not
 * the modifiers are written, so no code can reassign a constant and there is no per-instance
 * state. The fields hold objects, so they are not compile-time constants. The first read of any of
 * them therefore triggers interface initialization, which runs all the initializers below in
 * textual order. If a ZDBErrorCode constructor threw, that initialization would fail with
 * ExceptionInInitializerError, and later reads would get NoClassDefFoundError.
 */
public interface ZDBPaymentErrorCodes {

    /**
     * Worked example of the argument order: 6001 is the number, the second argument repeats the
     * field name, the third is the lowercased field name under the zrpt.pricing.err prefix, and
     * 400 is the status number. In most declarations the second argument equals the field name, so
     * a new entry follows the same pattern.
     */
    public static final ZDBErrorCode EXCEEDING_USR_PLN_ROWCOUNT          = new ZDBErrorCode(6001, "EXCEEDING_USR_PLN_ROWCOUNT", "zrpt.pricing.err.exceeding_usr_pln_rowcount", 400);
    public static final ZDBErrorCode EXCEEDING_USR_PLN_DBCOUNT           = new ZDBErrorCode(6002, "EXCEEDING_USR_PLN_DBCOUNT", "zrpt.pricing.err.exceeding_usr_pln_dbcount", 400);
    public static final ZDBErrorCode EXCEEDING_USR_PLN_QTCOUNT           = new ZDBErrorCode(6003, "EXCEEDING_USR_PLN_QTCOUNT", "zrpt.pricing.err.exceeding_usr_pln_qtcount", 400);
    public static final ZDBErrorCode EXCEEDING_USR_PLN_USRCOUNT          = new ZDBErrorCode(6004, "EXCEEDING_USR_PLN_USRCOUNT", "zrpt.pricing.err.exceeding_usr_pln_usrcount", 400);
    public static final ZDBErrorCode ROWCNT_VIOLATION_CREATE_TBL         = new ZDBErrorCode(6005, "ROWCNT_VIOLATION_CREATE_TBL", "zrpt.pricing.err.rowcnt_violation_create_tbl", 400);
    public static final ZDBErrorCode TRIAL_NOT_ALLOWED                   = new ZDBErrorCode(6006, "TRIAL_NOT_ALLOWED", "zrpt.pricing.err.trial_not_allowed", 400);
    public static final ZDBErrorCode INVALID_PLANID                      = new ZDBErrorCode(6007, "INVALID_PLANID", "zrpt.pricing.err.invalid_planid", 400);
    /**
     * This entry is declared just before the 6008 entry. The number comes from the literal
     * argument, so swapping the two declarations would change only the textual initialization
     * order, not either code.
     */
    public static final ZDBErrorCode TRIAL_PERIOD_SCHEDULER_FAILS        = new ZDBErrorCode(6009, "TRIAL_PERIOD_SCHEDULER_FAILS", "zrpt.pricing.err.trial_period_scheduler_fails", 400);
    public static final ZDBErrorCode CANNOT_CHANGE_TO_SAME_PLAN          = new ZDBErrorCode(6008, "CANNOT_CHANGE_TO_SAME_PLAN", "zrpt.pricing.err.cannot_change_to_same_plan", 400);
    public static final ZDBErrorCode DEACTIVATED_SHARED_USR              = new ZDBErrorCode(6010, "DEACTIVATED_SHARED_USR", "zrpt.pricing.err.deactivated_shared_usr", 400);
    public static final ZDBErrorCode PLAN_CHANGE_FAILED                  = new ZDBErrorCode(6011, "PLAN_CHANGE_FAILED", "zrpt.pricing.err.plan_change_failed", 400);
    public static final ZDBErrorCode TRIAL_REQUEST_FAILED                = new ZDBErrorCode(6012, "TRIAL_REQUEST_FAILED", "zrpt.pricing.err.trial_request_failed", 400);
    public static final ZDBErrorCode ROWCNT_VIOLATION_COPY_DB            = new ZDBErrorCode(6013, "ROWCNT_VIOLATION_COPY_DB", "zrpt.pricing.err.rowcnt_violation_copy_db", 400);
    /**
     * 6106 sits here between 6013 and 6014, beside ROWCNT_VIOLATION_COPY_DB. Numbers appear out of
     * order throughout, so to find a code by its number, search the literals rather than relying
     * on position.
     */
    public static final ZDBErrorCode ROWCNT_VIOLATION_COPY_DB_USER       = new ZDBErrorCode(6106, "ROWCNT_VIOLATION_COPY_DB_USER", "zrpt.pricing.err.rowcnt_violation_copy_db_user", 400);
    public static final ZDBErrorCode QTCNT_VIOLATION_COPY_DB             = new ZDBErrorCode(6014, "QTCNT_VIOLATION_COPY_DB", "zrpt.pricing.err.qtcnt_violation_copy_db", 400);
    public static final ZDBErrorCode MULTIPLE_DBOWNERS_NOT_ALLOWED       = new ZDBErrorCode(6015, "MULTIPLE_DBOWNERS_NOT_ALLOWED", "zrpt.pricing.err.multiple_dbowners_not_allowed", 400);
    public static final ZDBErrorCode SCH_IMPORT_NOT_ALLOWED              = new ZDBErrorCode(6016, "SCH_IMPORT_NOT_ALLOWED", "zrpt.pricing.err.sch_import_not_allowed", 400);
    public static final ZDBErrorCode DEACTIVATED_QRY_TABLE               = new ZDBErrorCode(6017, "DEACTIVATED_QRY_TABLE", "zrpt.pricing.err.deactivated_qry_table", 400);
    /**
     * This is the only entry whose status number is 504. Together with the 403 on
     * ACC_TAKEOVER_NOT_ALLOWED, these are the only entries not at 400. The three values match the
     * standard HTTP codes for gateway timeout, forbidden and bad request.
     */
    public static final ZDBErrorCode TIME_OUT_ERROR                      = new ZDBErrorCode(6018, "TIME_OUT_ERROR", "zrpt.pricing.err.time_out_error", 504);
    public static final ZDBErrorCode TRIAL_DOWNGRADE_FAILED              = new ZDBErrorCode(6019, "TRIAL_DOWNGRADE_FAILED", "zrpt.pricing.err.trial_downgrade_failed", 400);
    public static final ZDBErrorCode PLAN_CHANGE_PAYMENT_FAILED          = new ZDBErrorCode(6020, "PLAN_CHANGE_PAYMENT_FAILED", "zrpt.pricing.err.plan_change_payment_failed", 400);
    public static final ZDBErrorCode USRCOUNT_VIOLATION_USRACTIVATE      = new ZDBErrorCode(6021, "USRCOUNT_VIOLATION_USRACTIVATE", "zrpt.pricing.err.usrcount_violation_usractivate", 400);
    public static final ZDBErrorCode HACKING_MANAGE_QUERYTABLE_TAB       = new ZDBErrorCode(6022, "HACKING_MANAGE_QUERYTABLE_TAB", "zrpt.pricing.err.hacking_manage_querytable_tab", 400);
    public static final ZDBErrorCode SHARED_USR_EXCEEDING_ROWCOUNT       = new ZDBErrorCode(6023, "SHARED_USR_EXCEEDING_ROWCOUNT", "zrpt.pricing.err.shared_usr_exceeding_rowcount", 400);
    public static final ZDBErrorCode REBRAND_NOT_ALLOWED                 = new ZDBErrorCode(6024, "REBRAND_NOT_ALLOWED", "zrpt.pricing.err.rebrand_not_allowed", 400);
    public static final ZDBErrorCode BACKUP_NOT_ALLOWED                  = new ZDBErrorCode(6025, "BACKUP_NOT_ALLOWED", "zrpt.pricing.err.backup_not_allowed", 400);
    public static final ZDBErrorCode NO_EXTRA_USERS_FOR_FREE_PLAN        = new ZDBErrorCode(6026, "NO_EXTRA_USERS_FOR_FREE_PLAN", "zrpt.pricing.err.no_extra_users_for_free_plan", 400);
    public static final ZDBErrorCode INVALID_USERID                      = new ZDBErrorCode(6027, "INVALID_USERID", "zrpt.pricing.err.invalid_userid", 400);
    /**
     * Five constants pair sharing with a deactivated user: this one, DEACTIVATED_SHARED_USR,
     * SHARED_USR_SHARE_TO_DEACTIVATED_USR and the two ZROP_SHARE_TO_DEACTIVATEDUSER_ entries. Each
     * has its own number and key, so choose by the exact constant.
     */
    public static final ZDBErrorCode SHARE_TO_DEACTIVATED_USR            = new ZDBErrorCode(6028, "SHARE_TO_DEACTIVATED_USR", "zrpt.pricing.err.share_to_deactivated_usr", 400);
    /**
     * The key cannot always be derived from the name. Here it is the lowercased name after
     * zrpt.pricing.err, but POWERED_BY_LOGO_ALLOWED and EXCEEDING_USR_PLN_SCHMAILCOUNT, for
     * example, use keys whose last segment differs from their lowercased names. Read each key from
     * its own declaration.
     */
    public static final ZDBErrorCode RETRY_PAYMENT_SUCCESS_RECURRING_INQUIRY_FAILED        = new ZDBErrorCode(6029, "RETRY_PAYMENT_SUCCESS_RECURRING_INQUIRY_FAILED", "zrpt.pricing.err.retry_payment_success_recurring_inquiry_failed", 400);
    public static final ZDBErrorCode RETRY_PAYMENT_FAILURE_RECURRING_INQUIRY_FAILED        = new ZDBErrorCode(6030, "RETRY_PAYMENT_FAILURE_RECURRING_INQUIRY_FAILED", "zrpt.pricing.err.retry_payment_failure_recurring_inquiry_failed", 400);
    public static final ZDBErrorCode CANCEL_ACCOUNT_RECURRING_INQUIRY_FAILED               = new ZDBErrorCode(6031, "CANCEL_ACCOUNT_RECURRING_INQUIRY_FAILED", "zrpt.pricing.err.cancel_account_recurring_inquiry_failed", 400);
    public static final ZDBErrorCode TRIAL_EXPIRY_SCHEDULER_FAILED                        = new ZDBErrorCode(6032, "TRIAL_EXPIRY_SCHEDULER_FAILED", "zrpt.pricing.err.trial_expiry_scheduler_failed", 400);
    public static final ZDBErrorCode LEAD_INFO_INTO_CRM_FAILED                            = new ZDBErrorCode(6033, "LEAD_INFO_INTO_CRM_FAILED", "zrpt.pricing.err.lead_info_into_crm_failed", 400);
    public static final ZDBErrorCode PAYMENT_SUCCESS_RECURRING_INQUIRY_FAILED             = new ZDBErrorCode(6034, "PAYMENT_SUCCESS_RECURRING_INQUIRY_FAILED", "zrpt.pricing.err.payment_success_recurring_inquiry_failed", 400);
    public static final ZDBErrorCode PAYMENT_FAILURE_I_RECURRING_INQUIRY_FAILED           = new ZDBErrorCode(6035, "PAYMENT_FAILURE_I_RECURRING_INQUIRY_FAILED", "zrpt.pricing.err.payment_failure_i_recurring_inquiry_failed", 400);
    public static final ZDBErrorCode POWERED_BY_LOGO_ALLOWED                              = new ZDBErrorCode(6036, "POWERED_BY_LOGO_ALLOWED", "zrpt.pricing.err.pwd_by_logo_allowed", 400);
    public static final ZDBErrorCode SHARED_USER_EXCEEDING_USRCOUNT                       = new ZDBErrorCode(6037, "SHARED_USER_EXCEEDING_USRCOUNT", "zrpt.pricing.err.shared_usr_exceeding_usrcnt", 400);
    /**
     * This code is distinct from SHARED_USR_EXCEEDING_ROWCOUNT at 6023 despite the similar name.
     * Likewise, SHARED_USER_EXCEEDING_USRCOUNT at 6037 is a separate code from
     * EXCEEDING_USR_PLN_USRCOUNT at 6004.
     */
    public static final ZDBErrorCode SHARED_USER_ROWCNT_VIOLATION                         = new ZDBErrorCode(6038, "SHARED_USER_ROWCNT_VIOLATION", "zrpt.pricing.err.shared_usr_rowcnt_violation", 400);
    public static final ZDBErrorCode CUSTOM_DOMAIN_MULTI_DBOWNERS_NOT_ALLOWED             = new ZDBErrorCode(6039, "CUSTOM_DOMAIN_MULTI_DBOWNERS_NOT_ALLOWED", "zrpt.pricing.err.cust_domain_multiple_dbowners_not_allowed", 400);
    public static final ZDBErrorCode SHARED_USR_SCH_IMPORT_NOT_ALLOWED                    = new ZDBErrorCode(6040, "SHARED_USR_SCH_IMPORT_NOT_ALLOWED", "zrpt.pricing.err.shared_usr_sch_import_not_allowed", 400);
    public static final ZDBErrorCode SHARED_USR_SHARE_TO_DEACTIVATED_USR                  = new ZDBErrorCode(6041, "SHARED_USR_SHARE_TO_DEACTIVATED_USR", "zrpt.pricing.err.shared_usr_share_to_deactivated_usr", 400);
    public static final ZDBErrorCode CLOSED_USER                                          = new ZDBErrorCode(6042, "CLOSED_USER", "zrpt.pricing.err.closed_user", 400);
    /**
     * This follows the same pairing as EXCEEDING_USR_PLN_REPORTCOUNT and
     * SHARED_USR_EXCEEDING_REPORTCOUNT at 6051 and 6052: an EXCEEDING_USR_PLN_ code directly
     * followed by a SHARED_USR_EXCEEDING_ code with the same suffix.
     */
    public static final ZDBErrorCode EXCEEDING_USR_PLN_APIUNITS                           = new ZDBErrorCode(6043, "EXCEEDING_USR_PLN_APIUNITS", "zrpt.pricing.err.exceeding_usr_pln_apiunits", 400);
    public static final ZDBErrorCode SHARED_USR_EXCEEDING_APIUNITS                        = new ZDBErrorCode(6044, "SHARED_USR_EXCEEDING_APIUNITS", "zrpt.pricing.err.shared_usr_exceeding_apiunits", 400);
    public static final ZDBErrorCode EXCEEDING_USR_PLN_API_FREQ_COUNT                     = new ZDBErrorCode(6045, "EXCEEDING_USR_PLN_API_FREQ_COUNT", "zrpt.pricing.err.exceeding_usr_pln_api_freqcount", 400);
    /**
     * This pairs with DM_EXCEEDING_USR_PLN_SCHMAILCOUNT at 6064, whose key is this key with _dm
     * appended. The same pairing holds for DM_EXCEEDING_USR_PLN_SCHALERTCOUNT with
     * EXCEEDING_USR_PLN_SCHALERTCOUNT, and for DM_EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT with
     * EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT.
     */
    public static final ZDBErrorCode EXCEEDING_USR_PLN_SCHMAILCOUNT                     = new ZDBErrorCode(6046, "EXCEEDING_USR_PLN_SCHMAILCOUNT", "zrpt.pricing.err.exceeding_usr_pln_mailschcount", 400);
    public static final ZDBErrorCode SCHMAIL_NOTSUPPORTED                        = new ZDBErrorCode(6047, "SCHMAIL_NOTSUPPORTED", "zrpt.pricing.err.mailsch_notsupported", 400);
    public static final ZDBErrorCode MAIL_NOTSUPPORTED                        = new ZDBErrorCode(6048, "MAIL_NOTSUPPORTED", "zrpt.pricing.err.mail_notsupported", 400);
    public static final ZDBErrorCode MAIL_NOTALLOWED                        = new ZDBErrorCode(6049, "MAIL_NOTALLOWED", "zrpt.pricing.err.mail_notallowed", 400);
    public static final ZDBErrorCode ADMIN_CANNOT_EXTEND_TRIAL_PLAN                       = new ZDBErrorCode(6050, "ADMIN_CANNOT_EXTEND_TRIAL_PLAN", "zrpt.pricing.err.cannot_extend_trial_plan_admin", 400);
    public static final ZDBErrorCode EXCEEDING_USR_PLN_REPORTCOUNT                        = new ZDBErrorCode(6051, "EXCEEDING_USR_PLN_REPORTCOUNT", "zrpt.pricing.err.exceeding_usr_pln_reportcount", 400);
    public static final ZDBErrorCode SHARED_USR_EXCEEDING_REPORTCOUNT                     = new ZDBErrorCode(6052, "SHARED_USR_EXCEEDING_REPORTCOUNT", "zrpt.pricing.err.shared_usr_exceeding_reportcount", 400);
    public static final ZDBErrorCode REPORTCNT_VIOLATION_COPY_DB                         = new ZDBErrorCode(6053, "REPORTCNT_VIOLATION_COPY_DB", "zrpt.pricing.err.reportcnt_violation_copy_db", 400);
    /**
     * PUBLISHCNT_VIOLATION and REGENERATE_VIOLATION each have a SHAREDUSR_ counterpart two numbers
     * later: 6054 with 6056, and 6055 with 6057. The counterpart keys insert shared_usr_ after
     * err.
     */
    public static final ZDBErrorCode PUBLISHCNT_VIOLATION                                 = new ZDBErrorCode(6054, "PUBLISHCNT_VIOLATION", "zrpt.pricing.err.publishcnt_violation", 400);
    public static final ZDBErrorCode REGENERATE_VIOLATION                                 = new ZDBErrorCode(6055, "REGENERATE_VIOLATION", "zrpt.pricing.err.regenerate_violation", 400);
    public static final ZDBErrorCode SHAREDUSR_PUBLISHCNT_VIOLATION                       = new ZDBErrorCode(6056, "SHAREDUSR_PUBLISHCNT_VIOLATION", "zrpt.pricing.err.shared_usr_publishcnt_violation", 400);
    public static final ZDBErrorCode SHAREDUSR_REGENERATE_VIOLATION                       = new ZDBErrorCode(6057, "SHAREDUSR_REGENERATE_VIOLATION", "zrpt.pricing.err.shared_usr_regenerate_violation", 400);
    public static final ZDBErrorCode SHARING_TO_DBGROUP_VIOLATION                         = new ZDBErrorCode(6058, "SHARING_TO_DBGROUP_VIOLATION", "zrpt.pricing.err.sharing_to_group_violation", 400);
    public static final ZDBErrorCode CREATE_DBGROUP_VIOLATION                             = new ZDBErrorCode(6059, "CREATE_DBGROUP_VIOLATION", "zrpt.pricing.err.create_group_violation", 400);
    /**
     * Unlike its neighbours, this key sits under zrpt.pricing.manage_users.js rather than
     * zrpt.pricing.err, so a search for keys by that error prefix will not find it.
     */
    public static final ZDBErrorCode SEND_INV_MAIL_NOTPERMIT                              = new ZDBErrorCode(6060, "SEND_INV_MAIL_NOTPERMIT", "zrpt.pricing.manage_users.js.no_such_email", 400);
    public static final ZDBErrorCode PUBLIC_DB_LISTING_REMOVAL_NOT_ALLOWED                = new ZDBErrorCode(6061, "PUBLIC_DB_LISTING_REMOVAL_NOT_ALLOWED", "zrpt.pricing.err.public_db_listing_removal_not_allowed", 400);
    public static final ZDBErrorCode PURCHASE_FROM_TRIAL_USER_HAVING_PAIDPLAN_ERROR       = new ZDBErrorCode(6062, "PURCHASE_FROM_TRIAL_USER_HAVING_PAIDPLAN_ERROR", "plan purchase from trial user having paid addon", 400);
    public static final ZDBErrorCode SLIDESHOW_NOT_ALLOWED                                = new ZDBErrorCode(6063, "SLIDESHOW_NOT_ALLOWED", "zrpt.pricing.err.slideshow_not_allowed", 400);
    public static final ZDBErrorCode DM_EXCEEDING_USR_PLN_SCHMAILCOUNT                 = new ZDBErrorCode(6064, "DM_EXCEEDING_USR_PLN_SCHMAILCOUNT", "zrpt.pricing.err.exceeding_usr_pln_mailschcount_dm", 400);
    public static final ZDBErrorCode EXCEEDING_USR_PLAN_NONADMINUSRCOUNT = new ZDBErrorCode(6065, "EXCEEDING_USR_PLN_NONORGADMIN_USRCOUNT", "zrop.license.non-admin.exceeding_usr_pln_count", 400);

    /**
     * Numbering jumps here from 6065 to 6079; 6066 through 6078 are declared further down, from
     * ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_ADMIN onward. This key and the SNAPSHOT_NOTSUPPORTED key
     * carry a js segment after err, while the ALERT_NOTALLOWED key does not.
     */
    public static final ZDBErrorCode ALERT_NOTSUPPORTED                        = new ZDBErrorCode(6079, "ALERT_NOTSUPPORTED", "zrpt.pricing.err.js.alert_notsupported", 400);
    public static final ZDBErrorCode ALERT_NOTALLOWED                        = new ZDBErrorCode(6080, "ALERT_NOTALLOWED", "zrpt.pricing.err.alert_notallowed", 400);
    public static final ZDBErrorCode DM_EXCEEDING_USR_PLN_SCHALERTCOUNT                 = new ZDBErrorCode(6081, "DM_EXCEEDING_USR_PLN_SCHALERTCOUNT", "zrpt.pricing.err.exceeding_usr_pln_alertschcount_dm", 400);
    public static final ZDBErrorCode EXCEEDING_USR_PLN_SCHALERTCOUNT                     = new ZDBErrorCode(6082, "EXCEEDING_USR_PLN_SCHALERTCOUNT", "zrpt.pricing.err.exceeding_usr_pln_alertschcount", 400);
    /**
     * This key uses the zrpt.javaerr.common prefix. It is one of several prefixes besides
     * zrpt.pricing.err here, alongside zrpt.javaerr.security, zrpt.pricing.accounttakeover,
     * zrpt.org.err and the keys starting with zrop.
     */
    public static final ZDBErrorCode TRIAL_UPDATION_FAILED               = new ZDBErrorCode(6083, "TRIAL_UPDATION_FAILED", "zrpt.javaerr.common.trial_updation_failure", 400);
    public static final ZDBErrorCode DM_EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT                 = new ZDBErrorCode(6084, "DM_EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT", "zrpt.pricing.err.exceeding_usr_pln_snapshotschcount_dm", 400);
    public static final ZDBErrorCode EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT                     = new ZDBErrorCode(6085, "EXCEEDING_USR_PLN_SCHSNAPSHOTCOUNT", "zrpt.pricing.err.exceeding_usr_pln_snapshotschcount", 400);
    public static final ZDBErrorCode SNAPSHOT_NOTSUPPORTED                        = new ZDBErrorCode(6086, "SNAPSHOT_NOTSUPPORTED", "zrpt.pricing.err.js.snapshot_notsupported", 400);
    /**
     * This is the first of the ACC_TAKEOVER_ entries, numbered 6087 and 6092 through 6103. Other
     * entries at 6088 to 6091 are interleaved among them, and their keys mostly sit under
     * zrpt.pricing.accounttakeover.
     */
    public static final ZDBErrorCode ACC_TAKEOVER_DURING_TRIAL        =   new ZDBErrorCode(6087, "ACC_TAKEOVER_DURING_TRIAL","zrpt.pricing.accounttakeover.err.oldadmin.trial",400);
    public static final ZDBErrorCode ADD_MULTIPLE_ADMIN_PERMISSION_DENIED       = new ZDBErrorCode(6088, "ADD_MULTIPLE_ADMIN_PERMISSION_DENIED", "zrpt.pricing.err.multiple_admin_add_permission_denied", 400);
    public static final ZDBErrorCode CUSTOM_DOMAIN_ORG_ADMIN_NOT_ALLOWED                = new ZDBErrorCode(6089, "CUSTOM_DOMAIN_ORG_ADMIN_NOT_ALLOWED", "zrpt.javaerr.security.custom_domain.orgadmin_not_allowed", 400);
    public static final ZDBErrorCode MULTIPLE_ADMINISTRATORS_NOT_ALLOWED                  = new ZDBErrorCode(6090, "MULTIPLE_ADMINISTRATORS_NOT_ALLOWED", "zrpt.pricing.err.multiple_admins_not_allowed", 400);
    /**
     * Its name lacks the ACC_TAKEOVER_ prefix, yet it shares the zrpt.pricing.accounttakeover key
     * prefix with those entries.
     */
    public static final ZDBErrorCode OPERATION_ON_SAME_USER                  =   new ZDBErrorCode(6091, "OPERATION_ON_SAME_USER","zrpt.pricing.accounttakeover.err.same.email",400);
    public static final ZDBErrorCode ACC_TAKEOVER_FAILURE                    =   new ZDBErrorCode(6092, "ACC_TAKEOVER_FAILURE","zrpt.priring.accounttakeover.err.failure",400);
    /**
     * This name differs from ACC_TAKEOVER_USER_IN_PAID_PLAN, declared shortly after, only by an
     * underscore. The two have different numbers, 6093 and 6095, and different keys, so pick by
     * number or key rather than a quick read of the name.
     */
    public static final ZDBErrorCode ACC_TAKEOVER_USER_IN_PAIDPLAN           =   new ZDBErrorCode(6093, "ACC_TAKEOVER_USER_IN_PAIDPLAN","zrpt.pricing.accounttakeover.err.newadmin.paid_plan",400);
    public static final ZDBErrorCode ACC_TAKEOVER_USER_NOT_ADMIN             =   new ZDBErrorCode(6094, "ACC_TAKEOVER_USER_NOT_ADMIN","zrpt.priring.accounttakeover.err.newadmin.not_org_admin",400);
    public static final ZDBErrorCode ACC_TAKEOVER_USER_IN_PAID_PLAN  = new ZDBErrorCode(6095, "ACC_TAKEOVER_USER_IN_PAID_PLAN","zrpt.pricing.accounttakeover.paid_plan",400);
    /**
     * 6103 is declared between 6095 and 6096. Textual position decides only when this instance is
     * built during initialization, never its number.
     */
    public static final ZDBErrorCode ACC_TAKEOVER_ALREADY_REQUESTED  = new ZDBErrorCode(6103,"ACC_TAKEOVER_ALREADY_REQUESTED","zrpt.pricing.accounttakeover.err.alreadyrequested",400);
    public static final ZDBErrorCode ACC_TAKEOVER_ACTIVE_DB_PRESENT =   new ZDBErrorCode(6096, "ACC_TAKEOVER_ACTIVE_DB_PRESENT","zrpt.pricing.accounttakeover.active_workspace",400);
    public static final ZDBErrorCode ACC_TAKEOVER_INTEG_DB_PRESENT =   new ZDBErrorCode(6097, "ACC_TAKEOVER_INTEG_DB_PRESENT","zrpt.pricing.accounttakeover.active_integ_workspace",400);
    public static final ZDBErrorCode ACC_TAKEOVER_OWN_ORG_PRESENT  = new ZDBErrorCode(6098, "ACC_TAKEOVER_OWN_ORG_PRESENT","zrpt.pricing.accounttakeover.js.active_org",400);
    public static final ZDBErrorCode ACC_TAKEOVER_CRMPLUS_USER  = new ZDBErrorCode(6099, "ACC_TAKEOVER_CRMPLUS_USER","zrpt.pricing.accounttakeover.crmplus_user",400);
    public static final ZDBErrorCode ACC_TAKEOVER_ZOHOONE_USER  = new ZDBErrorCode(6100, "ACC_TAKEOVER_ZOHOONE_USER","zrpt.pricing.accounttakeover.zohoone_user",400);
    public static final ZDBErrorCode ACC_TAKEOVER_CREATORPLUS_USER  = new ZDBErrorCode(6101, "ACC_TAKEOVER_CREATORPLUS_USER","zrpt.pricing.accounttakeover.creator_plus",400);
    public static final ZDBErrorCode ACC_TAKEOVER_NOT_ALLOWED  = new ZDBErrorCode(6102, "ACC_TAKEOVER_NOT_ALLOWED","zrpt.pricing.accounttakeover.not_allowed",403);
    /**
     * 6112 comes before 6104 and 6105 here. The three CANNOT_ADD_..._AS_ORGADMIN entries share the
     * zrpt.javaerr.security key prefix with CUSTOM_DOMAIN_ORG_ADMIN_NOT_ALLOWED and both
     * PLAN_NOT_SUPPORTS_PRIVATELINK_ entries.
     */
    public static final ZDBErrorCode CANNOT_ADD_ZOHOONEUSER_AS_ORGADMIN         = new ZDBErrorCode(6112, "CANNOT_ADD_ZOHOONEUSER_AS_ORGADMIN", "zrpt.javaerr.security.zohoone_orgadmin_not_allowed",400);
    public static final ZDBErrorCode CANNOT_ADD_CREATORPLUSUSER_AS_ORGADMIN     = new ZDBErrorCode(6104, "CANNOT_ADD_CREATORPLUSUSER_AS_ORGADMIN", "zrpt.javaerr.security.creatorplus_orgadmin_not_allowed", 400);
    public static final ZDBErrorCode CANNOT_ADD_CRMPLUSUSER_AS_ORGADMIN         = new ZDBErrorCode(6105, "CANNOT_ADD_CRMPLUSUSER_AS_ORGADMIN", "zrpt.javaerr.security.crmplus_orgadmin_not_allowed", 400);
    /**
     * The USER and ADMIN variants take adjacent numbers, 6107 and 6108, with keys ending _usermsg
     * and _admin respectively.
     */
    public static final ZDBErrorCode PLAN_NOT_SUPPORTS_PRIVATELINK_USER         = new ZDBErrorCode(6107, "PLAN_NOT_SUPPORTS_PRIVATELINK_USER" , "zrpt.javaerr.security.plan_not_supports_privatelink_usermsg", 400);
    public static final ZDBErrorCode PLAN_NOT_SUPPORTS_PRIVATELINK_ADMIN        = new ZDBErrorCode(6108, "PLAN_NOT_SUPPORTS_PRIVATELINK_ADMIN" , "zrpt.javaerr.security.plan_not_supports_privatelink_admin", 400);
    /**
     * This starts a run numbered 6066 through 6075, declared in numeric order down to
     * EXCEEDING_USR_PLN_DBCOUNT_NONADMIN. All keys in the run except that last one use the zrop
     * prefix instead of zrpt.
     */
    public static final ZDBErrorCode ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_ADMIN         = new ZDBErrorCode(6066, "ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_ADMIN", "zrop.user.mgmt.js.info.toadmin.for.sharing.to.deactivateduser", 400);
    public static final ZDBErrorCode ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_USER             = new ZDBErrorCode(6067, "ZROP_SHARE_TO_DEACTIVATEDUSER_FOR_USER", "zrop.user.mgmt.js.info.touser.for.sharing.to.deactivateduser", 400);
    public static final ZDBErrorCode ZROP_SHARE_TO_REVOKED_ACCESS_USER                  = new ZDBErrorCode(6068, "ZROP_SHARE_TO_REVOKED_ACCESS_USER", "zrop.user.mgmt.js.info.touser.for.sharing.to.revokedaccessuser", 400);
    public static final ZDBErrorCode ZROP_MAILCONFIG_MUST_TOSHARE_USERS                 = new ZDBErrorCode(6069, "ZROP_MAILCONFIG_MUST_TOSHARE_USERS", "zrop.user.mgmt.js.mail.config.must", 400);
    public static final ZDBErrorCode ZROP_USER_ADDITION_FAILED_IN_IAM                   = new ZDBErrorCode(6070, "ZROP_USER_ADDITION_FAILED_IN_IAM", "zrop.user.mgmt.js.add.failed.for.user", 400);
    public static final ZDBErrorCode ZROP_USER_ALREADY_EXIST                            = new ZDBErrorCode(6071, "ZROP_USER_ALREADY_EXIST", "zrop.user.mgmt.js.already.exists", 400);
    /**
     * N_USERS and 0_USERS are separate codes, 6072 and 6073, with keys ending nUsers and
     * zerousers. A related variant, ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_N_VIEWER, is
     * declared later with 6077.
     */
    public static final ZDBErrorCode ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_N_USERS    = new ZDBErrorCode(6072, "ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_N_USERS", "zrop.user.activation.failed.for.nUsers", 400);
    public static final ZDBErrorCode ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_0_USERS    = new ZDBErrorCode(6073, "ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_0_USERS", "zrop.user.activation.failed.for.zerousers", 400);
    /**
     * Its key begins zrop.no rather than zrop.user, unlike the ZROP_ entries just above it.
     */
    public static final ZDBErrorCode NO_USER_ADDITION_ALLOWED_IN_FREE_EDITION            = new ZDBErrorCode(6074, "NO_USER_ADDITION_ALLOWED_IN_FREE_EDITION", "zrop.no.new.user.addition.for.free.edition", 400);
    public static final ZDBErrorCode EXCEEDING_USR_PLN_DBCOUNT_NONADMIN                     = new ZDBErrorCode(6075, "EXCEEDING_USR_PLN_DBCOUNT_NONADMIN", "zrpt.pricing.err.exceeding_usr_pln_dbcount_nonadmin", 400);
    /**
     * 6078 and the 6113 that follows close this trailing block. The numbers from here go back
     * below the 6080 to 6108 range already declared above.
     */
    public static final ZDBErrorCode SCHEMA_DOES_NOT_EXIST               = new ZDBErrorCode(6078, "SCHEMA_DOES_NOT_EXIST", "zrpt.org.err.schema.not.exist", 400);
    /**
     * 6113 is the highest number in the file. Every number from 6001 through 6113 is used exactly
     * once, so 6114 is the lowest number that clashes with none of these constants.
     */
    public static final ZDBErrorCode EMAIL_NOT_CONFIGURED                        = new ZDBErrorCode(6113, "EMAIL_NOT_CONFIGURED", "zrop.user.mgmt.js.email.nc", 400);
    /**
     * 6076 and 6077 fill the gap between 6075 and 6078, completing the run from 6066 to 6078.
     */
    public static final ZDBErrorCode EXCEEDING_USR_PLN_USRCOUNT_REMOVE_OP          = new ZDBErrorCode(6076, "EXCEEDING_USR_PLN_USRCOUNT_REMOVE_OP", "zrpt.pricing.err.exceeding_usr_pln_usrcount_remove_op", 400);
    public static final ZDBErrorCode ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_N_VIEWER  = new ZDBErrorCode(6077, "ZROP_USER_ACTIVATION_FAILED_DUE_TO_LICENSE_FOR_N_VIEWER", "zrop.user.activation.failed.for.nViewers", 400);
    /**
     * 6109 to 6111 continue after 6108. ROLE_CHANGE2VIEWER_NOT_ALLOWED and
     * CANNOT_CHANGE_TO_SAME_ROLE use zrop.user.mgmt.js keys. CANNOT_MOVE_TO_INVALID_ORG uses the
     * zrpt.org.err prefix, like SCHEMA_DOES_NOT_EXIST.
     */
    public static final ZDBErrorCode ROLE_CHANGE2VIEWER_NOT_ALLOWED               = new ZDBErrorCode(6109, "ROLE_CHANGE2VIEWER_NOT_ALLOWED", "zrop.user.mgmt.js.role.change.viewer.not.allowed", 400);
    public static final ZDBErrorCode CANNOT_CHANGE_TO_SAME_ROLE                   = new ZDBErrorCode(6110, "CANNOT_CHANGE_TO_SAME_ROLE", "zrop.user.mgmt.js.same.role", 400);
    /**
     * CANNOT_MOVE_TO_INVALID_ORG is the last declaration but not the highest number. 6111 sits
     * below EMAIL_NOT_CONFIGURED at 6113, and 6112 is declared further up among the CANNOT_ADD_
     * entries.
     */
    public static final ZDBErrorCode CANNOT_MOVE_TO_INVALID_ORG                   = new ZDBErrorCode(6111, "CANNOT_MOVE_TO_INVALID_ORG", "zrpt.org.err.invalid.org", 400);
}

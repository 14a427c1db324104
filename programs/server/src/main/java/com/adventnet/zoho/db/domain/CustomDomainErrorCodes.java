/*
 * Declares the custom-domain error codes as constants on an interface, each a ZDBErrorCode built
 * from a numeric code in the 12000 range, a symbolic name, a message that is either a zrpt
 * resource key or literal text, and a status number that matches HTTP codes 400, 403 or 500. Some
 * entries also pass a trailing false argument; those use both literal messages and keys.
 */
package com.adventnet.zoho.db.domain;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public interface CustomDomainErrorCodes 
{
    /**
     * Codes 12001 to 12003 cover sign-up conflicts; BOTH_ALREADY_TAKEN is its own code and key, so
     * the case where login name and email both clash is reported once rather than as the other two
     * codes together.
     */
    public static final ZDBErrorCode LOGIN_NAME_ALREADY_TAKEN               = new ZDBErrorCode(12001,"ZRPT_DOMAIN_LOGIN_NAME_TAKEN","zrpt.domain.login.err.login_name_already_taken",400);
    public static final ZDBErrorCode EMAIL_ALREADY_TAKEN                    = new ZDBErrorCode(12002,"ZRPT_DOMAIN_EMAIL_TAKEN","zrpt.domain.login.err.email_already_taken",400);
    public static final ZDBErrorCode BOTH_ALREADY_TAKEN                     = new ZDBErrorCode(12003,"ZRPT_DOMAIN_BOTH_TAKEN","zrpt.domain.login.err.email_and_login_already_taken",400);
    public static final ZDBErrorCode LOGIN_MISMATCH                         = new ZDBErrorCode(12004,"ZRPT_DOMAIN_LOGIN_MISMATCH","zrpt.domain.login.err.login.mismatch",400);
    public static final ZDBErrorCode PASSWORD_CONFIRM_MISMATCH              = new ZDBErrorCode(12005,"ZRPT_DOMAIN_PASSWORD_MISMATCH","zrpt.domain.login.err.password.mismatch",400);
    public static final ZDBErrorCode HIP_IMAGE_MISMATCH                     = new ZDBErrorCode(12006,"HIP_IMAGE_MISMATCH","zrpt.domain.login.err.hipimg.mismatch",400);
    public static final ZDBErrorCode INVALID_CURRENT_PASSWORD               = new ZDBErrorCode(12007,"INVALID_CURRENT_PASSWORD","zrpt.domain.login.err.invalid.password",400);
    /**
     * The two forgot-password codes keep bad user input (12008) apart from a response that could
     * not be parsed (12009), each with its own message key.
     */
    public static final ZDBErrorCode FORGOT_PWD_USER_INPUT_INVALID          = new ZDBErrorCode(12008, "FORGOT_PWD_USER_INPUT_INVALID", "zrpt.domain.login.err.invalid.forgot.pwd.input", 400);
    public static final ZDBErrorCode FORGOT_PWD_PARSER_ERROR                = new ZDBErrorCode(12009, "FORGOT_PWD_PARSER_ERROR", "zrpt.domain.login.err.invalid.forgot.pwd.response", 400);
	/**
	 * From here several entries carry literal English text instead of a zrpt key, together with
	 * the extra false argument.
	 */
	public static final ZDBErrorCode REQ_URL_ISNOT_PROPER                   = new ZDBErrorCode(12010,"REQ_URL_ISNOT_PROPER","Requested URL is not proper",400,false);
	/**
	 * The message is only the {0} placeholder, so this code carries no fixed wording of its own.
	 */
	public static final ZDBErrorCode APIKEY_GEN_FAILED                      = new ZDBErrorCode(12011,"APIKEY_GEN_FAILED","{0}",400,false);
	public static final ZDBErrorCode DM_DATA_ACCESS_EXCEPTION               = new ZDBErrorCode(12012,"DM_DATA_ACCESS_EXCEPTION","File is not valid",400,false);
	public static final ZDBErrorCode DM_FILE_ACCESS_EXCEPTION               = new ZDBErrorCode(12013,"DM_FILE_ACCESS_EXCEPTION","File is not access from this domain",400,false);
	/**
	 * The {0} in the text marks where the domain name goes.
	 */
	public static final ZDBErrorCode DOMAIN_ISNOT_FOUND                     = new ZDBErrorCode(12014,"DOMAIN_ISNOT_FOUND","The domain {0} is not found.",400,false);
	/**
	 * The only code in this interface whose status is 500; all the others are 400 or 403.
	 */
	public static final ZDBErrorCode RESERVED_DM_REQ_NOT_ALLOWED            = new ZDBErrorCode( 12016, "RESERVED_DM_REQ_NOT_ALLOWED", "zrpt.domain.reqform.reserved_domain_not_allowed", 500);
	public static final ZDBErrorCode DM_UNKNOWN_IAM_ERROR	                 = new ZDBErrorCode(12015,"DM_UNKNOWN_IAM_ERROR","{0}",400,false);
	public static final ZDBErrorCode DM_AUTHTOKEN_GEN_FAILED                = new ZDBErrorCode( 12016, "DM_AUTHTOKEN_GEN_FAILED","zrpt.domain.login.err.unabletologin", 400);
	public static final ZDBErrorCode DM_IPAD_LOGIN_NOT_ALLOWED              = new ZDBErrorCode( 12017, "DM_IPAD_LOGIN_NOT_ALLOWED","zrpt.javaerr.api.oem_operation_not_allowed", 403);
	public static final ZDBErrorCode DOMAIN_EXIST	                        = new ZDBErrorCode(12018,"DOMAIN_EXIST","zrpt.domain.reqform.domain_already_exist",400,false);
    /**
     * Separate from APIKEY_GEN_FAILED (12011): a different code, a resource key instead of a bare
     * placeholder, and status 403 instead of 400.
     */
    public static final ZDBErrorCode DM_APKEY_GEN_FAILED                = new ZDBErrorCode( 12019, "DM_APKEY_GEN_FAILED","zrpt.rebrandadmin.controlpanel.apikeygenerate.failure", 403);
	public static final ZDBErrorCode CUSTOM_DOMAIN_EXIST	                = new ZDBErrorCode(12020,"CUSTOM_DOMAIN_EXIST","zrpt.rebrandadmin.controlpanel.domainname.exist",403);
	
	/**
	 * Generic fallback whose message, like DM_UNKNOWN_IAM_ERROR, is only the {0} placeholder.
	 */
	public static final ZDBErrorCode DM_UNKNOWN_ERROR                       = new ZDBErrorCode( 12021, "DM_UNKNOWN_ERROR", "{0}", 400,false);
	public static final ZDBErrorCode DM_CNAME_REPORTS_ERROR                 = new ZDBErrorCode( 12022, "DM_CNAME_REPORTS_ERROR", "zrpt.customdomain.cname.map.notreports", 400,false);
    /**
     * Codes 12023 to 12026 cover a domain name that does not resolve and invalid, out-of-range or
     * duplicated IP address ranges.
     */
    public static final ZDBErrorCode DOMAINNAME_UNKNOWNHOST_ERROR           = new ZDBErrorCode( 12023, "DOMAINNAME_UNKNOWNHOST_ERROR", "zrpt.customdomain.domainname.unknownhost", 400,false);
    public static final ZDBErrorCode DM_IPADDRESS_INVALID                   = new ZDBErrorCode( 12024, "DM_IPADDRESS_INVALID", "zrpt.customdomain.ipaddress.notvaliderr", 400,false);
    public static final ZDBErrorCode DM_IPADDRESS_RANGE_INVALID             = new ZDBErrorCode( 12025, "DM_IPADDRESS_RANGE_INVALID", "zrpt.customdomain.ipaddress.range.notvaliderr", 400,false);
    public static final ZDBErrorCode DM_IPADDRESS_DUPLICATE_RANGE           = new ZDBErrorCode( 12026, "DM_IPADDRESS_DUPLICATE_RANGE", "zrpt.customdomain.ipaddress.range.duplicateerr", 400,false);
    /**
     * Shares the hipimg key prefix with HIP_IMAGE_MISMATCH but is a separate code, 12027, with its
     * own key.
     */
    public static final ZDBErrorCode ENTER_CAPTCHA_TEXT                     = new ZDBErrorCode( 12027, "ENTER_CAPTCHA_TEXT","zrpt.domain.login.err.hipimg.enter.text", 400);
}

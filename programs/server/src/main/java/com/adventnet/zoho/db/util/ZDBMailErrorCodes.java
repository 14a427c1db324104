/*
 * Defines the error codes raised for mail failures as shared constants, each built from a numeric
 * code, a name, a message key and a status value. ZDBMailUtil implements this interface so it can
 * name the constants without qualification, for example FILE_SIZE_EXCEEDED.
 */
package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * The twenty codes cover 9801 through 9820 with each number used once, though not in source order,
 * since 9818 and 9819 sit after 9807; check the whole list before choosing a new number.
 */
public interface ZDBMailErrorCodes
{
	/**
	 * The last argument is 400 for input problems here and below, 403 only for NO_PERMISSION, and
	 * 500 for UNKNOWN_MAIL_ERROR, MAIL_NOT_CONFIGURED and STANDBY_NOT_CONFIGURED.
	 */
	public static final ZDBErrorCode INVALID_MAIL_ADDRESS           = new ZDBErrorCode(9801,"INVALID_MAIL_ADDRESS",         "zrpt.javaerr.mailerr.invalidaddress"    ,400);
	public static final ZDBErrorCode MAIL_SEND_FAILED               = new ZDBErrorCode(9802,"MAIL_SEND_FAILED",             "zrpt.javaerr.mailerr.sendfailed"        ,400);
	/**
	 * Raised by ZDBMailUtil.throwsExceptionIfFileSizeExceed when a file is over 15 MB.
	 */
	public static final ZDBErrorCode FILE_SIZE_EXCEEDED             = new ZDBErrorCode(9803,"FILE_SIZE_EXCEEDED",           "zrpt.javaerr.mailerr.attachlimitexceed" ,400);
	public static final ZDBErrorCode NO_PERMISSION         			= new ZDBErrorCode(9804,"NO_PERMISSION",           		"zrpt.javaerr.mailerr.permissiondenied"  ,403);
	public static final ZDBErrorCode ALL_MAIL_INVALID         	 	= new ZDBErrorCode(9805,"ALL_MAIL_INVALID",           	"zrpt.javaerr.mailerr.allMailErr"        ,400);
	/**
	 * Used by ZDBMailUtil when an inline send fails with anything other than a ZDBException, and
	 * by throwUnknownException when errors must be thrown.
	 */
	public static final ZDBErrorCode UNKNOWN_MAIL_ERROR         	= new ZDBErrorCode(9806,"UNKNOWN_MAIL_ERROR", 	      	"zrpt.javaerr.mailerr.unknownMailErr"    ,500);
	public static final ZDBErrorCode EMAIL_ID_MAX_COUNT_FOR_DEFAULTUF = new ZDBErrorCode(9807,"EMAIL_ID_MAX_COUNT_FOR_DEFAULTUF", "zrpt.javaerr.mailerr.maxIDForDefaultUF",400);
	public static final ZDBErrorCode MAX_EMAILIDS_COUNT_EXCEEDED = new ZDBErrorCode(9818,"MAX_EMAILIDS_COUNT_EXCEEDED", "zrpt.javaerr.mailerr.maxEmailIdCountExceeded",400);
	/**
	 * Unlike its neighbours, its message key belongs to the zrpt.common.email.dlg.js group rather
	 * than zrpt.javaerr.mailerr.
	 */
	public static final ZDBErrorCode EMAIL_ID_MAX_COUNT_FOR_SHAREFC = new ZDBErrorCode(9819,"EMAIL_ID_MAX_COUNT_FOR_SHAREFC","zrpt.common.email.dlg.js.moreThanOneId",400);
	public static final ZDBErrorCode MAIL_NOT_CONFIGURED            = new ZDBErrorCode(9808,"MAIL_NOT_CONFIGURED",         	"zrpt.javaerr.mailerr.noconfigerr"       ,500);
	public static final ZDBErrorCode STANDBY_NOT_CONFIGURED = new ZDBErrorCode(9809, "STANDBY_NOT_CONFIGURED", "zrpt.javaerr.mailerr.nostandbyconfig", 500);

	public static final ZDBErrorCode INVALID_VALUE_FOUND           = new ZDBErrorCode(9810, "INVALID_VALUE_FOUND",               "zrpt.javaerr.mailerr.invalidvalue", 400);
	public static final ZDBErrorCode INVALID_FILE_EXTN             = new ZDBErrorCode(9811, "INVALID_FILE_EXTN", 	              "zrpt.javaerr.mailerr.invalidfile", 400);
	public static final ZDBErrorCode INVALID_FILE_KEY_FOUND        = new ZDBErrorCode(9812, "INVALID_FILE_KEY_FOUND", 	          "zrpt.javaerr.mailerr.invalidfilekey", 400);
	public static final ZDBErrorCode DUPLICATE_FILE_KEY_FOUND      = new ZDBErrorCode(9813, "DUPLICATE_FILE_KEY_FOUND",           "zrpt.javaerr.mailerr.duplicatefilekey", 400);
	public static final ZDBErrorCode EXTRA_KEY_FOUND_IN_INPUT      = new ZDBErrorCode(9814, "EXTRA_KEY_FOUND_IN_INPUT", 	      "zrpt.javaerr.mailerr.extrakeyininput", 400);

	public static final ZDBErrorCode FIELD_CANNOT_BE_BLANK         = new ZDBErrorCode(9815, "FIELD_CANNOT_BE_BLANK", 	          "zrpt.javaerr.mailerr.fieldcannotbeblank",400);
	public static final ZDBErrorCode ALLOWED_ENTITY_LIMIT_EXCEEDED = new ZDBErrorCode(9816, "ALLOWED_ENTITY_LIMIT_EXCEEDED", 	  "zrpt.javaerr.mailerr.entitylimitexceeded",400);
	public static final ZDBErrorCode FILE_NOT_FOUND                = new ZDBErrorCode(9817, "FILE_NOT_FOUND", 	                  "zrpt.javaerr.mailerr.filenotfound", 400);
	
	public static final ZDBErrorCode USER_MAIL_NOT_VERIFIED        = new ZDBErrorCode(9820, "USER_MAIL_NOT_VERIFIED",            "zrpt.javaerr.dkim.user.not.confirmed", 400);
}

/*
 * Declares export error codes as shared constants. Each is a ZDBErrorCode built from a numeric
 * code, a name string equal to the constant's name, a dotted key string and a servlet HTTP status.
 * Codes run from 7801 to 7820. Most use status 400, and three use 500. Classes that implement the
 * interface can refer to the constants without qualification, and as interface fields they are
 * implicitly public, static and final.
 */
package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBErrorCode;

import javax.servlet.http.HttpServletResponse;

public interface ZDBExportErrorCodes {

    /**
     * Uses status 400 Bad Request, as does every code here except the three that use 500.
     */
    public static final ZDBErrorCode MARGIN_VALUE_EXCEEDS=new ZDBErrorCode(7801,"MARGIN_VALUE_EXCEEDS","zrpt.javaerr.common.margin_value_exceeds",HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode COLUMN_NOT_PRESENT=new ZDBErrorCode(7802,"COLUMN_NOT_PRESENT","zrpt.javaerr.exporterr.column_not_present",HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode INVALID_DIMENSION= new ZDBErrorCode(7803,"INVALID_DIMENSION","zrpt.common.mvimgexport.custommsg.js.inputParamErr",HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode USER_LOGO_NOT_PRESENT= new ZDBErrorCode(7804,"USER_LOGO_NOT_PRESENT","zrpt.javaerr.exporterr.custom_logo_not_present",HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode PWD_LOGO_PERM_ALLOWED= new ZDBErrorCode(7805,"PWD_LOGO_PERM_ALLOWED","zrpt.javaerr.exporterr.pwd_logo_opt_allowed",HttpServletResponse.SC_BAD_REQUEST);

    /**
     * The three XLS limit codes, 7806 to 7808, and XLS_NO_DATA at 7809 all use status 400.
     */
    public static final ZDBErrorCode XLS_CELL_LIMIT_EXCEEDS= new ZDBErrorCode(7806,"XLS_CELL_LIMIT_EXCEEDS","zrpt.javaerr.exporterr.xls_cell_limit_exceeds",HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode XLS_COL_LIMIT_EXCEEDS= new ZDBErrorCode(7807,"XLS_COL_LIMIT_EXCEEDS","zrpt.javaerr.exporterr.xls_col_limit_exceeds",HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode XLS_CELL_CHAR_LIMIT_EXCEEDS= new ZDBErrorCode(7808,"XLS_CELL_CHAR_LIMIT_EXCEEDS","zrpt.javaerr.exporterr.xls_cell_char_limit_exceeds",HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode XLS_NO_DATA= new ZDBErrorCode(7809,"XLS_NO_DATA","zrpt.javaerr.exporterr.xls_no_data",HttpServletResponse.SC_BAD_REQUEST);

    /**
     * This code and the next use 500 Internal Server Error rather than 400.
     */
    public static final ZDBErrorCode DASHBOARD_CANNOT_EXP = new ZDBErrorCode(7810, "DASHBOARD_CANNOT_EXP", "zrpt.javaerr.exporterr.dashboard_pdf_cannot_exp", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

    public static final ZDBErrorCode PDF_SERVER_NOT_RESPOND = new ZDBErrorCode(7811, "PDF_SERVER_NOT_RESPOND", "zrpt.javaerr.exporterr.dashboard_pdf_server_cannot_contact", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

    /**
     * Four constants, from this one through SCHEDULE_DELETED, share code 7812, so only their name
     * and key strings tell them apart.
     */
    public static final ZDBErrorCode NO_VIEWS_TO_EXPORT = new ZDBErrorCode(7812, "NO_VIEWS_TO_EXPORT", "zrpt.javaerr.exporterr.dashboard_pdf_no_views_toexport", HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode NO_VIEWS_FOR_MV_EXPORT = new ZDBErrorCode(7812, "NO_VIEWS_FOR_MV_EXPORT", "zrpt.javaerr.exporterr.multiview_pdf_no_views_toexport", HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode DATA_EMPTY = new ZDBErrorCode(7812, "DATA_EMPTY", "zrpt.javaerr.exporterr.no_data_toemail", HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode SCHEDULE_DELETED = new ZDBErrorCode(7812, "SCHEDULE_DELETED", "zrpt.javaerr.exporterr.schedule.deleted", HttpServletResponse.SC_BAD_REQUEST);

    /**
     * This is the third and last constant that uses status 500.
     */
    public static final ZDBErrorCode NO_ROWS_FOUND_IN_RS_ALL_DATA_EXPORT = new ZDBErrorCode(7813, "NO_ROWS_FOUND_IN_RS_ALL_DATA_EXPORT", "zrpt.javaerr.exporterr.no.rows.in.exportalldata", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

    /**
     * The backup codes 7814 and 7815 both use status 400.
     */
    public static final ZDBErrorCode OBJECT_NOT_FOUND_FOR_BACKUP_RESTORATION = new ZDBErrorCode(7814, "OBJECT_NOT_FOUND_FOR_BACKUP_RESTORATION", "zrpt.javaerr.exporterr.object.not.found.for.export.restoration", HttpServletResponse.SC_BAD_REQUEST);

    public static final ZDBErrorCode OBJECT_BACKUP_NOT_AVAILABLE_FOR_THE_GIVEN_TIME = new ZDBErrorCode(7815, "OBJECT_BACKUP_NOT_AVAILABLE_FOR_THE_GIVEN_TIME", "zrpt.javaerr.exporterr.backup.for.object.not.found.for.the.given.time", HttpServletResponse.SC_BAD_REQUEST);

    /**
     * Code 7816 is a cell limit code like the XLS ones, but it is numbered after the backup codes
     * and uses status 400.
     */
    public static final ZDBErrorCode EXP_CELL_LIMIT_EXCEEDS= new ZDBErrorCode(7816,"EXP_CELL_LIMIT_EXCEEDS","zrpt.javaerr.exporterr.exp_cell_limit_exceeds",HttpServletResponse.SC_BAD_REQUEST);

    /**
     * Codes 7817 to 7820 continue the sequence without gaps, all at status 400.
     */
    public static final ZDBErrorCode NO_MAIL_RECIPIENTS= new ZDBErrorCode(7817,"NO_MAIL_RECIPIENTS","zrpt.javaerr.exporterr.no.mail.recipients",HttpServletResponse.SC_BAD_REQUEST);
    public static final ZDBErrorCode INACTIVE_MAIL_RECIPIENTS= new ZDBErrorCode(7818,"INACTIVE_MAIL_RECIPIENTS","zrpt.javaerr.exporterr.inactive.mail.recipients",HttpServletResponse.SC_BAD_REQUEST);
    public static final ZDBErrorCode NO_ACTIVE_MAIL_RECIPIENTS= new ZDBErrorCode(7819,"NO_ACTIVE_MAIL_RECIPIENTS","zrpt.javaerr.exporterr.no.active.mail.recipients",HttpServletResponse.SC_BAD_REQUEST);
    public static final ZDBErrorCode NO_OBJ_SHARED_TO_EMAILID_SENDMAIL= new ZDBErrorCode(7820,"NO_OBJ_SHARED_TO_EMAILID_SENDMAIL","zrpt.javaerr.mailsch.noObjShared.sendMail",HttpServletResponse.SC_BAD_REQUEST);
}

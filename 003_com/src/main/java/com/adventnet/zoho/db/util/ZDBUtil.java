package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.Properties;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

public class ZDBUtil {
    public static final boolean is_SDP_QUICK_SETUP = null /*VAL*/;

    public static final boolean isJIRASW_OP_PLUGIN = null /*VAL*/;

    public static final String ZROP_CONF = null /*VAL*/;

    public static final boolean SHOW_SESSION_TAB = null /*VAL*/;

    public static final boolean SHOW_OFFICE365_CONTACTS = null /*VAL*/;

    public static final String SHOW_MAKE_DB_PUBLIC = null /*VAL*/;

    public static final boolean SHOW_GOOGLE_CONTACTS = null /*VAL*/;

    public static final boolean SESSION_LOGOUT_AUTO = null /*VAL*/;

    public static final boolean IS_ZROP_BUILD = null /*VAL*/;

    public static final boolean IS_SAS_BUILD = null /*VAL*/;

    public static final boolean IS_OP_OEM = null /*VAL*/;

    public static final boolean IS_ONPREMISE_BUILD = null /*VAL*/;

    public static final String IS_IMPORTTDATA_BTN_DISABLED = null /*VAL*/;

    public static final String IS_HELP_ICON_DISABLED = null /*VAL*/;

    public static final boolean IS_DEMO = null /*VAL*/;

    public static final String IS_AWS_HOSTED = null /*VAL*/;

    public static final boolean IS_APLUS_BUILD = null /*VAL*/;

    public static final String IAM_OPHOME = null /*VAL*/;

    public static final String IAM_OPCONF_YAML = null /*VAL*/;

    public static final Object HOSTED_IN = null /*VAL*/;

    public static final String GADGETS_SERVER_URL = null /*VAL*/;

    public static final String GADGETS_EMBED_SERVER_URL = null /*VAL*/;

    public static Object getContactPage(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBUtil.getContactPage not written yet");
    }

    public static Object getDID() {
        throw new UnsupportedOperationException("ZDBUtil.getDID not written yet");
    }

    public static String getFQDNServerUrl(boolean flag) {
        throw new UnsupportedOperationException("ZDBUtil.getFQDNServerUrl not written yet");
    }

    public static String getFromEmailIdforSysGenMails(Object obj, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBUtil.getFromEmailIdforSysGenMails not written yet");
    }

    public static String getIAMServerPathFromRequest(ZDBRequestHttpImpl request, boolean flag) {
        throw new UnsupportedOperationException("ZDBUtil.getIAMServerPathFromRequest not written yet");
    }

    public static Object getIAMServerURL(boolean flag, boolean flag1) {
        throw new UnsupportedOperationException("ZDBUtil.getIAMServerURL not written yet");
    }

    public static String getOrgAdminEmailId() {
        throw new UnsupportedOperationException("ZDBUtil.getOrgAdminEmailId not written yet");
    }

    public static long getOrgId() {
        throw new UnsupportedOperationException("ZDBUtil.getOrgId not written yet");
    }

    public static int getPort(boolean flag) {
        throw new UnsupportedOperationException("ZDBUtil.getPort not written yet");
    }

    public static String getReportsServerURL(boolean flag, boolean flag1) {
        throw new UnsupportedOperationException("ZDBUtil.getReportsServerURL not written yet");
    }

    public static String getServerPath(Object obj) {
        throw new UnsupportedOperationException("ZDBUtil.getServerPath not written yet");
    }

    public static boolean getStatus() {
        throw new UnsupportedOperationException("ZDBUtil.getStatus not written yet");
    }

    public static int getWeekStartDayPropVal(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBUtil.getWeekStartDayPropVal not written yet");
    }

    public static String getZROPServerPath(HttpServletRequest httpServletRequest) {
        throw new UnsupportedOperationException("ZDBUtil.getZROPServerPath not written yet");
    }

    public static String getZSOID(Long id) {
        throw new UnsupportedOperationException("ZDBUtil.getZSOID not written yet");
    }

    public static String getZdbSysProbValue(String name) {
        throw new UnsupportedOperationException("ZDBUtil.getZdbSysProbValue not written yet");
    }

    public static String getZdbSysProbValue(String name, String name1) {
        throw new UnsupportedOperationException("ZDBUtil.getZdbSysProbValue not written yet");
    }

    public static boolean isDeActivatedInIAM(String name) {
        throw new UnsupportedOperationException("ZDBUtil.isDeActivatedInIAM not written yet");
    }

    public static boolean isFreeEdition() {
        throw new UnsupportedOperationException("ZDBUtil.isFreeEdition not written yet");
    }

    public static boolean isIntegDB(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBUtil.isIntegDB not written yet");
    }

    public static boolean isIntegDBService(Long id, ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBUtil.isIntegDBService not written yet");
    }

    public static Object isNightModeEnabled(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBUtil.isNightModeEnabled not written yet");
    }

    public static boolean isOrgAdminUser() {
        throw new UnsupportedOperationException("ZDBUtil.isOrgAdminUser not written yet");
    }

    public static boolean isPartnerAdmin() {
        throw new UnsupportedOperationException("ZDBUtil.isPartnerAdmin not written yet");
    }

    public static Object isPublishUserLicense() {
        throw new UnsupportedOperationException("ZDBUtil.isPublishUserLicense not written yet");
    }

    public static Properties loadPortProps() {
        throw new UnsupportedOperationException("ZDBUtil.loadPortProps not written yet");
    }

    public static Object redactEmailArrayForLogging(Object obj) {
        throw new UnsupportedOperationException("ZDBUtil.redactEmailArrayForLogging not written yet");
    }

    public static String redactEmailForLogging(String name) {
        throw new UnsupportedOperationException("ZDBUtil.redactEmailForLogging not written yet");
    }

    public static void updateAppProps(String name, String name1) {
        throw new UnsupportedOperationException("ZDBUtil.updateAppProps not written yet");
    }

    public static void updateOrInsertSysPropValue(String name, String name1) {
        throw new UnsupportedOperationException("ZDBUtil.updateOrInsertSysPropValue not written yet");
    }

    public static void updateProductNameInIAM(String name) {
        throw new UnsupportedOperationException("ZDBUtil.updateProductNameInIAM not written yet");
    }

    public static void updateRowCount(long id) {
        throw new UnsupportedOperationException("ZDBUtil.updateRowCount not written yet");
    }
}

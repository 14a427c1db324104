package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import java.util.Properties;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

public class ZDBUtil {
    /** System properties set while the server runs (key, value). */
    private static final java.util.Map<String, String> SYS_PROPS = new java.util.concurrent.ConcurrentHashMap<String, String>();

    public static final boolean is_SDP_QUICK_SETUP = Boolean.getBoolean("zdb.sdp.quick.setup");

    public static final boolean isJIRASW_OP_PLUGIN = Boolean.getBoolean("zdb.jira.op.plugin");

    public static final String ZROP_CONF = System.getProperty("server.home", ".") + java.io.File.separator + "conf";

    public static final boolean SHOW_SESSION_TAB = Boolean.parseBoolean(System.getProperty("zdb.show.session.tab", "true"));

    public static final boolean SHOW_OFFICE365_CONTACTS = Boolean.getBoolean("zdb.show.office365.contacts");

    public static final String SHOW_MAKE_DB_PUBLIC = System.getProperty("zdb.show.make.db.public", "true");

    public static final boolean SHOW_GOOGLE_CONTACTS = Boolean.getBoolean("zdb.show.google.contacts");

    public static final boolean SESSION_LOGOUT_AUTO = Boolean.parseBoolean(System.getProperty("zdb.session.logout.auto", "true"));

    public static final boolean IS_ZROP_BUILD = Boolean.parseBoolean(System.getProperty("zdb.build.zrop", "true"));

    public static final boolean IS_SAS_BUILD = Boolean.getBoolean("zdb.build.sas");

    public static final boolean IS_OP_OEM = Boolean.getBoolean("zdb.build.oem");

    public static final boolean IS_ONPREMISE_BUILD = Boolean.parseBoolean(System.getProperty("zdb.build.onpremise", "true"));

    public static final String IS_IMPORTTDATA_BTN_DISABLED = System.getProperty("zdb.importdata.button.disabled", "false");

    public static final String IS_HELP_ICON_DISABLED = System.getProperty("zdb.help.icon.disabled", "false");

    public static final boolean IS_DEMO = Boolean.getBoolean("zdb.demo");

    public static final String IS_AWS_HOSTED = System.getProperty("zdb.aws.hosted", "false");

    public static final boolean IS_APLUS_BUILD = Boolean.getBoolean("zdb.build.aplus");

    public static final String IAM_OPHOME = System.getProperty("server.home", ".");

    public static final String IAM_OPCONF_YAML = System.getProperty("server.home", ".") + java.io.File.separator + "conf" + java.io.File.separator + "iam.yaml";

    public static final String HOSTED_IN = System.getProperty("zdb.hosted.in", "On Premise");

    public static final String GADGETS_SERVER_URL = System.getProperty("zdb.gadgets.server.url", "http://localhost:8080/gadgets");

    public static final String GADGETS_EMBED_SERVER_URL = System.getProperty("zdb.gadgets.embed.server.url", "http://localhost:8080/gadgets");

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

    public static int getPort(boolean https) {
        Properties props = loadPortProps();
        String port = props.getProperty(https ? "https.port" : "http.port");
        return Integer.parseInt(port != null ? port : (https ? "8443" : ZDBGeneralUtil.hostPort));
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

    public static String getZdbSysProbValue(String key) {
        return getZdbSysProbValue(key, null);
    }

    public static String getZdbSysProbValue(String key, String defaultValue) {
        String value = SYS_PROPS.get(key);
        if (value == null) {
            value = ZDBGeneralUtil.getPropFromConfiguration(key);
        }
        return value != null ? value : defaultValue;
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
        Properties props = new Properties();
        java.io.File f = new java.io.File(ZROP_CONF, "port.properties");
        if (f.isFile()) {
            try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                props.load(in);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return props;
    }

    public static String[] redactEmailArrayForLogging(Object emails) {
        Object[] in = emails instanceof java.util.Collection ? ((java.util.Collection) emails).toArray() : (Object[]) emails;
        String[] out = new String[in == null ? 0 : in.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = redactEmailForLogging(in[i] == null ? null : in[i].toString());
        }
        return out;
    }

    public static String redactEmailForLogging(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        if (at <= 0) {
            return "***";
        }
        return email.charAt(0) + "***" + email.substring(at);
    }

    public static void updateAppProps(String name, String name1) {
        throw new UnsupportedOperationException("ZDBUtil.updateAppProps not written yet");
    }

    public static void updateOrInsertSysPropValue(String key, String value) {
        SYS_PROPS.put(key, value);
    }

    public static void updateProductNameInIAM(String name) {
        throw new UnsupportedOperationException("ZDBUtil.updateProductNameInIAM not written yet");
    }

    public static void updateRowCount(long id) {
        throw new UnsupportedOperationException("ZDBUtil.updateRowCount not written yet");
    }
}

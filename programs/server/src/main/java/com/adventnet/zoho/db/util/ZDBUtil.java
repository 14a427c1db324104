package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.iam.IAMUtil;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;
import java.util.ArrayList;
import java.util.Map;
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

    public static final String IAM_OPCONF_YAML = System.getProperty("server.home", ".") + java.io.File.separator + "conf" + java.io.File.separator + "onpremise_configurations.yml";

    public static final String HOSTED_IN = System.getProperty("zdb.hosted.in", "On Premise");

    public static final String GADGETS_SERVER_URL = System.getProperty("zdb.gadgets.server.url", "http://localhost:8080/gadgets");

    public static final String GADGETS_EMBED_SERVER_URL = System.getProperty("zdb.gadgets.embed.server.url", "http://localhost:8080/gadgets");

    /** The page users are sent to for support (setting zdb.contact.page). */
    public static Object getContactPage(ZDBRequest request) {
        return ZDBGeneralUtil.getPropFromConfiguration("zdb.contact.page", getReportsServerURL(false, true) + "/contact"); // No I18N
    }

    /** The installation's id (system property did). */
    public static Object getDID() {
        return getZdbSysProbValue("did", ""); // No I18N
    }

    /** The server's URL by its fully qualified host name. */
    public static String getFQDNServerUrl(boolean https) throws Exception {
        String host = java.net.InetAddress.getLocalHost().getCanonicalHostName();
        return (https ? "https://" : "http://") + host + ":" + getPort(https); // No I18N
    }

    /** The sender of mails the system writes: the setting zdb.sysgen.mail.from, else noreply at the domain's mail suffix. */
    public static String getFromEmailIdforSysGenMails(Object domainMap, ZDBRequest request) throws Exception {
        String from = ZDBGeneralUtil.getPropFromConfiguration("zdb.sysgen.mail.from"); // No I18N
        if (from != null) {
            return from;
        }
        String suffix = domainMap instanceof ZDBDomainMap ? ((ZDBDomainMap) domainMap).getEMailSuffix(request) : null;
        return "noreply" + (suffix != null ? suffix : "@" + request.getDomainName()); // No I18N
    }

    /** The IAM server of this installation as the request reached it: scheme, host and port of the request (https forced with secure), then /iam. */
    public static String getIAMServerPathFromRequest(ZDBRequestHttpImpl request, boolean secure) {
        HttpServletRequest r = request.request;
        String scheme = secure ? "https" : r.getScheme(); // No I18N
        return scheme + "://" + r.getServerName() + ":" + r.getServerPort() + "/iam"; // No I18N
    }

    /** The IAM server's URL: aaaserver.url of the IAM configuration, else this server's URL with /iam (withPath: with the /iam path). */
    public static String getIAMServerURL(boolean https, boolean withPath) {
        String url = null;
        try {
            Map<String, Object> conf = ZDBFileUtil.readYamlFile(IAM_OPCONF_YAML);
            Object aaa = conf.get("aaaserver");
            if (aaa instanceof Map) {
                Object u = ((Map) aaa).get("url");
                url = u != null ? u.toString() : null;
            }
        } catch (Exception e) {
            url = null;
        }
        if (url == null) {
            url = getReportsServerURL(https, false) + "/iam"; // No I18N
        }
        return withPath ? url : url.replaceFirst("/iam/?$", ""); // No I18N
    }

    /** The admin of the installation (system property admin.emailid). */
    public static String getOrgAdminEmailId() {
        return getZdbSysProbValue("admin.emailid"); // No I18N
    }

    public static long getOrgId() {
        return Long.parseLong(getZdbSysProbValue("zrop.org.id", "-1")); // No I18N
    }

    public static int getPort(boolean https) {
        Properties props = loadPortProps();
        String port = props.getProperty(https ? "https.port" : "http.port");
        return Integer.parseInt(port != null ? port : (https ? "8443" : ZDBGeneralUtil.hostPort));
    }

    /** The server's URL (setting zdb.server.host, else this host) with its port; withContext adds the web app's path. */
    public static String getReportsServerURL(boolean https, boolean withContext) {
        String host = ZDBGeneralUtil.getPropFromConfiguration("zdb.server.host", "localhost"); // No I18N
        String url = (https ? "https://" : "http://") + host + ":" + getPort(https); // No I18N
        return withContext ? url + ZDBGeneralUtil.getPropFromConfiguration("zdb.context.path", "") : url; // No I18N
    }

    public static String getServerPath(Object https) {
        return getReportsServerURL(Boolean.TRUE.equals(https), true);
    }

    /** The admin's first password was changed (system property zrop.administrator.password.changed). */
    public static boolean getStatus() {
        return Boolean.parseBoolean(getZdbSysProbValue("zrop.administrator.password.changed", "false")); // No I18N
    }

    public static int getWeekStartDayPropVal(Long dbId, ZDBRequest request) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).getWeekStartDay();
    }

    /** The scheme, host and port the request came to. */
    public static String getZROPServerPath(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    /** The user's service organisation id; a failed look-up is thrown unchecked. */
    public static String getZSOID(Long zuId) {
        try {
            return String.valueOf(ZDBServiceOrgAPI.getIfZsoIdExist(zuId));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("No service organisation for the user " + zuId, e); // No I18N
        }
    }

    public static String getZdbSysProbValue(String key) {
        return getZdbSysProbValue(key, null);
    }

    public static String getZdbSysProbValue(String key, String defaultValue) {
        String value = SYS_PROPS.get(key);
        if (value == null) {
            value = ZDBGeneralUtil.getPropFromConfiguration(key);
        }
        if (value == null) {
            value = getStoredSysPropValue(key);
        }
        return value != null ? value : defaultValue;
    }

    /** The system property as stored (ZDBSysProp), where updateSysProp writes it; null when there is none or it can't be read. */
    private static String getStoredSysPropValue(String key) {
        try {
            return (String) SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("ZDBAdminPropSelectQuery", new String[][]{{"PROPKEY", key}}), new RptSQLAdapter(com.adventnet.zoho.db.security.ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
        } catch (Exception e) {
            return null;
        }
    }

    /** The account of the address is deactivated (or closed) in IAM. */
    public static boolean isDeActivatedInIAM(String emailId) throws Exception {
        User user = ZDBZIDUtil.getIamUser(emailId);
        return user != null && (!user.isActive() || user.isClosed());
    }

    /** The installation runs the free (Personal) edition. */
    public static boolean isFreeEdition() throws Exception {
        return com.adventnet.zoho.db.onpremise.payments.ZROPLicense.getInstance().getEdition() == com.adventnet.zoho.db.onpremise.payments.ZROPLicenseConstants.Edition.Personal;
    }

    /** A database made by an integration (its creating service is one of the zdbinteg services). */
    public static boolean isIntegDB(Long dbId, ZDBRequest request) throws Exception {
        String service = ZDBCacheAPI.getDBConfig(dbId, request).getCreatedByService();
        return service != null && service.startsWith("zdbinteg"); // No I18N
    }

    public static boolean isIntegDBService(Long dbId, ZDBRequest request, String service) throws Exception {
        return ZDBCacheAPI.getDBConfig(dbId, request).isCreatedBy(service);
    }

    /** The user chose the dark theme (system property zrop.nightmode.ZUID). */
    public static Object isNightModeEnabled(ZDBRequest request) {
        return Boolean.parseBoolean(getZdbSysProbValue("zrop.nightmode." + request.getZUID(), "false")); // No I18N
    }

    /** The signed-in user is an administrator of the installation's organization (IAM role 1). */
    public static boolean isOrgAdminUser() {
        User user = IAMUtil.getCurrentUser();
        return user != null && user.getUserRole() == 1;
    }

    /** The signed-in user is the installation's partner admin. */
    public static boolean isPartnerAdmin() {
        User user = IAMUtil.getCurrentUser();
        String partnerAdmin = APIFactoryProvider.getZRGeneralUtil().getPartnerAdmin();
        return user != null && partnerAdmin != null && partnerAdmin.equalsIgnoreCase(user.getPrimaryEmail());
    }

    /** The licence includes publish (view-only visitor) users. */
    public static Object isPublishUserLicense() {
        return APIFactoryProvider.getZRGeneralUtil().isPublishUserLicense();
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

    /** Stores the application property (conf/app.properties) and takes it into the settings. */
    public static void updateAppProps(String key, String value) throws Exception {
        ZDBFileUtil.updateKeyValuePair(ZROP_CONF + java.io.File.separator + "app.properties", key, value); // No I18N
        ZDBGlobalSettings.addSettings(key, value);
    }

    /** Sets the system property for this run and stores it (ZDBSysProp), so that it holds after a restart; a failed store is logged. */
    public static void updateOrInsertSysPropValue(String key, String value) {
        SYS_PROPS.put(key, value);
        try {
            com.adventnet.zoho.db.useranalytics.ZRUserAnalyticsAPI.updateSysProp(key, value);
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(ZDBUtil.class.getName()).log(java.util.logging.Level.WARNING, "Could not store the system property " + key, e); // No I18N
        }
    }

    /** Shows the product under its (rebranded) name on the IAM pages: system configuration product.name. */
    public static void updateProductNameInIAM(String productName) throws Exception {
        ZDBFileUtil.setSysConfInIAMYml("product.name", productName); // No I18N
    }

    /** Counts the rows of each table of the database (after its data was loaded directly) and stores the counts. */
    public static void updateRowCount(long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetTablesOfDB", new Object[][] {{"DBID", dbId}});
        ArrayList<Object[]> tables = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
        Object[][] counts = new Object[tables.size()][];
        for (int i = 0; i < counts.length; i++) {
            Object count = SQLQueryAPI.getFirstValue("select count(*) from " + tables.get(i)[1], new RptSQLAdapter(dbId)); // No I18N
            counts[i] = new Object[] {tables.get(i)[0], count == null ? 0L : ((Number) count).longValue()};
        }
        if (counts.length > 0) {
            ZRResource.updateTableRowCount(counts, dbId, ZDBRequest.getDummyRequest(null, null, "UPDATEROWCOUNT", -1L)); // No I18N
        }
    }
}

package com.adventnet.zoho.db.util;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.query.Adapter;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.integ.RptSQLAdapter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * General helpers of the server: build and host details, configuration properties, conversions
 * between arrays, lists and JSON, XML request parsing and attribute reading, date and SQL snippets.
 */
public class ZDBGeneralUtil {

    private static final Logger LOGGER = Logger.getLogger(ZDBGeneralUtil.class.getName());

    public static String hostAddr = "127.0.0.1";
    public static String hostPort = System.getProperty("zdb.http.port", "8080");
    public static String hostInstanceName = System.getProperty("zdb.instance.name", "zdb");
    public static String appServerName = hostAddr + "_" + hostInstanceName;
    public static String appServerConstant = appServerName;
    public static final boolean READONLYMODE = Boolean.getBoolean("zdb.readonly.mode");

    /** Per request: the query tables whose involved tables were refreshed in this request. */
    public static final ThreadLocal<Map<Long, Long>> QT_INVOLVED_TABLE_REFRESH_TL = ThreadLocal.withInitial(HashMap::new);
    public static final ThreadLocal<SimpleDateFormat> DB_DATE_TIME_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    public static final ThreadLocal<SimpleDateFormat> DB_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    private static final ThreadLocal<Long> SAS_USER_ID = new ThreadLocal<Long>();
    private static final Map<Long, Long> SAS_USER_VS_OWNER = new ConcurrentHashMap<Long, Long>();
    private static final Map<String, Object[]> ISC_TICKETS = new ConcurrentHashMap<String, Object[]>();
    private static String buildVersion;
    private static Properties configuration;

    public static String GetColNamesForColId(Long colId) {
        return "C_" + colId;
    }

    public static void assignBuildVersion() {
        buildVersion = getPropFromConfiguration("build.version", System.getProperty("zdb.build.version", "0"));
    }

    public static String getCurrentBuildVersion() {
        if (buildVersion == null) {
            assignBuildVersion();
        }
        return buildVersion;
    }

    public static String getBuildVersionInProduction() {
        return ZDBGlobalSettings.get("build.version.production", getCurrentBuildVersion());
    }

    public static void initHostAddr() {
        try {
            hostAddr = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to find the host address, using the loopback address", e);
            hostAddr = "127.0.0.1";
        }
        appServerName = hostAddr + "_" + hostInstanceName;
        appServerConstant = appServerName;
    }

    public static String getServerType() {
        return getPropFromConfiguration("server.type", ZDBUtil.IS_ONPREMISE_BUILD ? "onpremise" : "cloud");
    }

    private static synchronized Properties getConfiguration() {
        if (configuration == null) {
            Properties props = new Properties();
            String file = System.getProperty("zdb.configuration.file", System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "configuration.properties");
            File f = new File(file);
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    props.load(in);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to read " + file, e);
                }
            }
            configuration = props;
        }
        return configuration;
    }

    public static boolean canGetPropFromConfiguration() {
        return !getConfiguration().isEmpty();
    }

    public static String getPropFromConfiguration(String key) {
        return getPropFromConfiguration(key, null);
    }

    public static String getPropFromConfiguration(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = getConfiguration().getProperty(key);
        }
        return value != null ? value : defaultValue;
    }

    public static String getPropValueFromConfigurationOrGlobalSettings(String configurationKey, String globalSettingsKey) {
        String value = getPropFromConfiguration(configurationKey);
        return value != null ? value : ZDBGlobalSettings.get(globalSettingsKey);
    }

    public static boolean isPropEnabled(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getPropValueFromConfigurationOrGlobalSettings(key, key) != null ? getPropValueFromConfigurationOrGlobalSettings(key, key) : String.valueOf(defaultValue));
    }

    public static String getReqSysProp(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            value = getPropFromConfiguration(key, ZDBGlobalSettings.get(key));
        }
        if (value == null) {
            throw new IllegalStateException("Required property " + key + " is not set");
        }
        return value;
    }

    public static boolean isDevelopmentMode() {
        return Boolean.parseBoolean(getPropFromConfiguration("development.mode", "false"));
    }

    public static boolean isLocalZoho() {
        return Boolean.parseBoolean(getPropFromConfiguration("local.setup", "false"));
    }

    public static boolean isPGBuild() {
        return !"mysql".equalsIgnoreCase(getPropFromConfiguration("db.server.type", "postgres"));
    }

    public static boolean isUdfEnabled() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.udf.enabled", "false"));
    }

    public static boolean canUseRedis() {
        return !ZDBUtil.IS_ONPREMISE_BUILD || canUseRedisForOP();
    }

    public static boolean canUseRedisForOP() {
        return Boolean.parseBoolean(getPropFromConfiguration("redis.enabled", "false"));
    }

    public static boolean canUseLoadBalancedAdapter() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.loadbalanced.adapter.enabled", "false"));
    }

    public static boolean isDateAsDateEnabled() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.dateasdate.enabled", "true"));
    }

    public static boolean isCopyDateAsDateEnabled() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.copy.dateasdate.enabled", "true"));
    }

    public static boolean isDateAsDateMilliSecondsSupportEnable() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.dateasdate.milliseconds.enabled", "false"));
    }

    public static boolean isPiiColDBSupportEnable() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.pii.column.enabled", "false"));
    }

    public static boolean needErrorLogTableLogging() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.errorlog.table.enabled", "false"));
    }

    public static String getAnalyticsServerUrl() {
        return getPropFromConfiguration("analytics.server.url", "http://localhost:" + hostPort);
    }

    public static String[] getExcludedUsersList() {
        String users = ZDBGlobalSettings.get("zdb.excluded.users", "");
        return users.isEmpty() ? new String[0] : users.split(",");
    }

    public static String getValueInKeyValuePair(Long zuid, String key, String delimiter) {
        return ZDBGlobalSettings.getValueInKeyValuePair(zuid, key, delimiter, "-1");
    }

    public static String getDBUrl(String host, String dbName) {
        if (isPGBuild()) {
            return "jdbc:postgresql://" + host + "/" + dbName;
        }
        return "jdbc:mysql://" + host + "/" + dbName;
    }

    public static String getCommonNameSpaceForUser(Long zuid) {
        return ZDBGlobalSettings.get("zdb.common.namespace", "zdbcommon");
    }

    public static boolean isSameSchema(String schema, Long id) {
        return schema != null && id != null && schema.equals(getCommonNameSpaceForUser(id));
    }

    public static void printCurrentSchemaDetails(boolean all) {
        LOGGER.log(Level.INFO, "Common schema: {0}, build: {1}, server type: {2}", new Object[]{getCommonNameSpaceForUser(null), getCurrentBuildVersion(), getServerType()});
    }

    // ---- the user of the current thread

    public static void setSASUserAndOwnerZuIdInMap(Long userId, Long ownerZuid) {
        if (userId != null) {
            SAS_USER_ID.set(userId);
            if (ownerZuid != null) {
                SAS_USER_VS_OWNER.put(userId, ownerZuid);
            }
        } else {
            SAS_USER_ID.remove();
        }
    }

    public static long getUserId() {
        Long userId = SAS_USER_ID.get();
        return userId != null ? userId : -1L;
    }

    public static Long getUserId(long ownerZuid) {
        for (Map.Entry<Long, Long> e : SAS_USER_VS_OWNER.entrySet()) {
            if (e.getValue() == ownerZuid) {
                return e.getKey();
            }
        }
        return ownerZuid;
    }

    public static Long getZuidFromSASUserId() {
        Long userId = SAS_USER_ID.get();
        if (userId == null) {
            return -1L;
        }
        Long zuid = SAS_USER_VS_OWNER.get(userId);
        return zuid != null ? zuid : userId;
    }

    /** The ZUID registered for the given SAS user id, -1 when none is registered. */
    public static long getZuidFromSASUserId(Long userId) {
        Long zuid = userId == null ? null : SAS_USER_VS_OWNER.get(userId);
        return zuid != null ? zuid : -1L;
    }

    public static long getOwnerZuid(ZDBRequest req) {
        Object owner = req.getAttribute("ZDB_VIEW_OWNER_ZU_ID");
        if (owner == null) {
            owner = req.getAttribute("ZDB_DB_OWNER_ZU_ID");
        }
        return owner != null ? Long.parseLong(owner.toString()) : req.getZUID();
    }

    public static Object[] getISCTicket(Long zuid, String scope) {
        return ISC_TICKETS.get(zuid + ":" + scope);
    }

    public static void getISCTicketAndStoreIfNotAdded(ZDBRequest req, String scope, String serviceName) {
        String key = req.getZUID() + ":" + scope;
        if (!ISC_TICKETS.containsKey(key)) {
            String ticket = Base64.getEncoder().encodeToString((serviceName + ":" + scope + ":" + req.getZUID() + ":" + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
            ISC_TICKETS.put(key, new Object[]{ticket, serviceName, System.currentTimeMillis()});
        }
    }

    public static boolean isCurrentObjHasEditMode(Long objId, ZDBRequest req) {
        Object mode = req.getAttribute("EDITMODE_" + objId);
        if (mode == null) {
            mode = req.getParameter("EDITMODE");
        }
        return mode != null && Boolean.parseBoolean(mode.toString());
    }

    // ---- strings, arrays and lists

    public static void checkThrowNameEmptyLength(String value, String paramName, int maxLength, boolean mandatory) {
        if (value == null || value.trim().isEmpty()) {
            if (mandatory) {
                throw new ZDBException(ZDBCommonErrorCodes.MISSING_PARAM, new Object[]{paramName}, null);
            }
            return;
        }
        if (value.length() > maxLength) {
            throw new ZDBException(ZDBCommonErrorCodes.INVALID_PARAM_VALUE, new Object[]{paramName}, null);
        }
    }

    public static void trimElementsAndThrow(String[] values, String paramName, boolean throwIfEmpty) {
        if (values == null) {
            if (throwIfEmpty) {
                throw new ZDBException(ZDBCommonErrorCodes.MISSING_PARAM, new Object[]{paramName}, null);
            }
            return;
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i] == null ? "" : values[i].trim();
            if (throwIfEmpty && values[i].isEmpty()) {
                throw new ZDBException(ZDBCommonErrorCodes.INVALID_PARAM_VALUE, new Object[]{paramName}, null);
            }
        }
    }

    public static boolean containsElementIgnoreCase(Collection list, String value) {
        for (Object o : list) {
            if (o != null && o.toString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsKeyIgnoreCase(Map map, String key) {
        return containsElementIgnoreCase(map.keySet(), key);
    }

    public static boolean containsValueIgnoreCase(Map map, String value) {
        return containsElementIgnoreCase(map.values(), value);
    }

    public static String convertClientValues(String value) {
        if (value == null) {
            return null;
        }
        switch (value) {
            case "COMMA": return ",";
            case "TAB": return "\t";
            case "SEMICOLON": return ";";
            case "SPACE": return " ";
            case "PIPE": return "|";
            case "NEWLINE": case "UNIX": return "\n";
            case "CRLF": case "DOS": return "\r\n";
            case "MAC": return "\r";
            case "SINGLE": return "'";
            case "DOUBLE": return "\"";
            default: return value.replace("\\t", "\t").replace("\\n", "\n").replace("\\r", "\r");
        }
    }

    public static Long[] convertJSONArraytoLongArray(JSONArray array) {
        Long[] out = new Long[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Long.valueOf(array.get(i).toString());
        }
        return out;
    }

    public static String[] convertJSONArraytoStringArray(JSONArray array) {
        String[] out = new String[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.isNull(i) ? null : array.get(i).toString();
        }
        return out;
    }

    public static ArrayList<String[]> convertListOfObjArrayToListOfStrArray(List<Object[]> list) {
        ArrayList<String[]> out = new ArrayList<String[]>(list.size());
        for (Object[] row : list) {
            String[] s = new String[row.length];
            for (int i = 0; i < row.length; i++) {
                s[i] = row[i] == null ? null : row[i].toString();
            }
            out.add(s);
        }
        return out;
    }

    public static JSONArray convertObjArrayToJSONArray(Object[] values) {
        JSONArray array = new JSONArray();
        for (Object v : values) {
            array.put(v == null ? JSONObject.NULL : v);
        }
        return array;
    }

    public static Long[] convertStringArrAsLongArr(String[] values) {
        Long[] out = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = Long.valueOf(values[i].trim());
        }
        return out;
    }

    public static Long[] getLongArrFromObjectArr(List<Object[]> rows, int index) {
        Long[] out = new Long[rows.size()];
        for (int i = 0; i < out.length; i++) {
            Object v = rows.get(i)[index];
            out[i] = v == null ? null : Long.valueOf(v.toString());
        }
        return out;
    }

    public static ArrayList<Long> getValArrListFromHashMap(Map<String, Long> map) {
        return new ArrayList<Long>(map.values());
    }

    public static String getListAsCSV(Collection list) {
        return getListAsCSV(list, ',', false);
    }

    public static String getListAsCSV(Collection list, char separator, boolean quote) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(quote ? "'" + o + "'" : String.valueOf(o));
        }
        return sb.toString();
    }

    public static void findDuplicateColNamesInViewCols(List<String> duplicates, List<Object[]> viewCols) {
        HashSet<String> seen = new HashSet<String>();
        for (Object[] viewCol : viewCols) {
            String name = String.valueOf(viewCol[1]).toLowerCase();
            if (!seen.add(name) && !duplicates.contains(name)) {
                duplicates.add(name);
            }
        }
    }

    public static String getTrimmedString(String value, int maxLength, int keepLength) {
        if (value == null || value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, keepLength) + "...";
    }

    public static boolean isItEnclosedString(String value) {
        if (value == null || value.length() < 2) {
            return false;
        }
        char first = value.charAt(0);
        char last = value.charAt(value.length() - 1);
        return (first == '"' && last == '"') || (first == '`' && last == '`') || (first == '\'' && last == '\'') || (first == '[' && last == ']');
    }

    public static String removeFirstAndLastCharsIfStrIsEnclosed(String value) {
        return isItEnclosedString(value) ? value.substring(1, value.length() - 1) : value;
    }

    public static String removeSpecialChars(String value) {
        return value == null ? null : value.replaceAll("[^A-Za-z0-9_]", "");
    }

    public static String getMaskedStringForLogging(String value) {
        if (value == null) {
            return null;
        }
        // quoted literals may hold user data: keep their length only
        return value.replaceAll("'[^']*'", "'***'").replaceAll("\"[^\"]*\"", "\"***\"");
    }

    public static String getMaskedStringForParamMap(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("(?i)((?:password|passwd|pwd|authtoken|ticket|secret|apikey)[\"']?\\s*[=:]\\s*[\\[\"']?)[^,&;\\]\"'}]*", "$1***");
    }

    public static String getStackTraceAsString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String objectToBase64String(Object obj) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(obj);
            }
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (Exception e) {
            throw new IllegalArgumentException("Object cannot be serialized: " + obj, e);
        }
    }

    public static Object base64StringToObject(String value) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
            return ois.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a serialized object", e);
        }
    }

    public static HashMap<Integer, HashSet<String>> getDependentMapWithRankWiseForString(Map<String, HashSet<String>> dependents) {
        // rank of a table = 1 + highest rank of the tables it depends on; tables without dependents get rank 0
        HashMap<String, Integer> rank = new HashMap<String, Integer>();
        for (String table : dependents.keySet()) {
            computeRank(table, dependents, rank, new HashSet<String>());
        }
        HashMap<Integer, HashSet<String>> out = new HashMap<Integer, HashSet<String>>();
        for (Map.Entry<String, Integer> e : rank.entrySet()) {
            out.computeIfAbsent(e.getValue(), k -> new HashSet<String>()).add(e.getKey());
        }
        return out;
    }

    private static int computeRank(String table, Map<String, HashSet<String>> dependents, Map<String, Integer> rank, HashSet<String> path) {
        Integer known = rank.get(table);
        if (known != null) {
            return known;
        }
        int r = 0;
        if (path.add(table)) {
            HashSet<String> deps = dependents.get(table);
            if (deps != null) {
                for (String dep : deps) {
                    if (!dep.equals(table) && !path.contains(dep)) {
                        r = Math.max(r, computeRank(dep, dependents, rank, path) + 1);
                    }
                }
            }
            path.remove(table);
        }
        rank.put(table, r);
        return r;
    }

    public static List<String> getSortedTableArray(Map<Integer, HashSet<String>> rankWise) {
        List<Integer> ranks = new ArrayList<Integer>(rankWise.keySet());
        java.util.Collections.sort(ranks);
        List<String> out = new ArrayList<String>();
        for (Integer r : ranks) {
            out.addAll(rankWise.get(r));
        }
        return out;
    }

    public static List<Map.Entry<String, Long>> sortMapBasedOnValue(Map<String, Long> map, boolean ascending) {
        List<Map.Entry<String, Long>> list = new LinkedList<Map.Entry<String, Long>>(map.entrySet());
        list.sort((a, b) -> ascending ? a.getValue().compareTo(b.getValue()) : b.getValue().compareTo(a.getValue()));
        return list;
    }

    public static void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void validateZipEntryAndThrowErrorIfZipSlipPossible(String entryPath, File targetDir) throws java.io.IOException {
        String canonicalDest = targetDir.getCanonicalPath() + File.separator;
        if (!new File(entryPath).getCanonicalPath().startsWith(canonicalDest)) {
            throw new java.io.IOException("Entry is outside of the target dir: " + entryPath);
        }
    }

    // ---- JSON and XML

    public static String optString(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.get(key).toString() : null;
    }

    public static Integer getOptionalInt(JSONObject json, String key, String placeOfCall) {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        try {
            return Integer.valueOf(json.get(key).toString());
        } catch (NumberFormatException e) {
            throw new ZDBException(ZDBCommonErrorCodes.INVALID_PARAM_VALUE, new Object[]{key}, e);
        }
    }

    public static Document getAsDoc(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    public static String getDocAsString(Document doc) throws Exception {
        if (doc == null) {
            return null;
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
    }

    public static Document parseXMLFromRequest(Object source, String placeOfCall, ZDBRequest req) throws Exception {
        String xml;
        if (source instanceof InputSource) {
            source = ((InputSource) source).getCharacterStream();
        }
        if (source instanceof InputStream) {
            xml = new String(((InputStream) source).readAllBytes(), StandardCharsets.UTF_8);
        } else if (source instanceof java.io.Reader) {
            StringWriter sw = new StringWriter();
            ((java.io.Reader) source).transferTo(sw);
            xml = sw.toString();
        } else {
            xml = source == null ? null : source.toString();
        }
        if (xml == null || xml.trim().isEmpty()) {
            throw new ZDBException(ZDBCommonErrorCodes.MISSING_PARAM, new Object[]{placeOfCall}, null);
        }
        Document doc = getAsDoc(xml);
        req.setAttribute("__ZDB__REQUEST_XML", doc);
        return doc;
    }

    public static Document parseDocFromRequest(ZDBRequest req, String placeOfCall) throws Exception {
        Object cached = req.getAttribute("__ZDB__REQUEST_XML");
        if (cached instanceof Document) {
            return (Document) cached;
        }
        String xml = req.getParameter("XML");
        if (xml == null && req instanceof ZDBRequestHttpImpl) {
            xml = new String(((ZDBRequestHttpImpl) req).request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        return parseXMLFromRequest(xml, placeOfCall, req);
    }

    public static Document parseDocFromXMLRequest(ZDBRequestHttpImpl req, String placeOfCall) throws Exception {
        return parseDocFromRequest(req, placeOfCall);
    }

    public static JSONObject parseJSONFromStreamRequest(ZDBRequest req) throws Exception {
        String body = null;
        if (req instanceof ZDBRequestHttpImpl) {
            body = new String(((ZDBRequestHttpImpl) req).request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        if (body == null || body.trim().isEmpty()) {
            body = req.getParameter("JSON");
        }
        return body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    public static XSSUtil getXSSUtil(ZDBRequest req, String filterName) {
        return new XSSUtil(filterName);
    }

    public static String getAttr(Element element, String name, boolean mandatory, String placeOfCall) {
        if (!element.hasAttribute(name)) {
            if (mandatory) {
                throw new ZDBException(ZDBCommonErrorCodes.MISSING_PARAM, new Object[]{name + " (" + placeOfCall + ")"}, null);
            }
            return null;
        }
        return element.getAttribute(name);
    }

    public static JSONObject getAttrAsJSONObject(Element element, String name, boolean mandatory, String placeOfCall) {
        String value = getAttr(element, name, mandatory, placeOfCall);
        return value == null || value.isEmpty() ? null : new JSONObject(value);
    }

    private static <T> T parseAttr(Element element, String name, String placeOfCall, boolean mandatory, java.util.function.Function<String, T> parser) {
        String value = getAttr(element, name, mandatory, placeOfCall);
        if (value == null || value.isEmpty()) {
            if (mandatory) {
                throw new ZDBException(ZDBCommonErrorCodes.MISSING_PARAM, new Object[]{name + " (" + placeOfCall + ")"}, null);
            }
            return null;
        }
        try {
            return parser.apply(value.trim());
        } catch (NumberFormatException e) {
            throw new ZDBException(ZDBCommonErrorCodes.INVALID_PARAM_VALUE, new Object[]{name + " (" + placeOfCall + ")"}, e);
        }
    }

    public static Long getReqLongAttr(Element element, String name, String placeOfCall) {
        return parseAttr(element, name, placeOfCall, true, Long::valueOf);
    }

    public static Long getOptionalLongAttr(Element element, String name, String placeOfCall) {
        return parseAttr(element, name, placeOfCall, false, Long::valueOf);
    }

    public static int getReqIntAttr(Element element, String name, String placeOfCall) {
        return parseAttr(element, name, placeOfCall, true, Integer::valueOf);
    }

    public static Integer getOptionalIntAttr(Element element, String name, String placeOfCall) {
        return parseAttr(element, name, placeOfCall, false, Integer::valueOf);
    }

    public static Double getReqDoubleAttr(Element element, String name, String placeOfCall) {
        return parseAttr(element, name, placeOfCall, true, Double::valueOf);
    }

    public static Double getOptionalDoubleAttr(Element element, String name, String placeOfCall) {
        return parseAttr(element, name, placeOfCall, false, Double::valueOf);
    }

    public static boolean getReqBooleanAttr(Element element, String name, String placeOfCall) {
        return parseAttr(element, name, placeOfCall, true, ZDBGeneralUtil::parseBool);
    }

    public static boolean getOptionalBooleanAttr(Element element, String name, String placeOfCall) {
        return getOptionalBooleanAttr(element, name, placeOfCall, false);
    }

    public static boolean getOptionalBooleanAttr(Element element, String name, String placeOfCall, boolean defaultValue) {
        Boolean b = parseAttr(element, name, placeOfCall, false, ZDBGeneralUtil::parseBool);
        return b != null ? b : defaultValue;
    }

    private static Boolean parseBool(String v) {
        return "1".equals(v) || Boolean.parseBoolean(v);
    }

    // ---- HTTP

    public static String getBrowser(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        if (agent == null) {
            return "UNKNOWN";
        }
        if (agent.contains("Edg/") || agent.contains("Edge/")) {
            return "EDGE";
        }
        if (agent.contains("MSIE") || agent.contains("Trident/")) {
            return "IE";
        }
        if (agent.contains("Firefox/")) {
            return "FIREFOX";
        }
        if (agent.contains("Chrome/")) {
            return "CHROME";
        }
        if (agent.contains("Safari/")) {
            return "SAFARI";
        }
        return "OTHER";
    }

    public static String getResponseForGetUrl(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("GET");
        return readResponse(con);
    }

    public static String getResponseForUrlConnection(String url, Map<String, String> params) throws Exception {
        return getResponseForUrlConnection(url, params, null, null);
    }

    public static String getResponseForUrlConnection(String url, Map<String, String> params, String cookie) throws Exception {
        return getResponseForUrlConnection(url, params, cookie, null);
    }

    public static String getResponseForUrlConnection(String url, Map<String, String> params, Object cookie, Map<String, String> headers) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie.toString());
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                con.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
        }
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(con);
    }

    private static String readResponse(HttpURLConnection con) throws Exception {
        int code = con.getResponseCode();
        InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    // ---- dates and SQL snippets

    public static Date convertToDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        try {
            return new Date(Long.parseLong(s));
        } catch (NumberFormatException e) {
            try {
                return (s.length() > 10 ? DB_DATE_TIME_FORMAT.get() : DB_DATE_FORMAT.get()).parse(s);
            } catch (java.text.ParseException pe) {
                return null;
            }
        }
    }

    public static String getDateLongAsString(Long millis) {
        return millis == null ? null : DB_DATE_TIME_FORMAT.get().format(new Date(millis));
    }

    public static String getDateAsDateAsString(Timestamp ts) {
        return ts == null ? null : DB_DATE_TIME_FORMAT.get().format(ts);
    }

    public static String getCurrentGMTTimeZone() {
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    public static String getTimeInUserTimeZone(ZDBRequest req, long millis) {
        SimpleDateFormat f = new SimpleDateFormat("MMM dd, yyyy hh:mm a", req.getRequestLocale() != null ? req.getRequestLocale() : java.util.Locale.getDefault());
        Object tz = req.getAttribute("USER_TIMEZONE");
        if (tz != null) {
            f.setTimeZone(TimeZone.getTimeZone(tz.toString()));
        }
        return f.format(new Date(millis));
    }

    public static String getDateTimeAsStringWithMonthI18n(Long millis, ZDBRequest req) {
        return millis == null ? "" : getTimeInUserTimeZone(req, millis);
    }

    public static String getElapsedTime(Long time, long now, ZDBRequest req) {
        return getElapsedTime(time, now, req, true);
    }

    public static String getElapsedTime(Long time, long now, ZDBRequest req, boolean showDateForOld) {
        long diff = Math.max(0, now - time) / 1000;
        if (diff < 60) {
            return diff + " " + (diff == 1 ? "second" : "seconds") + " ago";
        }
        long min = diff / 60;
        if (min < 60) {
            return min + " " + (min == 1 ? "minute" : "minutes") + " ago";
        }
        long hours = min / 60;
        if (hours < 24) {
            return hours + " " + (hours == 1 ? "hour" : "hours") + " ago";
        }
        long days = hours / 24;
        if (days > 30 && showDateForOld) {
            return getTimeInUserTimeZone(req, time);
        }
        return days + " " + (days == 1 ? "day" : "days") + " ago";
    }

    public static String getTrashedTime(Long trashedTime, Long now, ZDBRequest req) {
        return trashedTime == null ? "" : getElapsedTime(trashedTime, now, req);
    }

    public static String getFromUnixTimeSQL(String col) {
        return getFromUnixTimeSQL(col, false);
    }

    public static String getFromUnixTimeSQL(String col, boolean notMilliseconds) {
        String seconds = notMilliseconds ? col : "(" + col + ")/1000";
        return isPGBuild() ? "to_timestamp(" + seconds + ")" : "FROM_UNIXTIME(" + seconds + ")";
    }

    public static String getUnixTimeStampMySQLFunction(String dateExpr) {
        return isPGBuild() ? "(extract(epoch from " + dateExpr + ")*1000)" : "(UNIX_TIMESTAMP(" + dateExpr + ")*1000)";
    }

    public static String getMillisecondsDateConversionString(String col, boolean toMillis) {
        if (toMillis) {
            return getUnixTimeStampMySQLFunction(col);
        }
        return getFromUnixTimeSQL(col, false);
    }

    public static String getConvertedPostgreSql(String sql) {
        return getConvertedPostgreSql(sql, false);
    }

    /** Rewrites the MySQL forms of a query for PostgreSQL: back-quoted names become double-quoted. */
    public static String getConvertedPostgreSql(String sql, boolean keepCase) {
        if (sql == null || !isPGBuild()) {
            return sql;
        }
        StringBuilder sb = new StringBuilder(sql.length());
        boolean inString = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                inString = !inString;
            }
            if (c == '`' && !inString) {
                sb.append('"');
            } else {
                sb.append(c);
            }
        }
        return keepCase ? sb.toString() : sb.toString().replaceAll("(?i)\\bIFNULL\\(", "COALESCE(");
    }

    public static String getTableDisplayNameFromObjid(Long objId, ZDBRequest req) {
        try {
            return ZDBCacheAPI.getConfig(objId, req).getDisplayName();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No display name for table " + objId, e);
            return "";
        }
    }

    /**
     * The value sent for the column with the row just added through the API (the column's
     * display name is the parameter), escaped for the export format (XML, JSON, else JS); "" when
     * none was sent.
     */
    public static String formatCellObjWithoutTDMconstruction(Object[] viewColDet, String colName, String exportAs, ZDBRequest req) {
        String value = req.getParam(String.valueOf(viewColDet[2]));
        if (value == null) {
            return "";
        }
        if ("XML".equalsIgnoreCase(exportAs)) { // No I18N
            return EscapeUtil.escSplCharsAsXML(value);
        }
        if ("JSON".equalsIgnoreCase(exportAs)) { // No I18N
            return EscapeUtil.escSplCharsAsJSON(value);
        }
        return EscapeUtil.escSplCharsAsJS(value);
    }

    /** When the data of each view of the database last changed, by view id. */
    public static Map<Long, Long> getLastDataModTimeForViews(Long dbId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetLastDataModTimeForViews", new Object[][] {{"DBID", dbId}});
        Map<Long, Long> times = new HashMap<Long, Long>();
        for (Object[] row : SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId))) {
            times.put(((Number) row[0]).longValue(), row[1] == null ? null : ((Number) row[1]).longValue());
        }
        return times;
    }

    /** When the view's data last changed (null when never recorded). */
    public static Long getLastDataModTimeFromDB(Long objId) throws Exception {
        Object time = SQLQueryAPI.getFirstValue("ZDBGetLastDataModTime", new Object[][] {{"OBJID", objId}}, new RptSQLAdapter(objId));
        return time == null ? null : ((Number) time).longValue();
    }

    /** The rows of the data object as XML: &lt;data&gt;&lt;TABLE COLUMN="value" …/&gt;…&lt;/data&gt; (nulls left out unless withNulls). */
    public static String getDOAsString(DataObject dao, boolean withNulls, Object unused) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n"); // No I18N
        for (String table : dao.getTableNames()) {
            java.util.Iterator<Row> rows = dao.getRows(table);
            while (rows.hasNext()) {
                Row row = rows.next();
                xml.append("  <").append(table);
                List<String> cols = row.getColumns();
                List<Object> values = row.getValues();
                for (int i = 0; i < cols.size(); i++) {
                    Object v = values.get(i);
                    if (v instanceof com.adventnet.persistence.internal.UniqueValueHolder) {
                        v = ((com.adventnet.persistence.internal.UniqueValueHolder) v).getValue();
                    }
                    if (v == null && !withNulls) {
                        continue;
                    }
                    xml.append(' ').append(cols.get(i)).append("=\"").append(v == null ? "" : EscapeUtil.escSplCharsAsXML(String.valueOf(v))).append('"');
                }
                xml.append("/>\n");
            }
        }
        return xml.append("</data>\n").toString();
    }

    public static String getDOAsString(WritableDataObject dao, Boolean withNulls, Object unused) throws Exception {
        return getDOAsString((DataObject) dao, withNulls != null && withNulls, unused);
    }

    /** Writes getDOAsString of the data object into the file. */
    public static void writeDOAsFile(DataObject dao, boolean withNulls, Object unused, java.io.File file) throws Exception {
        java.nio.file.Files.write(file.toPath(), getDOAsString(dao, withNulls, unused).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}

package com.adventnet.zoho.db.util;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.lowagie.text.Document;
import com.zoho.reports.framework.query.Adapter;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class ZDBGeneralUtil {
    public static final String hostPort = null /*VAL*/;

    public static final String hostInstanceName = null /*VAL*/;

    public static final String hostAddr = null /*VAL*/;

    public static final String appServerName = null /*VAL*/;

    public static final String appServerConstant = null /*VAL*/;

    public static final boolean READONLYMODE = null /*VAL*/;

    public static final Object QT_INVOLVED_TABLE_REFRESH_TL = null /*VAL*/;

    public static final Object DB_DATE_TIME_FORMAT = null /*VAL*/;

    public static final Object DB_DATE_FORMAT = null /*VAL*/;

    public static String GetColNamesForColId(Long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.GetColNamesForColId not written yet");
    }

    public static void assignBuildVersion() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.assignBuildVersion not written yet");
    }

    public static Object base64StringToObject(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.base64StringToObject not written yet");
    }

    public static String canGetPropFromConfiguration() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.canGetPropFromConfiguration not written yet");
    }

    public static Adapter canUseLoadBalancedAdapter() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.canUseLoadBalancedAdapter not written yet");
    }

    public static boolean canUseRedis() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.canUseRedis not written yet");
    }

    public static boolean canUseRedisForOP() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.canUseRedisForOP not written yet");
    }

    public static void checkThrowNameEmptyLength(String name, String name1, int num, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.checkThrowNameEmptyLength not written yet");
    }

    public static boolean containsElementIgnoreCase(ArrayList arrayList, String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.containsElementIgnoreCase not written yet");
    }

    public static boolean containsKeyIgnoreCase(HashMap hashMap, String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.containsKeyIgnoreCase not written yet");
    }

    public static boolean containsValueIgnoreCase(HashMap<String,String> hashMap, String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.containsValueIgnoreCase not written yet");
    }

    public static Object convertClientValues(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.convertClientValues not written yet");
    }

    public static Object convertJSONArraytoLongArray(JSONArray jSONArray) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.convertJSONArraytoLongArray not written yet");
    }

    public static String[] convertJSONArraytoStringArray(JSONArray jSONArray) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.convertJSONArraytoStringArray not written yet");
    }

    public static ArrayList<String[]> convertListOfObjArrayToListOfStrArray(ArrayList<Object[]> arrayList) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.convertListOfObjArrayToListOfStrArray not written yet");
    }

    public static Object convertObjArrayToJSONArray(Object[] objectArr) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.convertObjArrayToJSONArray not written yet");
    }

    public static Long[] convertStringArrAsLongArr(String[] stringArr) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.convertStringArrAsLongArr not written yet");
    }

    public static Date convertToDate(Object obj) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.convertToDate not written yet");
    }

    public static void findDuplicateColNamesInViewCols(ArrayList<String> arrayList, ArrayList<Object[]> arrayList1) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.findDuplicateColNamesInViewCols not written yet");
    }

    public static String formatCellObjWithoutTDMconstruction(Object[] objectArr, String name, String name2, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.formatCellObjWithoutTDMconstruction not written yet");
    }

    public static String getAnalyticsServerUrl() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getAnalyticsServerUrl not written yet");
    }

    public static Document getAsDoc(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getAsDoc not written yet");
    }

    public static String getAttr(Element element, String name, boolean flag, String name3) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getAttr not written yet");
    }

    public static JSONObject getAttrAsJSONObject(Element element, String name, boolean flag, String name3) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getAttrAsJSONObject not written yet");
    }

    public static String getBrowser(HttpServletRequest httpServletRequest) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getBrowser not written yet");
    }

    public static String getBuildVersionInProduction() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getBuildVersionInProduction not written yet");
    }

    public static String getCommonNameSpaceForUser(Long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getCommonNameSpaceForUser not written yet");
    }

    public static String getConvertedPostgreSql(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getConvertedPostgreSql not written yet");
    }

    public static String getConvertedPostgreSql(String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getConvertedPostgreSql not written yet");
    }

    public static String getCurrentBuildVersion() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getCurrentBuildVersion not written yet");
    }

    public static String getCurrentGMTTimeZone() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getCurrentGMTTimeZone not written yet");
    }

    public static String getDBUrl(String name, String name1) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getDBUrl not written yet");
    }

    public static String getDateAsDateAsString(Timestamp timestamp) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getDateAsDateAsString not written yet");
    }

    public static String getDateLongAsString(Long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getDateLongAsString not written yet");
    }

    public static Object getDateTimeAsStringWithMonthI18n(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getDateTimeAsStringWithMonthI18n not written yet");
    }

    public static HashMap<Integer,HashSet<String>> getDependentMapWithRankWiseForString(HashMap<String,HashSet<String>> hashMap) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getDependentMapWithRankWiseForString not written yet");
    }

    public static Object getDocAsString(Document document) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getDocAsString not written yet");
    }

    public static String getElapsedTime(Long id, long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getElapsedTime not written yet");
    }

    public static String getElapsedTime(Long id, long id1, ZDBRequest request, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getElapsedTime not written yet");
    }

    public static String[] getExcludedUsersList() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getExcludedUsersList not written yet");
    }

    public static String getFromUnixTimeSQL(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getFromUnixTimeSQL not written yet");
    }

    public static String getFromUnixTimeSQL(String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getFromUnixTimeSQL not written yet");
    }

    public static long getISCTicket(Long id, String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getISCTicket not written yet");
    }

    public static void getISCTicketAndStoreIfNotAdded(ZDBRequest request, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getISCTicketAndStoreIfNotAdded not written yet");
    }

    public static Map<Long, Long> getLastDataModTimeForViews(Long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getLastDataModTimeForViews not written yet");
    }

    public static Long getLastDataModTimeFromDB(Long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getLastDataModTimeFromDB not written yet");
    }

    public static ArrayList<Long> getListAsCSV(ArrayList arrayList) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getListAsCSV not written yet");
    }

    public static String getListAsCSV(ArrayList arrayList, char char1, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getListAsCSV not written yet");
    }

    public static Long[] getLongArrFromObjectArr(ArrayList<Object[]> arrayList, int num) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getLongArrFromObjectArr not written yet");
    }

    public static ZDBErrorCode getMaskedStringForLogging(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getMaskedStringForLogging not written yet");
    }

    public static String getMaskedStringForParamMap(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getMaskedStringForParamMap not written yet");
    }

    public static String getMillisecondsDateConversionString(String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getMillisecondsDateConversionString not written yet");
    }

    public static boolean getOptionalBooleanAttr(Element element, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getOptionalBooleanAttr not written yet");
    }

    public static boolean getOptionalBooleanAttr(Element element, String name, String name2, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getOptionalBooleanAttr not written yet");
    }

    public static Double getOptionalDoubleAttr(Element element, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getOptionalDoubleAttr not written yet");
    }

    public static Integer getOptionalInt(JSONObject json, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getOptionalInt not written yet");
    }

    public static Integer getOptionalIntAttr(Element element, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getOptionalIntAttr not written yet");
    }

    public static Long getOptionalLongAttr(Element element, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getOptionalLongAttr not written yet");
    }

    public static long getOwnerZuid(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getOwnerZuid not written yet");
    }

    public static String getPropFromConfiguration(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getPropFromConfiguration not written yet");
    }

    public static String getPropFromConfiguration(String name, String name1) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getPropFromConfiguration not written yet");
    }

    public static String getPropValueFromConfigurationOrGlobalSettings(String name, String name1) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getPropValueFromConfigurationOrGlobalSettings not written yet");
    }

    public static boolean getReqBooleanAttr(Element element, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getReqBooleanAttr not written yet");
    }

    public static Double getReqDoubleAttr(Element element, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getReqDoubleAttr not written yet");
    }

    public static int getReqIntAttr(Element element, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getReqIntAttr not written yet");
    }

    public static Long getReqLongAttr(Element element, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getReqLongAttr not written yet");
    }

    public static String getReqSysProp(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getReqSysProp not written yet");
    }

    public static String getResponseForGetUrl(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getResponseForGetUrl not written yet");
    }

    public static String getResponseForUrlConnection(String name, HashMap<String,String> hashMap) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getResponseForUrlConnection not written yet");
    }

    public static String getResponseForUrlConnection(String name, HashMap<String,String> hashMap, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getResponseForUrlConnection not written yet");
    }

    public static String getResponseForUrlConnection(String name, HashMap<String,String> hashMap, Object obj, HashMap<String,String> hashMap3) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getResponseForUrlConnection not written yet");
    }

    public static String getServerType() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getServerType not written yet");
    }

    public static List<String> getSortedTableArray(HashMap<Integer,HashSet<String>> hashMap) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getSortedTableArray not written yet");
    }

    public static Object getStackTraceAsString(Exception exception) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getStackTraceAsString not written yet");
    }

    public static String getTableDisplayNameFromObjid(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getTableDisplayNameFromObjid not written yet");
    }

    public static String getTimeInUserTimeZone(ZDBRequest request, long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getTimeInUserTimeZone not written yet");
    }

    public static Object getTrashedTime(Long id, Long id1, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getTrashedTime not written yet");
    }

    public static String getTrimmedString(String name, int num, int num2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getTrimmedString not written yet");
    }

    public static String getUnixTimeStampMySQLFunction(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getUnixTimeStampMySQLFunction not written yet");
    }

    public static long getUserId() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getUserId not written yet");
    }

    public static Long getUserId(long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getUserId not written yet");
    }

    public static ArrayList<Long> getValArrListFromHashMap(HashMap<String,Long> hashMap) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getValArrListFromHashMap not written yet");
    }

    public static long getValueInKeyValuePair(Long id, String name, String name2) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getValueInKeyValuePair not written yet");
    }

    public static XSSUtil getXSSUtil(ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getXSSUtil not written yet");
    }

    public static Object getZuidFromSASUserId() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getZuidFromSASUserId not written yet");
    }

    public static boolean getZuidFromSASUserId(Long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.getZuidFromSASUserId not written yet");
    }

    public static void initHostAddr() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.initHostAddr not written yet");
    }

    public static boolean isCopyDateAsDateEnabled() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isCopyDateAsDateEnabled not written yet");
    }

    public static boolean isCurrentObjHasEditMode(Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isCurrentObjHasEditMode not written yet");
    }

    public static boolean isDateAsDateEnabled() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isDateAsDateEnabled not written yet");
    }

    public static boolean isDateAsDateMilliSecondsSupportEnable() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isDateAsDateMilliSecondsSupportEnable not written yet");
    }

    public static boolean isDevelopmentMode() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isDevelopmentMode not written yet");
    }

    public static boolean isItEnclosedString(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isItEnclosedString not written yet");
    }

    public static boolean isLocalZoho() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isLocalZoho not written yet");
    }

    public static String[] isPGBuild() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isPGBuild not written yet");
    }

    public static boolean isPiiColDBSupportEnable() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isPiiColDBSupportEnable not written yet");
    }

    public static Object isPropEnabled(String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isPropEnabled not written yet");
    }

    public static boolean isSameSchema(String name, Long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isSameSchema not written yet");
    }

    public static boolean isUdfEnabled() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.isUdfEnabled not written yet");
    }

    public static boolean needErrorLogTableLogging() {
        throw new UnsupportedOperationException("ZDBGeneralUtil.needErrorLogTableLogging not written yet");
    }

    public static String objectToBase64String(Object obj) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.objectToBase64String not written yet");
    }

    public static Object optString(JSONObject json, String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.optString not written yet");
    }

    public static Document parseDocFromRequest(ZDBRequest request, String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.parseDocFromRequest not written yet");
    }

    public static Document parseDocFromXMLRequest(ZDBRequestHttpImpl request, String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.parseDocFromXMLRequest not written yet");
    }

    public static JSONObject parseJSONFromStreamRequest(ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.parseJSONFromStreamRequest not written yet");
    }

    public static Document parseXMLFromRequest(Object obj, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.parseXMLFromRequest not written yet");
    }

    public static void printCurrentSchemaDetails(boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.printCurrentSchemaDetails not written yet");
    }

    public static String removeFirstAndLastCharsIfStrIsEnclosed(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.removeFirstAndLastCharsIfStrIsEnclosed not written yet");
    }

    public static String removeSpecialChars(String name) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.removeSpecialChars not written yet");
    }

    public static void setSASUserAndOwnerZuIdInMap(Long id, Long id1) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.setSASUserAndOwnerZuIdInMap not written yet");
    }

    public static void sleepFor(long id) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.sleepFor not written yet");
    }

    public static List<Map.Entry<String, Long>> sortMapBasedOnValue(Map<String,Long> map, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.sortMapBasedOnValue not written yet");
    }

    public static void trimElementsAndThrow(String[] stringArr, String name, boolean flag) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.trimElementsAndThrow not written yet");
    }

    public static void validateZipEntryAndThrowErrorIfZipSlipPossible(String name, File file) {
        throw new UnsupportedOperationException("ZDBGeneralUtil.validateZipEntryAndThrowErrorIfZipSlipPossible not written yet");
    }
}

/*
 * Collects the metadata rows of a whole database, or of one database object and the rows that
 * depend on it, rewrites their keys and loads them into a WritableDataObject for copying or
 * export. The static table list built by updateInfo describes each metadata table: key position,
 * whether the key is generated, column count, SQL alias and foreign-key columns. updateInfoMap or
 * updateInfoMapRO index that list and find where each table's columns start in the wide query
 * rows. A MetaDataFetcher is driven in order: a fetch call fills config, colInfo and data,
 * update() assigns new keys and remaps foreign keys through idMap, and addToDataObject() builds
 * dao.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.copydb.ZDBCopyDBOptions;
import com.adventnet.zoho.db.copydb.ZDBCopyDBOptsHandler;
import com.adventnet.zoho.db.copydb.ZDBCopyDBUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.importutil.ZDBImportConstants;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.redis.RedisStats;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.sqltable.LazyRefreshQueryTable;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.AnalysisViewConfig;
import com.adventnet.zoho.za.rel.JoinTabColInfo;
import com.adventnet.zoho.za.rel.JoinTabColVisitor;
import com.adventnet.zoho.za.sheet.ZACondFormUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.postgresql.PGResultSetMetaData;

/**
 * Implements the constant interfaces so their constants are usable unqualified. All static state
 * here is shared by every MetaDataFetcher, so infoMap, aliasMap and the two index maps must be
 * filled by updateInfoMap or updateInfoMapRO before any fetch runs.
 */
public class ZDBMetaDataFetchUtil implements ZDBMetaDataConstants,
        ZDBMetaDataErrorCodes, SQLQueryColConstants, ZDBSecurityConstants,
        ZDBImportConstants, ZDBCommonErrorCodes {

    private static final Logger LOGGER = Logger.getLogger(ZDBMetaDataFetchUtil.class.getName());

    /**
     * Slot indexes into each info row built by getDetails; I_TABLENAME holds the table name.
     */
    public static final int I_TABLENAME = 0;

    /**
     * Holds the 1-based position of the first primary-key column among the table's own columns. To
     * read it from a wide row, add the table's start index and subtract 1.
     */
    public static final int I_PKCOLPOS = 1;

    /**
     * Boolean, true when the key column has a unique value generator; handlePK then gives each row
     * a new key through getNextSurrogateVal.
     */
    public static final int I_ISSURROGATE = 2;

    /**
     * Boolean taken from the second updateInfo argument; when true, handlePK remembers key values
     * and treats a repeated value as a duplicate row.
     */
    private static final int I_CHECKDUPLICATE = 3;

    /**
     * Column count of the table. addTableToDataObject copies exactly this many values into a Row,
     * and IdPosHandler steps over this many result columns to reach the next table's block.
     */
    private static final int I_COLUMNCOUNT = 4;

    /**
     * Short SQL alias of the table; the map rebuilds throw a RuntimeException if two tables share
     * one.
     */
    private static final int I_ALIAS = 5;

    /**
     * From this slot on, entries come in pairs: referenced table name, then the 1-based local
     * column position, one pair per foreign-key column. updateTable walks them two at a time.
     */
    public static final int I_FKSTART = 6;

    /**
     * With JUST_FETCH, getNextSurrogateVal returns the original key, so idMap maps every old id to
     * itself and the fetched rows keep their ids.
     */
    public static final int JUST_FETCH = 0;

    /**
     * UPDATE_WITH_UVH takes every new key from ZDBMetaDataUtil.getUVHInstance for the table.
     */
    public static final int UPDATE_WITH_UVH = 1;

    /**
     * UPDATE_WITH_NEWSURROGATE draws keys from a sequence generator and also makes update() run
     * TextValueUpdater over the fetched rows.
     */
    public static final int UPDATE_WITH_NEWSURROGATE = 2;

    /**
     * Foreign keys that point at these master tables are left out of the info rows, so those
     * columns keep their source values during update(). getDetails searches this array with
     * Arrays.binarySearch, so it must stay sorted in natural String order or matches can be
     * missed.
     */
    public static final String FKRELSTOSKIP[] = { "SB_Applications",
            "ZAComboChartType", "ZAMultiValueKey", "ZAOperations",
            "ZDBSubType", "ZDBSysFormula" };

    /**
     * Built by updateInfo. Row order is the order in which update() remaps tables and
     * addToDataObject() adds them.
     */
    private static Object[][] info = null;

    /**
     * Table name to its info row. Starts as a case-insensitive TreeMap and is replaced by an
     * unmodifiable map when the maps are rebuilt.
     */
    private static Map<String, Object[]> infoMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /**
     * Table name to the 0-based index where that table's block of columns starts in the
     * object-tree query rows held in config. IdPosHandler fills it once from result metadata.
     */
    private static Map<String, Integer> dbTblIdxMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /**
     * Same as dbTblIdxMap, but for the column-info query rows held in colInfo.
     */
    private static Map<String, Integer> colIdxMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /**
     * SQL alias to table name. getMergedColNames uses it, and on non-PostgreSQL builds
     * IdPosHandler uses it to turn a result column's table alias back into a table name.
     */
    private static Map aliasMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    /**
     * Alias-qualified column lists built by getMergedColNames during a map rebuild and passed to
     * the SQL templates as COLNAMES. The order of their table blocks fixes the start indexes that
     * IdPosHandler records; this one covers dbobj, zdt, td, zdv, zqr, rep and analysis.
     */
    private static String zdbFetchAllDBObjectTreeColStr;

    /**
     * Column list for the column-info query: blocks for zdc, cd, fkColDef, fkDef, pkDef, cons and
     * idx, in that order.
     */
    private static String zdbFetchColumnInfoColStr;

    private static String zdbFetchViewColumnColStr;

    private static String zdbRelInfoCDBColStr;

    private static String zdbFilterFetchColStr;

    /**
     * Rebuilds info by reading each table's definition through getDetails, so the table
     * definitions must be loaded first. A table should come after the tables its foreign keys
     * point at. update() walks this order, and a foreign key is rewritten only when the parent's
     * old-to-new ids are already in idMap. A row whose key column is also such a foreign key loses
     * its key, and is then dropped, when its parent comes later.
     */
    public static void updateInfo() throws Exception {
        info = new Object[][] {
                // TableName,PK pos,isSurrogate,
                //checkDup, colcount, alias ,{RefTable, colpos},..
                getDetails("ZDBDatabase", false, "db"),
                getDetails("ZRCustomPalettes", false, "zrcp"),
                getDetails("ZDBDataBaseProps", false, "dbprops"),
                getDetails("ZDBDBGroup", false, "zdbg"),
                getDetails("ZDBGroupMembers", false, "zdbgms"),
                getDetails("ZDBDBGroupMember", false, "zdbgm"),
                getDetails("ZDBDBAdminMembers", false, "zdbam"),
                getDetails("ZDBFolder", false, "zf"),
                getDetails("ZRUserVariable", false, "zruvar"),
                getDetails("ZRUserValue", false, "zruval"),
                getDetails("ZDBDBObject", true, "dbobj"),
                getDetails("TableDetails", true, "td"),
                getDetails("ZDBTable", true, "zdt"),
                getDetails("ZDBView", true, "zdv"),
                getDetails("ZDBQueryTable", true, "zqr"),
                getDetails("ZDBReportView", true, "rep"),
                getDetails("ConstraintDefinition", true, "cons"),
                getDetails("ZAAnalysisView", true, "analysis"),
                getDetails("ColumnDetails", true, "cd"),
                getDetails("ZDBColumn", true, "zdc"),
                getDetails("ZRGeoHierarchyDet", false, "geohrch"),
                getDetails("ZRCustomGeoLocations", false, "customgeo"),
                getDetails("PKDefinition", true, "pkDef"),
                getDetails("FKDefinition", true, "fkDef"),
                getDetails("FKColumnDefinition", false, "fkColDef"),
                getDetails("IndexDefinition", false, "idx"),
                getDetails("ZDBViewColumn", false, "zdvc"),
                getDetails("ZDBReportFunction", false, "repFn"),
                getDetails("ZDBFormulaColumn", false, "zfc"),
                getDetails("ZDBInvFormulaCols", false, "zfci"),
                getDetails("ZDBInvAggFormulaCols", false, "ziafc"),
                getDetails("ZDBFCRef", false, "zfcr"),
                getDetails("ZDBFormatColumn", false, "zfmc"),
                getDetails("ZAZIAFormulaProperties", false, "zfcProp"),
                getDetails("ZAViewColInst", false, "zavci"),
                getDetails("ZAShowTotalAsInst", false, "zastai"),
                getDetails("ZAViewColFunc", false, "zavcif"),
                getDetails("ZACriteria", false, "zacri"),
                getDetails("ZACriteriaRankingDetails", false, "zarnkcri"),
                getDetails("ZAChartProperty", false, "zacp"),
                getDetails("ZAVCIProp", false, "zavcip"),
                getDetails("ZAMovingCalc", false, "zamc"),
                getDetails("ZAViewColExpr", false, "zavcexpr"),
                getDetails("ZAPVCritProp", false, "zapvcr"),
                getDetails("ZALegendDetails", false, "zalegDet"),
                getDetails("ZDBQueryTblRefInfo", false, "zqtri"),

                getDetails("ZAPropertySet", false, "zdbpropset"),
                getDetails("ZAPropInstance", false, "zdbpropinst"),
                getDetails("ZADoubleProp", false, "zdbd"),
                getDetails("ZAStringProp", false, "zdbs"),
                getDetails("ZAColorProp", false, "zdbc"),
                getDetails("ZAFontProp", false, "zdbf"),
                getDetails("ZAMultiValueProp", false, "zprop"),
                getDetails("ZATholdInst", false, "zdbt"),

                getDetails("ZAWidgetConfig", false, "zawd"),
                getDetails("ZAWidgetProperty", false, "zawdp"),
                getDetails("ZAWidgetLayout", false, "zawdl"),
                getDetails("ZAWidgetKeyValue", false, "zawdkv"),
                getDetails("ZACustomFormat", false, "zacf"),
                getDetails("ZAVCToCFMapper", false, "zacfv"),
                getDetails("ZAWCToCFMapper", false, "zacfw"),
                getDetails("ZAVCMAToCFMapper", false, "zacfmv"),
                getDetails("ZDBFilter", false, "zdbfi"),
                getDetails("ZDBCriteria", false, "zdbfc"),
                getDetails("ZAVMFilters", false, "zavmfc"),
                getDetails("ZRTimelineDet", false, "zrtl"),
                getDetails("ZDBDervRefColumns", false, "zdbdvrc"),
                getDetails("ZDBFolderView", false, "zfv"),
                
                getDetails("ZDBDashboardConfig", false, "zdbdbc"),
                getDetails("ZRDashboardLayout", false, "zdbdbl"),
                getDetails("ZRDViewProp", false, "zrdvp"),
                getDetails("ZRDHTMLContent", false, "zrdhc"),
                getDetails("ZRDIDMAP", false, "zrdidmap"),
                getDetails("ZRMobileBIDashboardLayout", false, "zrmobdashlay"),
                getDetails("ZDBDashboardCSS", false, "zdbdbcss"),

                getDetails("ZDBTableRelInfo", false, "zdbrelif"),
                getDetails("ZDBRelColInfo", false, "zdbrelcol"),
                getDetails("ZDBRelatedDBObject", false, "zdbrelobj"),
                getDetails("ZDBRelatedLookup", false, "zdbrellkp"),
                getDetails("ZDBViewPermission", false, "zdbvp"),
                getDetails("ZDBImportAudit", false, "zdbia"),
                getDetails("ZACSConfig", false, "zacscon"),
                getDetails("ZACSData", false, "zacsdat"),
                getDetails("ZACSToView", false, "zacsv"),
                getDetails("ZAComboMultiY", false, "zacbmul"),
                getDetails("ZARange", false, "zar"),
                getDetails("ZALegendRange", false, "zalr"),
                getDetails("ZDBFormat", false, "zdbfmt"),
                getDetails("ZDBSysFormulaColumn", false, "zdbsfc"),
                getDetails("ZDBDBObjectProps", false, "zdbobjprops"),
                getDetails("ZDBFormulaFrmtDepCol", false, "zdbffmdc"),
                getDetails("ZRTableResource", false, "zrtblresource"),
                getDetails("ZRDBResource", false, "zrdbresource"),
                getDetails("ConnectorDBInfo", false, "conndbinfo"),
                getDetails("ConnectorModuleInfo", false, "connmodinfo"),
                getDetails("ConnSelModules", false, "connselmods"),
                getDetails("ConnSelFields", false, "connselfields"),
                getDetails("ConnColDetails", false, "conncoldetails"),
                getDetails("ZendeskDBInfo", false, "zendeskdbinfo"),
                getDetails("TwitterDBInfo", false, "twitterdbinfo"),
                getDetails("TwitterInsightsDBInfo", false,"twitterinsightsdbinfo"),
                getDetails("TWDeskDBInfo", false, "twdeskdbinfo"),
                getDetails("ZRFBAdsConnInfo", false, "zrfbadsconninfo"),
                getDetails("ZRSurveyGizmoConnInfo",false, "zrsurveygizmoconninfo"),
                getDetails("ZRSurveyGizmoImpSurveys",false,"zrsurveygizmoimpsurveys"),
                getDetails("ZRSurveyMonkeyConnInfo", false, "zrsmconninfo"),
                getDetails("XeroDBInfo", false, "xerodbinfo"),
                getDetails("CRMConnDBInfo", false, "crmconndbinfo"),
                getDetails("CRMConnModInfo", false, "crmconnmodinfo"),
                getDetails("ZRSurveyMonkeyImpSurveys", false, "zrsmimpsurveys"),
                getDetails("SFConnDBInfo", false, "sfconndbinfo"),
                getDetails("ZRCreatorConnInfo", false, "zcconninfo"),
                getDetails("RecruitConnDBInfo", false, "zrrecconninfo"),
                getDetails("RecruitModDetails", false, "zrrecmoddets"),
                getDetails("ZRZBooksConnInfo", false, "zrzbooksconninfo"),
                getDetails("QuickBooksOnlineDBInfo", false, "zrqbooksconninfo"),
                getDetails("QBDesktopDBInfo", false, "zrqbdconninfo"),
                getDetails("ZRZProjectsConnInfo", false, "zpconninfo"),
                getDetails("ZRBingAdsConnInfo",false, "zrbingadsconninfo"),
                getDetails("ZRTwitterAdsConnInfo", false, "zrtwitteradsconninfo"),
                getDetails("ZRTwitterAdsCampaignsInfo", false, "zrtwitteradscampaigninfo"),
                getDetails("ZRTwitterAdsSelModuleInfo", false, "zrtwitteradsselmoduleinfo"),
                getDetails("ZRZProjectsImportedProjIds", false, "zpimpprojids"),
                getDetails("TWConnectorExtn", false, "twprojconnext"),
                getDetails("TWImportedProjIds", false, "twprojimpprojids"),
                getDetails("ZRZPeopleConnInfo", false, "zpeopleconninfo"),
                getDetails("ZRZDeskConnInfo", false, "zdeskconninfo"),
                getDetails("ZRZDeskConnModInfo", false, "zdeskmodinfo"),
                getDetails("GADConnectorExtn", false, "gadextn"),
                getDetails("GAnalConnDBInfo", false, "ganalconninfo"),
                getDetails("ZRGADConnInfo", false, "gadconninfo"),
                getDetails("MSCRMConnDBInfo", false, "mscrmconninfo"),
                getDetails("ZRSurveyConnInfo", false, "zrsurveyconninfo"),
                getDetails("ZRSurveyImpSurveys", false, "zrsurveyimpsurveys"),
                getDetails("MChimpConnDBInfo", false, "mchimpconninfo"),
                getDetails("MChimpCampaignDetails", false, "mchimpcampdets"),
                getDetails("ZCampaignsConnDBInfo", false, "zcampaignsconninfo"),
                getDetails("ZCampaignsDetails", false, "zcampaignsdets"),
                getDetails("ZCampaignsModDetails", false, "zcampaignsmoddets"),
                getDetails("ZRShopifyConnInfo", false, "zrshopifyconninfo"),
                getDetails("ZDBDrillDown", false, "zdbdd"),
                getDetails("ZDBDrillDownProp", false, "zdbddp"),
                getDetails("ZDBInvFormulaRels", false, "zdbinvformrels"),
                getDetails("ZAViewRelJoinTypeInfo", false, "zavreljoininfo"),
                getDetails("ZDBFormulaType", false, "zdbformulatype"),
                getDetails("ZRStripeConnDBInfo", false, "zrstripeconndbinfo"),
                getDetails("HubSpotConnDBInfo", false ,"hubspotconndbinfo"),
                getDetails("ZSalesIQConnDBInfo", false ,"zsalesiqconndbinfo"),
                getDetails("FBPConnDBInfo", false, "fbpconndbinfo"),
                getDetails("FBPPagesInfo", false, "fbppagesinfo"),
                getDetails("ZRYouTubeDBInfo", false, "zryoutubedbinfo"),
                getDetails("ZAFormatTable", false ,"zaformat"),
                getDetails("ZAKPICondFormat", false ,"zakpicondf"),
                getDetails("ZATextFuncCondFormat", false, "zatextfunccondf"),
                getDetails("ZAPivotFormatCriteria", false, "pvtfmtCr"),
                getDetails("ZACondFormat", false ,"zacondf"),
                getDetails("ZAConditionList", false, "zacondlist"),
                getDetails("ZDBStringCriteria", false, "zdbstrcriteria"),
                getDetails("ZDBStringCriteriaInvCols",false, "zdbstrcrtinvcols"),
                getDetails("ZDBPath", false, "zdbpath"),
                getDetails("ZDBRelationsInPath", false, "zdbrelsInPath"),
                getDetails("ZDBPathRelDateOperation", false, "zdbpathreldateoperation"),
                getDetails("ZRVCGeoDetails", false, "zvcgeo"),
                getDetails("ZRNLPSynonyms", false, "zrnlpsyn"),
                getDetails("ZRNLPDefaultColumns", false, "zrnlpdc"),
                getDetails("ZDBCopyTemplateIDMap", false, "zdbcopytemplateidmap"),
                getDetails("ZDBDFSFileConfig", false, "zdbdfsfileconfig"),
                getDetails("ZDBDFSToDBObject", false, "zdbdfstodbobject"),
                getDetails("ZRAlert", false, "zralert"),
                getDetails("ZRAlertCriteriaMapping", false, "zralertcriteriamapping"),
                getDetails("ZRAlertChannelSettings", false, "zralertchannels"),
                getDetails("ZRAlertEmailChannel", false, "zralertemailchannel"),
                getDetails("ZRAlertEmailList", false, "zralertemaillist"),
                getDetails("ZRAlertNotificationChannel", false, "zralertnotification"),
                getDetails("ZRAlertFeeds", false, "zralertfeeds"),
                getDetails("ZAVMFiltersRelCriteria", false, "zavmrelcrit"), 
                getDetails("ZAVMFiltersMapping", false, "zavmfmc"),
                getDetails("ZAVMFiltersEnabledUserFilters_new", false, "zavmfenc"),
                getDetails("ZAVMFiltersEnabledUserFilters_old", false, "zavmfeoc"),
                getDetails("ZAVMFiltersReportLevelMapping_new", false, "zavmfrnc"),
                getDetails("ZAVMFiltersReportLevelMapping_old", false, "zavmfroc"),
                getDetails("ZRCADiscussions", false, "zrcadiscussions"),
                getDetails("ZRCAComments", false, "zrcacomments"),
                getDetails("ZRCALikes", false, "zrcalikes"),
                getDetails("ZRCACommentsAccessedTime", false, "zrcacommentsaccessedtime"),
                getDetails("ZDBDFSToUser", false, "zdbdfstouser"),
                getDetails("ZDBDBObjectInfo", false, "zdbdbobjectinfo"),
                getDetails("ZRLinkedInAdsConnInfo",false,"zrlinkedinadsconnInfo"),
                getDetails("ZRSnapshot", false, "zrsnapshot"),
                getDetails("ZRSnapshotColumnMapping", false, "zrsnapshotcolmap"),
                getDetails("ZRSnapshotAudit", false, "zrsnapshotaudit"),
                getDetails("ZRSnapshotDFSConfig",false, "zrsnapshotdfsconf"),
                getDetails("ZRDatabaseUserList", false, "zrdbuserlist"),
                getDetails("ZAPivotViewProps", false, "zapivotviewprops"),
                getDetails("SNowDBInfo", false, "snowdbinfo"),
                getDetails("Site24x7ConnDBInfo", false, "site24x7conndbinfo"),
                getDetails("Site24x7MonitorDetails", false, "site24x7monitordetails"),
                getDetails("ZDBImportProps",false,"zdbimportprops"),
                getDetails("ZRCloudDBDataSource",false,"zrclouddbdatasource"),
                getDetails("ZDBODataImportProps",false,"zdbodataimportprops"),
                getDetails("ZRODataDataSource",false,"zrodatadatasource"),
                getDetails("ZDBFTPImportProps",false , "zdbftpimportprops"),
                getDetails("ZDBAccessDBInfo",false , "zdbaccessdbinfo"),
                getDetails("ZDBWorkBookInfo",false , "zdbworkbookinfo"),
                getDetails("ZRWebOAuthDetails",false,"zrweboauthdetails"),
                getDetails("ZDBURLParamInfo",false,"zdburlparaminfo"),
                getDetails("ZRCloudDBDataSource_ext",false,"zrclouddbdatasource_ext"),
                getDetails("JSONNodeColumnMap",false,"jsonnodecolumnmap"),
                getDetails("ZAExactOnlineDBInfo",false,"zaexactonlinedbinfo"),
                getDetails("SageConnInfo",false,"sageconninfo"),
                getDetails("ZREventBriteDBInfo",false, "zreventbritedbinfo"),
                getDetails("ZREventBriteImpEvents",false,"zreventbriteimpevents")                
        };
    }

    /**
     * Takes the analysis view's config from the cache for objId and returns the data object that
     * config builds; no MetaDataFetcher is involved.
     */
    public static DataObject getDOForAnalysis(ZDBRequest req, Long objId) throws Exception {
        AnalysisViewConfig vc = (AnalysisViewConfig) ZDBCacheAPI.getConfig(objId, req);
        return vc.getAnalysisDO(req);
    }

    /**
     * Fetches every object of the database, not only those of the current user and the owners.
     */
    public static DataObject getCompleteDatabase(Long dbId, MetaDataFetcher mf, ZDBRequest req)
            throws Exception {
        return getCompleteDatabase(dbId, mf, req, false);
    }

    /**
     * Runs the fixed fetch, update, addToDataObject sequence on the given fetcher and returns its
     * dao. The fetcher's updateType therefore decides whether ids are kept or replaced, and the
     * fetcher keeps idMap and the raw lists afterwards for callers that need the mapping.
     */
    public static DataObject getCompleteDatabase(Long dbId, MetaDataFetcher mf, ZDBRequest req,
            boolean onlyDBAndCurrentOwner) throws Exception {
        mf.fetchDatabase(dbId, onlyDBAndCurrentOwner);
        mf.update();
        mf.addToDataObject();
        return mf.dao;
    }

    /**
     * Uses JUST_FETCH and no copy options. Every key keeps its value, and all option-gated tables
     * (database rows, connectors, permissions, alerts, import sources) are skipped.
     */
    public static DataObject getCompleteDatabase(Long dbId, ZDBRequest req) throws Exception {
        MetaDataFetcher mf = new MetaDataFetcher(JUST_FETCH, req);
        return getCompleteDatabase(dbId, mf, req);
    }

    /**
     * Builds copy options from the flags and fetches with JUST_FETCH. copyConnectors turns on the
     * connector tables in fetchDatabase and fetchData(String), and isDCMvment adds the
     * ZRDatabaseUserList rows.
     */
    public static DataObject getCompleteDatabaseForXML(Long dbId, ZDBRequest req,
            boolean onlyDBAndCurrentOwner, boolean copyConnectors, boolean isDCMvment)
            throws Exception {
        ZDBCopyDBOptions cpyDBOpts = new ZDBCopyDBOptions();
        cpyDBOpts.setCopyWithConnector(copyConnectors);
        cpyDBOpts.setDCMovement(isDCMvment);
        MetaDataFetcher mf = new MetaDataFetcher(JUST_FETCH, req, cpyDBOpts);
        return getCompleteDatabase(dbId, mf, req, onlyDBAndCurrentOwner);
    }

    /**
     * Same as getCompleteDatabaseForXML, but also sets the scheduler and permission flags. With
     * copyPermEntries, group, admin-member, view-permission and shared-column rows are fetched,
     * and ZRUserValue rows for every email, not only __DEFAULT.
     */
    public static DataObject getCompleteDatabaseForXMLForQA(Long dbId,
            ZDBRequest req, boolean onlyDBAndCurrentOwner,
            boolean copyConnectors, boolean isDCMvment, boolean copySchedulers,
            boolean copyPermEntries) throws Exception {
        ZDBCopyDBOptions cpyDBOpts = new ZDBCopyDBOptions();
        cpyDBOpts.setCopyWithConnector(copyConnectors);
        cpyDBOpts.setCopyWithPerms(copyPermEntries);
        cpyDBOpts.setCopyWithSchedulers(copySchedulers);
        cpyDBOpts.setDCMovement(isDCMvment);
        MetaDataFetcher mf = new MetaDataFetcher(JUST_FETCH, req, cpyDBOpts);
        return getCompleteDatabase(dbId, mf, req, onlyDBAndCurrentOwner);
    }

    /**
     * The isForSAR fetcher removes the STATUS=1 filter from the object-tree query, and update() is
     * never called, so the string shows the ids exactly as stored.
     */
    public static String getCompleteDatabaseAsString(Long dbId, ZDBRequest req) throws Exception {
        MetaDataFetcher mf = new MetaDataFetcher(JUST_FETCH, req, new ZDBCopyDBOptions(), true);
        mf.fetchDatabase(dbId, Boolean.FALSE);
        mf.addToDataObject();

        return ZDBGeneralUtil.getDOAsString(mf.dao, Boolean.FALSE, null);// No I18N
    }

    /**
     * JUST_FETCH variant: the returned object carries the stored ids.
     */
    public static WritableDataObject getCompleteDBObject(Long objId, ZDBRequest req)
            throws Exception {
        return getCompleteDBObject(objId, JUST_FETCH, req);
    }

    /**
     * Creates its own fetcher, so the caller cannot reach the idMap afterwards; use the
     * MetaDataFetcher overload when the old-to-new mapping is needed.
     */
    public static WritableDataObject getCompleteDBObject(Long objId, int updateType, ZDBRequest req)
            throws Exception {
        MetaDataFetcher mf = new MetaDataFetcher(updateType, req);
        return getCompleteDBObject(mf, objId, updateType, req);
    }

    /**
     * nameSpace must be set before fetchDBObject because every query's RptSQLAdapter is built from
     * it. The updateType argument is not read here; the fetcher's own updateType decides key
     * handling.
     */
    public static WritableDataObject getCompleteDBObject(MetaDataFetcher mf, Long objId,
            int updateType, ZDBRequest req) throws Exception {
        mf.nameSpace = objId;
        mf.fetchDBObject(objId);
        mf.update();
        mf.addToDataObject();
        return mf.dao;
    }

    /**
     * Copy sequence for one object; the order matters. writeAsCSVForImport must run before
     * update() so the copier gets idMap through updateFileMapping. The lookup and query-table
     * patches work on dao, so they need addToDataObject first. queryTableSet fills qrSet, which
     * updateZRUserTableSeqIdGenerator reads to skip query tables.
     */
    public static void fetchDBObject(MetaDataFetcher mf, Long objToCopy, String newObjName,
            String desc, boolean copyData) throws Exception {
        mf.nameSpace = objToCopy;
        mf.fetchDBObject(objToCopy);
        if (copyData) {
            mf.writeAsCSVForImport();
        }
        mf.update();
        mf.addToDataObject();
        mf.updateLookupInfo();
        mf.setDefaultValuesForQueryTable();
        mf.changeLookupIfParentNotAvailable();
        // The fetch used the criteria dbobj.ID=objToCopy, so the only ZDBDBObject row is the
        // copied object. A null name or description leaves the stored value in place.
        Row r = mf.dao.getFirstRow("ZDBDBObject");
        if (newObjName != null) {
            r.set("DISPLAYNAME", newObjName);
            r.set("NAME", newObjName);
        }
        if (desc != null) {
            r.set("DESCRIPTION", desc);
        }
        mf.queryTableSet();
        mf.updateZRUserTableSeqIdGenerator();
    }

    /**
     * Get the current logged-in user and database owner's ZUIDs
     * 
     * @return CSV ZUIDs string, ex:123,345,435
     */
    public static String getCurrentAndDBOwnerZUIDs(Long dbId, ZDBRequest req) throws Exception {
        // Result is the request user's ZUID, then the ZUID found for the database, then every
        // admin member's ZUID. For example, user 11, database 22 and admins 33 and 44 give
        // 11,22,33,44. Repeats are kept; fetchDatabase places the string directly inside an SQL IN
        // list.
        StringBuilder emailBuf = new StringBuilder();
        emailBuf.append(req.getZUID());
        emailBuf.append(',');
        emailBuf.append(ZDBZIDUtil.getZUIDFromDBId(dbId, req));
        emailBuf.append(appendDBOwnerZUIDs(dbId, req));
        return emailBuf.toString();
    }

    /**
     * Get the DB owner's ZUIDs.
     * 
     * @return CSV ZUIDs string
     */
    private static String appendDBOwnerZUIDs(Long dbId, ZDBRequest req) throws Exception {
        // Each id is prefixed with a comma, so the result is either empty or begins with a comma,
        // which lets the caller append it right after its own last id without a separator check.
        List dbOwnerZUIDs = ZDBSecurityAPI.getAllAdminMemberZUIDsList(dbId, req);
        String dbOwnerZUIDsStr = "";
        for (int i = 0; i < dbOwnerZUIDs.size(); i++) {
            dbOwnerZUIDsStr = dbOwnerZUIDsStr + ',' + (((Long) dbOwnerZUIDs.get(i)).longValue());
        }
        return dbOwnerZUIDsStr;
    }

    /**
     * Holds the state of one fetch-and-rewrite run. A fetch call fills config, colInfo and data
     * and derives the id lists. update() rewrites those rows in place and fills idMap.
     * addToDataObject() copies them into a fresh dao, which the later patch methods edit. data and
     * the id maps only grow across calls on the same instance.
     */
    public static class MetaDataFetcher {
        /**
         * Comma-separated id lists derived from config by fetchData(String); they select rows of
         * dependent tables. An empty string makes each fetch helper return without querying, so
         * the dependent table stays unfetched.
         */
        String objIds;

        String viewIds;

        String reportIds;

        String analysisIds;

        String queryTblIds;

        String tableIds;

        String dashboardIds;

        /**
         * Wide rows of the column-info query, one per column, with table blocks starting at the
         * indexes held in colIdxMap.
         */
        ArrayList<Object[]> colInfo;

        /**
         * Wide rows of the object-tree query, with table blocks starting at the indexes held in
         * dbTblIdxMap. Blocks of tables that do not apply to a row can be null, which getIds and
         * fetchZDBViewColumn skip.
         */
        ArrayList<Object[]> config;

        /**
         * Replaced by each addToDataObject call; later patch methods edit it in place.
         */
        public WritableDataObject dao;

        // OldId-NewId will be here
        public Map<String, Object> idMap = new HashMap<String, Object>(201);
        /**
         * idMap above keys each entry as <table>_<oldId>, for example ZDBDBObject_42. This map
         * holds, per table, the exact row arrays that handlePK marked as duplicates;
         * addToDataObject skips them by array identity.
         */
        public HashMap<String, HashSet> eliminateIdMap = new HashMap<String, HashSet>(201);
        /**
         * Both maps are filled at the end of update() from idMap entries whose key starts with
         * ZDBDBObject or ZDBColumn respectively.
         */
        public HashMap<Long,Long> oldObjIdVsNewObjIdMap=new HashMap<Long,Long>();	// View ID..
        public HashMap<Long,Long> oldColIdVsNewColIdMap=new HashMap<Long,Long>();	// Column ID..

        /**
         * Passed to every RptSQLAdapter, so it decides where all fetch queries run. fetchDatabase
         * sets it to the database id, and the static object helpers set it to the object id.
         */
        Object nameSpace;

        /**
         * One of JUST_FETCH, UPDATE_WITH_UVH or UPDATE_WITH_NEWSURROGATE; read by update() and
         * getNextSurrogateVal.
         */
        int updateType;

        /**
         * Rows of tables fetched one by one, keyed by table name. Each row holds only that table's
         * columns, so getTableStartIndex returns 0 for these tables.
         */
        Map<String, List<Object[]>> data = new HashMap<String, List<Object[]>>();

        /**
         * Set to false by fetchDBObject; update() then maps the object's database id to itself.
         */
        boolean dbFetch = true;

        /**
         * The first ZDBDBObject column of every config row, in row order, captured before any
         * rewriting.
         */
        public List oldObjList;
        
        /**
         * When true, update() skips the database self-mapping it otherwise adds for a
         * single-object fetch.
         */
        public boolean templCopyReport = false;

        /**
         * Matches C_ followed by digits; group 1 captures the whole token and group 2 the digits.
         */
        private static final Pattern COL_NAME_PATTERN = Pattern.compile("(C_([0-9]*))");

        /**
         * Created only by writeAsCSVForImport; update(), populateTableData and
         * updateZRUserTableSeqIdGenerator all check it for null.
         */
        UserDataCopier copier;

        /**
         * Filled by queryTableSet from the ZDBView rows behind each query table.
         */
        HashSet qrSet = new HashSet();

        ZDBRequest req = null;

        /**
         * Chooses the branch of updateLookupInfo. When false, lookup columns take their types from
         * the referred columns, their constraints are deleted, and relations without a constraint
         * id are removed.
         */
        public boolean copyLookupInfo = true;

        /**
         * Set to MTAGG by updateLookupInfo when it deletes a formula column that uses a relation.
         */
        public String errormsg = null;

        /**
         * When true, filters, filter criteria, drill-downs and relation criteria are not fetched,
         * and changeLookupIfParentNotAvailable does nothing.
         */
        public boolean copyTableOnly;

        public boolean isCopyDB = false; // True only for CopyDB Tasks

        public boolean isForSAR = false;

        /**
         * With this constructor cpDBOpts stays null, so every option-gated fetch is skipped and
         * fetchZDBRelInfo uses the local relation criteria.
         */
        public MetaDataFetcher(int updateType, ZDBRequest req) {
            this.updateType = updateType;
            this.req = req;
        }

        /**
         * Only reaches UserDataCopier through writeAsCSVForImport; true unless a constructor sets
         * it.
         */
        private boolean cpQueryTblData = true;

        public ZDBCopyDBOptions cpDBOpts = null;

        /**
         * Sets whether query-table data goes to the copier; cpDBOpts stays null.
         */
        public MetaDataFetcher(int updateType, ZDBRequest req, boolean cpQueryTblData) {
            this.updateType = updateType;
            this.req = req;
            this.cpQueryTblData = cpQueryTblData;
        }

        /**
         * The options decide which option-gated tables fetchDatabase and fetchData(String) read.
         */
        public MetaDataFetcher(int updateType, ZDBRequest req, ZDBCopyDBOptions cpDBOpts) {
            this.updateType = updateType;
            this.req = req;
            this.cpDBOpts = cpDBOpts;
        }

        /**
         * With isForSAR, objects are fetched regardless of their status.
         */
        public MetaDataFetcher(int updateType, ZDBRequest req, ZDBCopyDBOptions cpDBOpts,
                boolean isForSAR) {
            this.updateType = updateType;
            this.req = req;
            this.cpDBOpts = cpDBOpts;
            this.isForSAR = isForSAR;
        }

        /**
         * Combines the query-table data flag with copy options.
         */
        public MetaDataFetcher(int updateType, ZDBRequest req, boolean cpQueryTblData,
                ZDBCopyDBOptions cpDBOpts) {
            this.updateType = updateType;
            this.req = req;
            this.cpQueryTblData = cpQueryTblData;
            this.cpDBOpts = cpDBOpts;
        }

        public ZDBCopyDBOptions getCopyDBOptions() {
            return cpDBOpts;
        }

        /**
         * Fetches the object tree for one object id. dbFetch false changes how update() maps the
         * database id, and nameSpace must already be set, as the static helpers do.
         */
        public void fetchDBObject(Long objId) throws Exception {
            dbFetch = false;
            fetchData("dbobj.ID=" + objId);
        }

        /**
         * Database-level rows come first, then folders and user variables, then the object tree
         * through fetchData(String), then the format tables. Some later fetches read lists stored
         * by earlier ones, so the order of these calls matters.
         */
        public void fetchDatabase(Long dbId, boolean onlyDBAndCurrentOwner) throws Exception {
            nameSpace = dbId;
            String ids = null;
            // ZDBDatabase, palette and property rows are fetched only when options exist and the
            // copy is not into the same database.
            if ((cpDBOpts != null && !cpDBOpts.copyInSameDB)) {
                fetchData("ZDBDatabase", "ID", dbId.toString());
                fetchData("ZRCustomPalettes", "DBID", dbId.toString());
                String dbPropCr = null;
                // Excluded property keys depend on the mode. Takeover or connector copies drop
                // only ENABLE_ADMINTAKEOVER and zdb.db.resource.first.visit. Other copies drop
                // SYSTEM_SYNC_DB, zdb.system.table, zdb.db.resource.first.visit and
                // DB_SHARED_TO_ZRSUPPORT.
                if (cpDBOpts.isAdminTakeOver || cpDBOpts.copyConnectors) {
                    // owner takeover or copy with connectors
                    dbPropCr = "ZDBDataBaseProps.PROPKEY NOT IN ('ENABLE_ADMINTAKEOVER','zdb.db.resource.first.visit')";
                    fetchData("ZDBDataBaseProps", "DBID", dbId.toString(), dbPropCr);
                } else {
                    dbPropCr = "ZDBDataBaseProps.PROPKEY NOT IN ('SYSTEM_SYNC_DB' ,'zdb.system.table','zdb.db.resource.first.visit','DB_SHARED_TO_ZRSUPPORT')";
                    fetchData("ZDBDataBaseProps", "DBID", dbId.toString(), dbPropCr);
                }
                // Connector rows form a tree. ConnectorDBInfo ids select the per-connector tables
                // and ConnSelModules, whose ids in turn select ConnSelFields and the
                // selected-module table. An empty id list makes each later fetch return without
                // querying.
                if (cpDBOpts.isAdminTakeOver || cpDBOpts.copyConnectors) {
                    fetchData("ZRCustomGeoLocations", "VIEWID", dbId.toString());
                    fetchData("ConnectorDBInfo", "DBID", dbId.toString());
                    // getTableStartIndex is 0 for separately fetched tables, so +1 makes getIds
                    // read the first column of each row.
                    String connDBInfoIds = getIds(getData("ConnectorDBInfo"),
                            getTableStartIndex("ConnectorDBInfo") + 1);
                    fetchData("ConnSelModules", "CONNDBINFOID", connDBInfoIds);
                    String connSelModIds = getIds(getData("ConnSelModules"),
                            getTableStartIndex("ConnSelModules") + 1);
                    fetchData("ConnSelFields", "CONNSELMODID", connSelModIds);
                    fetchData("ZendeskDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("TwitterDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("TwitterInsightsDBInfo","CONNDBINFOID",connDBInfoIds);
                    fetchData("TWDeskDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRFBAdsConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRCreatorConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRSurveyGizmoImpSurveys", "CONNDBINFOID",connDBInfoIds);
                    fetchData("ZRSurveyGizmoConnInfo", "CONNDBINFOID",connDBInfoIds);
                    fetchData("ZRSurveyMonkeyConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("SFConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRSurveyMonkeyImpSurveys", "CONNDBINFOID", connDBInfoIds);
                    fetchData("RecruitConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRZBooksConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("CRMConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("XeroDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("QuickBooksOnlineDBInfo", "CONNDBINFOID",connDBInfoIds);
                    fetchData("QBDesktopDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRZProjectsConnInfo", "CONNDBINFOID",connDBInfoIds);
                    fetchData("ZRBingAdsConnInfo", "CONNDBINFOID",connDBInfoIds);
                    fetchData("ZRTwitterAdsConnInfo", "CONNDBINFOID",connDBInfoIds);
                    fetchData("ZRTwitterAdsCampaignsInfo", "CONNDBINFOID",connDBInfoIds);
                    fetchData("ZRTwitterAdsSelModuleInfo", "CONNSELMODID", connSelModIds);
                    fetchData("ZRZProjectsImportedProjIds", "CONNDBINFOID",connDBInfoIds);
                    fetchData("TWConnectorExtn", "CONNDBINFOID", connDBInfoIds);
                    fetchData("TWImportedProjIds", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRZPeopleConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("GADConnectorExtn", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRGADConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRZDeskConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("MSCRMConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRSurveyConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRSurveyImpSurveys", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRStripeConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("HubSpotConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("FBPConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("FBPPagesInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZSalesIQConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("GAnalConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("MChimpConnDBInfo","CONNDBINFOID",connDBInfoIds);
                    fetchData("MChimpCampaignDetails", "CONNDBINFOID",connDBInfoIds);
                    fetchData("ZCampaignsConnDBInfo", "CONNDBINFOID",connDBInfoIds);
                    fetchData("ZCampaignsDetails", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRYouTubeDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRShopifyConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZRLinkedInAdsConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("SNowDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("Site24x7ConnDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("Site24x7MonitorDetails", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZAExactOnlineDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("SageConnInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZREventBriteDBInfo", "CONNDBINFOID", connDBInfoIds);
                    fetchData("ZREventBriteImpEvents", "CONNDBINFOID", connDBInfoIds);
                }
            }
            // Fetching permission entries only if copy perms is set
            if (cpDBOpts != null) {
                // Permission rows are the database's groups, the members of those groups found
                // through the group ids, and the admin members.
                if (cpDBOpts.copyPermEntries) {
                    fetchData("ZDBDBGroup", "DBID", dbId.toString());
                    // ZDBDBGroup rows are read straight from data, with column 1 as the first
                    // value of each row.
                    ids = getIds(data.get("ZDBDBGroup"), 1);
                    fetchData("ZDBGroupMembers", "GROUPID", ids);
                    fetchData("ZDBDBAdminMembers", "DBID", dbId.toString());
                }
                // Database user lists are carried only when the options mark a DC movement.
                if (cpDBOpts.isDCMvment) {
                    fetchData("ZRDatabaseUserList", "DBID", dbId.toString());
                }
            }
            // Reset so the folder step below can tell whether the selected-object query already
            // supplied folder ids.
            ids = null;
            StringBuilder criteria = new StringBuilder();
            criteria.append("dbobj.DBID=").append(dbId);
            // Limits objects to those owned by the request user, the database's user or an admin
            // member. The tables-only and selected-ids filters apply only inside this branch.
            if (onlyDBAndCurrentOwner) {
                String ownerZUIDs = getCurrentAndDBOwnerZUIDs(dbId, req);
                criteria.append(" and dbobj.OWNER_ZUID IN (").append(ownerZUIDs).append(") ");
                // only tables
                if (cpDBOpts != null && cpDBOpts.onlyTables) {
                    // 0 is the value the tree query template receives as TYPE_TABLE in
                    // getZDBFetchAllDBObjectTreeSQL.
                    criteria.append(" and dbobj.TYPE = 0"); //No I18N
                }
                if (cpDBOpts != null && cpDBOpts.selectedObjIds != null) {
                    String sql = null;
                    // selectedObjIds is inserted as given, so it must already be a comma-separated
                    // id list.
                    criteria.append(" and dbobj.ID in (").append(cpDBOpts.selectedObjIds).append(")"); //No I18N
                    // only the selected objects are copied, along with the folders they belong to
                    if (cpDBOpts.copyInSameDB) {
                        sql = SQLQueryAPI
                                .getSQLString(
                                        "ZDBGetFolderIdsCopyInSameDB", new Object[][]{ //No I18N
                                            {"OBJIDS", cpDBOpts.selectedObjIds}, //No I18N
                                            {"DBID", dbId} //No I18N
                                        });
                        // Folder ids come back as a comma list built from the first result column.
                        // Once ids is non-null, the fetch of all folders below is skipped and
                        // these ids select ZDBFolderView rows.
                        ids = SQLQueryAPI.getAsCSV(sql, 1, ',', false, new RptSQLAdapter(dbId));
                    } else {
                        sql = SQLQueryAPI
                                .getSQLString("ZDBGetFolderIdsCopyDB", new Object[][] { //No I18N
                                {"OBJIDS", cpDBOpts.selectedObjIds} //No I18N
                                });
                        ids = SQLQueryAPI.getAsCSV(sql, 1, ',', false, new RptSQLAdapter(dbId));
                    }
                    
                    fetchData("ZDBFolder", "FOLDERID", ids); //No I18N
                }
            }
            // Without a selection, every folder of the database is fetched and their ids select
            // the ZDBFolderView rows.
            if (ids == null) {
                fetchData("ZDBFolder", "DBID", dbId.toString());
                ids = getIds(data.get("ZDBFolder"), 1);
            }
            fetchData("ZDBFolderView", "FOLDERID", ids);
            fetchData("ZRDBResource", "DBID", dbId.toString());
            ids = null;

            fetchData("ZRUserVariable", "DBID", dbId.toString());
            ids = getIds(data.get("ZRUserVariable"), 1);
            // Without permission copying, only the ZRUserValue rows whose EMAILID is __DEFAULT are
            // kept.
            if (cpDBOpts != null && cpDBOpts.copyPermEntries) {
                fetchData("ZRUserValue", "VARID", ids);
            } else {
                fetchData("ZRUserValue", "VARID", ids, "EMAILID = '__DEFAULT'");
            }

            // Runs the object-tree fetch, and every table keyed off it, with the criteria built
            // above; an owner-only copy gives, for example, dbobj.DBID=5 and dbobj.OWNER_ZUID IN
            // (11,22,33).
            fetchData(criteria.toString());

            // Fetch format related tables
            fetchData("ZAFormatTable", "DBID", dbId.toString());
            fetchData("ZAKPICondFormat", "DBID", dbId.toString());
            fetchData("ZATextFuncCondFormat", "DBID", dbId.toString());
        }

        /**
         * Fetch data where the criteria should select only one database
         */
        public void fetchData(String criteria) throws Exception {
            // Runs the object-tree query and then fetches every dependent table. Each step's id
            // list comes from tables fetched earlier, so moving a fetch above the step that
            // supplies its ids leaves that list empty and the table silently unfetched.
            String sql = getZDBFetchAllDBObjectTreeSQL(criteria, isForSAR);

            config = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));

            // getIds takes 1-based positions, so start index + 1 reads the first column of the
            // ZDBDBObject block; a block starting at 0 is read from config[i][0].
            objIds = getIds(config, dbTblIdxMap.get("ZDBDBObject") + 1);
            oldObjList = new ArrayList();
            // Same first column as objIds, but kept with nulls and in row order.
            int idx = ((dbTblIdxMap.get("ZDBDBObject")) + 1) - 1;
            for (int i = 0, j = config.size(); i < j; i++) {
                oldObjList.add(config.get(i)[idx]);
            }
            viewIds = getIds(config, dbTblIdxMap.get("ZDBView") + 1);
            tableIds = getIds(config, dbTblIdxMap.get("ZDBTable") + 1);
            reportIds = getIds(config, dbTblIdxMap.get("ZDBReportView") + 1);
            analysisIds = getIds(config, dbTblIdxMap.get("ZAAnalysisView") + 1);
            // dbId is read from row 0, in the seventh column of the ZDBDBObject block; every row
            // belongs to the one database the criteria select. It stays null when no table ids
            // were found, and the DBID path fetch below then does not run.
            Long dbId = null;
            if (!tableIds.isEmpty()) {
                dbId = (Long) config.get(0)[(dbTblIdxMap.get("ZDBDBObject")) + 7 - 1];
                // Remote databases get the RDB variants of the column-info query; copy-reports
                // runs also pass the object ids.
                if (RemoteDBAPI.isRemoteDB(dbId, req)) {
                    sql = cpDBOpts != null && cpDBOpts.isCopyReports ? getZDBFetchColumnInfoSQLForCpRpts(
                            tableIds, objIds, true) : getZDBFetchColumnInfoSQL(tableIds, true);
                } else {
                    sql = cpDBOpts != null && cpDBOpts.isCopyReports ? getZDBFetchColumnInfoSQLForCpRpts(
                            tableIds, objIds) : getZDBFetchColumnInfoSQL(tableIds);
                }
                colInfo = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
                
                //For Date to Date-as-Date Type Change
                if(req.getAttribute("dateTypeChangeAllowed") != null && req.getAttribute("dateTypeChangeAllowed").equals(true) && ZDBGeneralUtil.isDateAsDateEnabled() && ZDBGeneralUtil.isCopyDateAsDateEnabled())
				{
					for(int i=0; i <colInfo.size() ; i++)
					{
						int datatypePos = getTableStartIndex("ColumnDetails") + 4 -1;
						Object [] col = colInfo.get(i);
						if((col[3].equals(ZDBUserDefinedTypeAPI.DATE)) && ((col[5]==null || !(((String)col[5]).equalsIgnoreCase("tabledatamodifiedtime()")))))
			            {
			                col[3]=ZDBUserDefinedTypeAPI.DATE_AS_DATE;
			                if(ZDBGeneralUtil.isPGBuild()){
                                            col[datatypePos] = "TIMESTAMP";
                                        }
                                        else{
                                            col[datatypePos]="DATETIME";
                                        }
			                colInfo.set(i, col);
                        }
                    }
                }
            } else {
                colInfo = new ArrayList();
            }
            // Discussion, comment, like and object-info rows are copied only on an admin takeover.
            // Comments and likes are fetched through a left join to ZRCADiscussions on their
            // DISCUSSION_ID.
            if (cpDBOpts != null && cpDBOpts.isAdminTakeOver) {
                fetchData("ZRCADiscussions", "OBJID", objIds);
                fetchData("ZRCACommentsAccessedTime", "OBJID", objIds);
                fetchDataWithJoin("ZRCAComments", "OBJID", objIds,
                        "left join ZRCADiscussions on ZRCADiscussions.ID = ZRCAComments.DISCUSSION_ID");
                fetchDataWithJoin("ZRCALikes", "OBJID", objIds,
                        "left join ZRCADiscussions on ZRCADiscussions.ID = ZRCALikes.DISCUSSION_ID");
                // The DFS ids of discussion attachments are derived from the rows already stored
                // in data, so they select the file configs and user links fetched next.
                String discussionAttachmentsDFSIds = ZDBCopyDBUtil.getFileAttachmentDFSIds(data);
                fetchData("ZDBDFSFileConfig", "ID", discussionAttachmentsDFSIds);
                fetchData("ZDBDFSToUser", "DFSID", discussionAttachmentsDFSIds);
                fetchData("ZDBDBObjectInfo", "OBJID", objIds);
            }
            fetchZDBViewColumn(viewIds);
            fetchData("ZDBReportFunction", "REPORTID", reportIds);
            // View column instances come back ordered by ID, and later steps take their ids from
            // this list.
            fetchDataWithSortedOrder("ZAViewColInst", "VIEWID", analysisIds, "ID");
            // Only theme, dashboard, AQL_Process_In_Child, ZRDashboardSaved and compactIndent
            // properties are fetched here. A takeover or connector copy later fetches all
            // properties of the objects again; addTableToDataObject skips rows that dao already
            // finds.
            fetchData("ZDBDBObjectProps",
                    "OBJID",
                    objIds,
                    "(PROPKEY like 'zr_theme%' or PROPKEY like 'dash.%' or PROPKEY = 'AQL_Process_In_Child' or PROPKEY = 'ZRDashboardSaved' or PROPKEY = 'compactIndent')");
            // Criteria linked to an alert are excluded here through the null join; the alert
            // branch below fetches those by id and appends them.
            fetchDataWithJoinAndCriteria("ZACriteria", "VIEWID", analysisIds,
                    "left join ZRAlertCriteriaMapping  on ZACriteria.ID = ZRAlertCriteriaMapping.CRITERIAID",
                    "ZRAlertCriteriaMapping.CRITERIAID is null");
            String colIds = getIds(data.get("ZACriteria"), 1);
            fetchData("ZACriteriaRankingDetails", "ZACRCOLUMN_ID", colIds);
            fetchData("ZAChartProperty", "VIEWID", analysisIds);
            fetchData("ZAPropertySet", "VIEWID", analysisIds);
            // Property sets lead to property instances, whose ids select the typed property
            // tables; each id list comes from the table fetched just before it.
            int propSetIdx = getTableStartIndex("ZAPropertySet") + 1;
            String propSetIds = getIds(getData("ZAPropertySet"), propSetIdx);
            fetchData("ZAPropInstance", "PROPSETID", propSetIds);
            int instIdx = getTableStartIndex("ZAPropInstance") + 1;
            String instIds = getIds(getData("ZAPropInstance"), instIdx);
            fetchData("ZADoubleProp", "ID", instIds);
            fetchData("ZAStringProp", "ID", instIds);
            fetchData("ZAColorProp", "ID", instIds);
            fetchData("ZAFontProp", "ID", instIds);
            fetchData("ZAMultiValueProp", "INSTANCEID", instIds);
            fetchData("ZATholdInst", "ID", instIds);
            fetchData("ZAPVCritProp", "VIEWID", analysisIds);
            // Fetched through the named query without relation criteria; the result replaces any
            // stored ZAVMFilters list.
            fetchDataforvmf("ZAVMFilters", "VIEWID", objIds, false);
            fetchData("ZRGeoHierarchyDet", "VIEWID", objIds);
            fetchData("ZRTimelineDet", "DASHBOARDID", objIds);
            fetchData("ZDBQueryTblRefInfo", "ID", viewIds);
            fetchData("ZDBRelatedDBObject", "ID", analysisIds);
            fetchData("ZDBRelatedLookup", "ID", analysisIds);
            // View column instance ids select the per-column detail tables below, including
            // conditional formats and chart-series links.
            int vcIdIdx = getTableStartIndex("ZAViewColInst") + 1;
            String viewcolIds = getIds(getData("ZAViewColInst"), vcIdIdx);
            fetchData("ZAVCIProp", "ID", viewcolIds);
            fetchData("ZRVCGeoDetails", "VCID", viewcolIds);
            fetchData("ZAMovingCalc", "VIEWCOLID", viewcolIds);
            fetchData("ZALegendDetails", "ID", viewcolIds);
            fetchData("ZAViewColExpr", "VIEWCOLID", viewcolIds);
            fetchData("ZALegendRange", "VCID", viewcolIds);
            fetchData("ZARange", "ID", viewcolIds);
            fetchData("ZAComboMultiY", "VCID", viewcolIds);
            fetchData("ZACSToView", "VIEWCOLID", viewcolIds);
            fetchData("ZACondFormat", "DATA_AXIS", viewcolIds);
            int condIdx = getTableStartIndex("ZACondFormat") + 1;
            String condIds = getIds(getData("ZACondFormat"), condIdx);
            fetchData("ZAConditionList", "COND_ID", condIds);
            // Needs ZAConditionList fetched just above. fetchCondFormDetails also reads the
            // destination database id from idMap, so the source database must already be mapped
            // there.
            if (cpDBOpts != null && cpDBOpts.isCopyReports) {
                fetchCondFormDetails();
            }
            fetchData("ZAShowTotalAsInst", "VIEWCOLINSTID", viewcolIds);
            fetchData("ZAViewColFunc", "VIEWCOLINSTID", viewcolIds);
            int configIdx = getTableStartIndex("ZACSToView") + 1;
            String configIds = getIds(getData("ZACSToView"), configIdx);
            fetchData("ZACSConfig", "ID", configIds);
            fetchData("ZACSData", "CSID", configIds);
            fetchData("ZAWidgetConfig", "VIEWID", analysisIds);
            int widgetIdx = getTableStartIndex("ZAWidgetConfig") + 1;
            String widgetIds = getIds(getData("ZAWidgetConfig"), widgetIdx);
            fetchData("ZAWidgetProperty", "ID", widgetIds);
            fetchData("ZAWidgetLayout", "VIEWID", analysisIds);
            fetchData("ZAWidgetKeyValue", "VIEWID", analysisIds);
            fetchData("ZACustomFormat", "VIEWID", analysisIds);
            int zacfIdIdx = getTableStartIndex("ZACustomFormat") + 1;
            String zacfIds = getIds(getData("ZACustomFormat"), zacfIdIdx);
            fetchData("ZAVCToCFMapper", "FORMAT_ID", zacfIds);
            fetchData("ZAWCToCFMapper", "FORMAT_ID", zacfIds);
            fetchData("ZAVCMAToCFMapper", "FORMAT_ID", zacfIds);
            if (!copyTableOnly) {
                // Filters are fetched for the request user's views only, as fetchZDBFilterData
                // passes the user's ZUID.
                fetchZDBFilterData(viewIds);
            }
            // The relation ids returned here limit paths and formulas below; an empty string skips
            // path fetching entirely.
            String relIds = fetchZDBRelInfo(tableIds);
            if (dbId != null) {
                // Database-level paths are fetched only when a database id was found; object paths
                // follow. Both append to ZDBPath.
                fetchValidPaths("DBID", dbId.toString(), tableIds, relIds);
            }
            fetchValidPaths("OBJID", analysisIds, tableIds, relIds);
            List<Object[]> pathDataList = this.getData("ZDBPath");
            int pathIdx = this.getTableStartIndex("ZDBPath");
            // Path ids come from the first column of the ZDBPath rows and select each path's
            // relations and date operations.
            String pathIds = getIds(pathDataList, pathIdx + 1);
            fetchData("ZDBRelationsInPath", "PATHID", pathIds);
            fetchData("ZDBPathRelDateOperation", "PATHID", pathIds);
            int filterIdx = getTableStartIndex("ZDBFilter") + 1;
            if (!copyTableOnly) {
                String filterIds = getIds(getData("ZDBFilter"), filterIdx);
                fetchData("ZDBCriteria", "FILTERID", filterIds);
            }
            // ZDBColumn is a column-query table, so its rows come from colInfo, and the id is the
            // first column of its block there.
            String zdcColIds = getIds(getData("ZDBColumn"), getTableStartIndex("ZDBColumn") + 1);
            fetchData("ZDBDervRefColumns", "COLUMN_ID", zdcColIds);
            fetchData("ZDBDashboardConfig", "DASHBOARDID", objIds);
            // Each dashboard update runs right after its fetch, so the cleared values are null
            // before update() remaps keys.
            updateDashboardConfig();
            fetchData("ZRDashboardLayout", "DASHBOARDID", objIds);
            updateDashboardLayoutConfig();
            int dashViewsIdx = getTableStartIndex("ZRDashboardLayout") + 1;
            String dashViewsId = getIds(getData("ZRDashboardLayout"), dashViewsIdx);
            fetchData("ZRDViewProp", "ID", dashViewsId);
            fetchData("ZRDHTMLContent", "ID", dashViewsId);
            fetchData("ZRDIDMAP", "ID", dashViewsId);
            fetchData("ZRMobileBIDashboardLayout", "DASHLAYOUTID", dashViewsId);
            // Unlike the other lists, dashboard ids come from the second column of the dashboard
            // config rows.
            dashboardIds = getIds(getData("ZDBDashboardConfig"),
                    getTableStartIndex("ZDBDashboardConfig") + 2);
            fetchData("ZDBDashboardCSS", "DASHBOARDID", objIds);
            // Uses the two-list fetch, which needs both view ids and column ids and replaces any
            // stored ZDBFormat list.
            fetchData("ZDBFormat", "VIEWID", viewIds, "COLUMNID", zdcColIds);
            int vmfIdx = getTableStartIndex("ZAVMFilters") + 1;
            String vmfIds = getIds(getData("ZAVMFilters"), vmfIdx);
            // Mappings are kept only when both the mapped column and its parent object have STATUS
            // 1; the enabled user filters of new and old dashboards follow, each replacing its
            // stored list.
            fetchDataWithJoinAndCriteria("ZAVMFiltersMapping", "ZAVMFILTERS_ID", vmfIds,"join ZDBColumn on ZDBColumn.ID = ZAVMFiltersMapping.COLUMN_ID join ZDBDBObject on ZDBDBObject.ID = ZDBColumn.PARENTVIEWID","ZDBColumn.STATUS=1 AND ZDBDBObject.STATUS = 1");
            fetchDataForVMFEnabledUserFilterNewDash(vmfIds);
            fetchDataForVMFEnabledUserFilterOldDash(vmfIds);
            int vmfENIdx = getTableStartIndex("ZAVMFiltersEnabledUserFilters_new") + 1;
            String vmfENIds = getIds(getData("ZAVMFiltersEnabledUserFilters_new"), vmfENIdx);
            fetchDataWithJoinAndCriteria("ZAVMFiltersReportLevelMapping_new", "ZAVMFILTERSENABLED_ID",vmfENIds,"join ZDBColumn on ZDBColumn.ID = ZAVMFiltersReportLevelMapping_new.MAPPEDCOLUMN_ID join ZDBDBObject on ZDBDBObject.ID = ZDBColumn.PARENTVIEWID","ZDBDBObject.STATUS=1 AND ZDBColumn.STATUS = 1");
            int vmfEOIdx = getTableStartIndex("ZAVMFiltersEnabledUserFilters_old") + 1;
            String vmfEOIds = getIds(getData("ZAVMFiltersEnabledUserFilters_old"), vmfEOIdx);
            fetchDataWithJoinAndCriteria("ZAVMFiltersReportLevelMapping_old", "ZAVMFILTERSENABLED_ID",vmfEOIds,"join ZDBColumn on ZDBColumn.ID = ZAVMFiltersReportLevelMapping_old.MAPPEDCOLUMN_ID join ZDBDBObject on ZDBDBObject.ID = ZDBColumn.PARENTVIEWID","ZDBDBObject.STATUS=1 AND ZDBColumn.STATUS = 1");
            // Formula rows are fetched here unless the options ask for formulas to be copied
            // separately.
            if (cpDBOpts == null
                    || (cpDBOpts != null && !cpDBOpts.copyFormulaSep)) {
                fetchAggFormulaIds("ZDBFCRef", objIds);
                List<Object[]> fcrDataList = getData("ZDBFCRef");
                // Invalid formulas are removed from the FCR list before formulaIds is built, so
                // none of their dependent rows are fetched.
                removeInvalidFormulas(fcrDataList);
                int fcrTblIdx = getTableStartIndex("ZDBFCRef");
                String formulaIds = getIds(fcrDataList, fcrTblIdx + 1);
                fetchData("ZDBFormulaColumn", "ID", formulaIds);
                fetchData("ZDBFormatColumn", "FORMULA_ID", formulaIds);
                fetchData("ZDBInvFormulaCols", "FORMULA_ID", formulaIds);
                fetchData("ZDBInvAggFormulaCols", "FORMULA_ID", formulaIds);
                fetchData("ZDBSysFormulaColumn", "FORMULA_ID", formulaIds);
                fetchData("ZDBFormulaFrmtDepCol", "FORMULA_ID", formulaIds);
                fetchData("ZDBInvFormulaRels", "FORMULA_ID", formulaIds);
                fetchData("ZDBFormulaType", "FORMULA_ID", formulaIds);
                fetchData("ZRNLPSynonyms", "FORMULAID", formulaIds);
                fetchData("ZAZIAFormulaProperties", "FORMULAID", formulaIds);
            }
            // Permission rows skip entries whose SHAREDBY is -1; shared columns are joined to
            // their view permission.
            if (cpDBOpts != null) {
                // Fetching permission entries only if copy perms is set
                if (cpDBOpts.copyPermEntries) {
                    fetchData("ZDBViewPermission", "OBJID", objIds,
                            "SHAREDBY != -1");
                    fetchDataWithJoin(
                            "ZRSharedColumns",
                            "OBJID",
                            objIds,
                            "inner join ZDBViewPermission on ZDBViewPermission.ID=ZRSharedColumns.PERMISSIONID");
                }
                // Takeover or connector copies fetch all object properties, import audits and
                // connector module rows; the module ids select the per-module tables.
                if (cpDBOpts.isAdminTakeOver || cpDBOpts.copyConnectors) {
                    fetchData("ZDBDBObjectProps", "OBJID", objIds);
                    fetchData("ZDBImportAudit", "OBJID", objIds);
                    fetchData("ConnectorModuleInfo", "OBJID", objIds);
                    String connModInfoIds = getIds(getData("ConnectorModuleInfo"),
                            getTableStartIndex("ConnectorModuleInfo") + 1);
                    fetchData("RecruitModDetails", "CONNMODINFOID", connModInfoIds);
                    fetchData("CRMConnModInfo", "CONNMODINFOID", connModInfoIds);
                    fetchData("ZRZDeskConnModInfo", "CONNMODINFOID", connModInfoIds);
                    fetchData("ZCampaignsModDetails", "CONNMODINFOID",connModInfoIds);
                }
            }
            fetchData("ConnColDetails", "COLUMNID", zdcColIds);
            fetchData("ZRTableResource", "TABLEID", tableIds);
            // Drill-downs are fetched only when both linked columns have STATUS 1, then trimmed by
            // removeInvalidDrill.
            if (!copyTableOnly) {
                fetchDataWithJoin("ZDBDrillDown", "VIEWID", objIds,
                        "inner join ZDBColumn zdcc on zdcc.ID=ZDBDrillDown.COLUMN_ID and zdcc.STATUS=1\n" +
                        "inner join ZDBColumn zdcp on zdcp.ID=ZDBDrillDown.DRILL_COLID and zdcp.STATUS=1");
                removeInvalidDrill();
                fetchDataWithJoin("ZDBDrillDownProp", "VIEWID", objIds,
                                        "inner join ZDBColumn zdcc on zdcc.ID=ZDBDrillDownProp.COLUMN_ID and zdcc.STATUS=1");
                fetchZAVMFiltersRelCriteria();
            }
            
            // These fetches need only the object, analysis, table and column id lists, so their
            // position after the earlier blocks does not matter.
            fetchData("ZAViewRelJoinTypeInfo", "VIEWID", analysisIds);

            fetchData("ZDBStringCriteria", "VIEWID", objIds);
            fetchData("ZDBCopyTemplateIDMap", "VIEWID", objIds);
            String strCritIds = getIds(getData("ZDBStringCriteria"),
                    getTableStartIndex("ZDBStringCriteria") + 1);
            // String-criteria ids come from the first column of the rows fetched just above.
            fetchData("ZDBStringCriteriaInvCols", "STRINGCRITERIAID", strCritIds);

            fetchData("ZRNLPDefaultColumns", "TABLEID", tableIds);
            // Appends synonyms by column id to any rows already fetched by formula id.
            fetchData("ZRNLPSynonyms", "COLUMNID", zdcColIds);

            fetchData("ZAPivotViewProps", "ID", analysisIds);

           // Alerts whose STATUS is 0 are left out. Each later id list comes from the rows fetched
           // just before, so this block's order must be kept. Criteria-mapping ids come from the
           // second column, feed DFS ids from the fourth, and snapshot DFS ids from the third.
           if (cpDBOpts != null && cpDBOpts.isAdminTakeOver) {
                fetchData("ZRAlert", "VIEWID", analysisIds,"ZRAlert.STATUS != 0");
                String alertIds = getIds(getData("ZRAlert"),
                        getTableStartIndex("ZRAlert") + 1);
                fetchData("ZRAlertCriteriaMapping", "ALERTID", alertIds);
                String alertCriteriaIds = getIds(getData("ZRAlertCriteriaMapping"),
                        getTableStartIndex("ZRAlertCriteriaMapping") + 2);
                // Appends the alert criteria that the earlier ZACriteria fetch excluded.
                fetchData("ZACriteria", "ID", alertCriteriaIds);
                fetchData("ZRAlertChannelSettings", "ALERTID", alertIds);
                String alertChannelIds = getIds(getData("ZRAlertChannelSettings"),
                        getTableStartIndex("ZRAlertChannelSettings") + 1);
                fetchData("ZRAlertEmailChannel", "CHANNELID", alertChannelIds);
                fetchData("ZRAlertNotificationChannel", "CHANNELID", alertChannelIds);
                String alertEmailChannelIds = getIds(getData("ZRAlertEmailChannel"),
                        getTableStartIndex("ZRAlertEmailChannel") + 1);
                fetchData("ZRAlertEmailList","EMAILCHANNELID",alertEmailChannelIds);
                fetchData("ZRAlertFeeds", "ALERTID", alertIds);
                String alertDfsIds = getIds(getData("ZRAlertFeeds"),
                        getTableStartIndex("ZRAlertFeeds") + 4);
                fetchData("ZDBDFSFileConfig", "ID", alertDfsIds);
                fetchData("ZDBDFSToDBObject", "DFSID", alertDfsIds);

                fetchData("ZRSnapshot", "SOURCEOBJID", analysisIds);
                String snapshotIds = getIds(getData("ZRSnapshot"),
                        getTableStartIndex("ZRSnapshot") + 1);
                fetchData("ZRSnapshotColumnMapping", "SNAPSHOTID", snapshotIds);
                fetchData("ZRSnapshotAudit", "SNAPSHOTID", snapshotIds);
                fetchData("ZRSnapshotDFSConfig", "SNAPSHOTID", snapshotIds);
                String snapshotDfsIds = getIds(getData("ZRSnapshotDFSConfig"),
                                               getTableStartIndex("ZRSnapshotDFSConfig") + 3);
                fetchData("ZDBDFSFileConfig", "ID", snapshotDfsIds);
                fetchData("ZDBDFSToDBObject", "DFSID", snapshotDfsIds);
            }
           // Import-source rows are fetched only when the options ask for them. The ids for
           // ZDBAccessDBInfo and ZDBWorkBookInfo come from columns 37 and 30 of the ZDBImportProps
           // rows.
           if (cpDBOpts != null && cpDBOpts.copyWithImportSource) {
               fetchData("ZDBImportProps",
                       "OBJID",
                       objIds);
               fetchData("ZRCloudDBDataSource","DBID",(dbId+""));
               fetchData("ZDBODataImportProps","OBJID",objIds);
               fetchData("ZRODataDataSource","DBID",(dbId+""));
               fetchData("ZDBFTPImportProps","OBJID",objIds);
               String msAccessDbIds = getIds(getData("ZDBImportProps"),
                                          getTableStartIndex("ZDBImportProps") + 37);
               fetchData("ZDBAccessDBInfo", "MSACCESSDBID", msAccessDbIds);
               String workbookIds = getIds(getData("ZDBImportProps"),
                                             getTableStartIndex("ZDBImportProps") + 30);
               fetchData("ZDBWorkBookInfo", "WORKBOOKID", workbookIds);
               fetchData("ZRWebOAuthDetails","OBJID",objIds);
               fetchData("ZDBURLParamInfo","OBJID",objIds);
               fetchData("JSONNodeColumnMap","COLUMNID",zdcColIds);
               // Extension rows for cloud sources are fetched only when the copy stays in the same
               // account.
               if(cpDBOpts.isSameAccount){
                   String connIds = getIds(getData("ZRCloudDBDataSource"),
                                             getTableStartIndex("ZRCloudDBDataSource") + 1);
                   fetchData("ZRCloudDBDataSource_ext","CONNECTIONID",connIds);
               }
          
           }
        }

        /*
         * Fetches conditional formatting details(From all 3 tables) related to a particular view
         */
        public void fetchCondFormDetails() throws Exception{
            //For Cond Format, we need to maintain two mappings. 1) CF -> Conditional Format Table
            //                                                   2) CF -> Conditional Format List
            Long dbId = (Long) config.get(0)[(dbTblIdxMap.get("ZDBDBObject")) + 7 - 1];
            // The source database id comes from config row 0. The destination id must already be
            // in idMap under ZDBDatabase_<source>, because this runs during the fetch, before
            // update() adds its own mapping.
            Long destDBId = (Long) idMap.get("ZDBDatabase_" + dbId);
            Persistence p = ZDBPersistenceUtil.getPurePersistence(destDBId);
            // conditionLists is the live list held in data, so the id replacements below change
            // the rows that will be copied.
            List<Object[]> conditionLists = data.get("ZAConditionList");
            boolean isFormatRowAdded = fetchFormatTableDetails(destDBId,p,conditionLists,dbId);
            boolean isKpiRowAdded = fetchKPIFormatTableDetails(destDBId,p,conditionLists,dbId);
            boolean isTxtFormatRowAdded = fetchTextCondFormTableDetails(destDBId,p,conditionLists,dbId);
            // When any format still has to be copied, the destination's modified time is refreshed
            // if it exists; getModifiedTime returning -1 means it does not exist.
            if(isFormatRowAdded || isKpiRowAdded || isTxtFormatRowAdded){
                if(ZACondFormUtil.getModifiedTime(destDBId) != -1){
                    ZACondFormUtil.updateModifiedTime(destDBId,System.currentTimeMillis(),null);
                }
                else{//Entry doesn't exist in destination DB but formats have been added, so add the modified time row to the fetched data.
                    // A row with the source database id and the current time is stored as
                    // ZAPivotFormatCriteria, so update() and addToDataObject() carry it like any
                    // fetched table.
                    List<Object[]> modifiedTimeTbl = new ArrayList<Object[]>();
                    Object[] row = {dbId,System.currentTimeMillis()};
                    modifiedTimeTbl.add(row);
                    data.put("ZAPivotFormatCriteria",modifiedTimeTbl);
                }
            }
            
        }
        
        /*
         * Fetches ZAFormatTable related to a particular DB. Formats already present in the destination DB are re-used.
         */
        public boolean fetchFormatTableDetails(Long destDBId,Persistence p, List<Object[]> conditionLists,Long srcDBId) throws Exception{
            //Handling ZAFormatTable
            List<Object[]> sourceTableRows = getSourceDBCondFormDetails("ZAFormatTable",7,"FORMATID",srcDBId);
            // Returns true when at least one source format has no equal destination row and so
            // stays in the list to be copied. A null list means nothing was fetched, and false is
            // returned.
            boolean isRecordAdded = false;
            if(sourceTableRows == null){
                return isRecordAdded;
            }
            DataObject destDbFormats = getDestDBCondFormDetailsAsDataObj("ZAFormatTable",destDBId,p);
            Iterator<Object[]> sourceItr = sourceTableRows.iterator();
            while(sourceItr.hasNext()){
                Object[] row = sourceItr.next();
                Object formatId =  row[0];
                Object bgClr = row[1];
                Object fontClr = row[2];
                Object textAlign = row[4];
                
                
                Object newFormatID = null;
                // When the destination already has a format with the same colours and alignment,
                // its id (first column) replaces the source id in slot 6 of every condition row,
                // and the source row is removed so it is not copied. For example, source 40
                // matched by destination 90 turns every 40 in slot 6 into 90.
                Row formatRow = ZACondFormUtil.reuseFormatRow(destDbFormats,fontClr,bgClr,textAlign,destDBId);
                if(formatRow != null){
                    newFormatID = formatRow.get(1);
                    int fomatIDx = 6;
                    changeIdInCondList(fomatIDx,formatId,newFormatID,conditionLists);
                    sourceItr.remove();
                }
                else{
                    isRecordAdded = true;
                }
            }
            return isRecordAdded;
        }
        
        /*
         * Fetch all KPI related format table details
         */
        public boolean fetchKPIFormatTableDetails(Long destDBId,Persistence p, List<Object[]> conditionLists,Long srcDBId) throws Exception{
            // Same reuse scheme as fetchFormatTableDetails for KPI formats. The source ids are
            // read from the eighth condition-list column, matching uses the values in slots 1 to
            // 5, and reuse rewrites slot 7 of the condition rows.
            List<Object[]> sourceTableRows = getSourceDBCondFormDetails("ZAKPICondFormat",8,"KPIID",srcDBId);
            boolean isRecordAdded = false;
            if(sourceTableRows == null){
                return isRecordAdded;
            }

            DataObject destDbFormats = getDestDBCondFormDetailsAsDataObj("ZAKPICondFormat",destDBId,p);
            Iterator<Object[]> sourceItr = sourceTableRows.iterator();
            while(sourceItr.hasNext()){
                Object[] row = sourceItr.next();
                Object formatId =  row[0];
                Object kpiIcon = row[1];
                Object iconColor = row[2];
                Object kpiOption = row[3];
                Object kpiPlacement = row[4];
                Object kpiAlign = row[5];
                Row formatRow = ZACondFormUtil.reuseKpiRow(destDbFormats,kpiIcon,iconColor,kpiOption,kpiPlacement,kpiAlign);
                
                
                Object newKPIID = null;
                if(formatRow != null){
                    newKPIID = formatRow.get(1);
                    int fomatIDx = 7;
                    changeIdInCondList(fomatIDx,formatId,newKPIID,conditionLists);
                    sourceItr.remove();
                }
                else{
                    isRecordAdded = true;
                }
            }
            return isRecordAdded;
        }
        
        /*
         * Fetches all TextFunc related formatting details
         */
        public boolean fetchTextCondFormTableDetails(Long destDBId, Persistence p, List<Object[]> conditionLists, Long srcDBId) throws Exception{
            // Same reuse scheme for text-function formats. The source ids come from the ninth
            // condition-list column, matching uses slots 1 to 5, and reuse rewrites slot 8.
            List<Object[]> sourceTableRows = getSourceDBCondFormDetails("ZATextFuncCondFormat",9,"TEXTFUNCID",srcDBId);
            boolean isRecordAdded = false;
            if(sourceTableRows == null){
                return isRecordAdded;
            }

            DataObject destDbFormats = getDestDBCondFormDetailsAsDataObj("ZATextFuncCondFormat",destDBId,p);
            Iterator<Object[]> sourceItr = sourceTableRows.iterator();
            while(sourceItr.hasNext()){
                Object[] row = sourceItr.next();
                Object formatId =  row[0];
                Object textPrefix = row[1];
                Object textReplace = row[2];
                Object textSuffix = row[3];
                Object textBold = row[4];
                Object textItalic = row[5];
                Row formatRow = ZACondFormUtil.reuseTextFuncRow(destDbFormats,textPrefix,textReplace,textSuffix,textBold,textItalic);
                
                
                Object newTextFuncID = null;
                if(formatRow != null){
                    newTextFuncID = formatRow.get(1);
                    int fomatIDx = 8;
                    changeIdInCondList(fomatIDx,formatId,newTextFuncID,conditionLists);
                    sourceItr.remove();
                }
                else{
                    isRecordAdded = true;
                }
            }
            return isRecordAdded;
            
        }
        
        /**
         * Get all source DB related rows whose corresponding column in ZAConditionList holds the source format ids.
         * @param tableName - Source table to query
         * @param columnRefIdx- index to pick data from a particular column in ZAConditionLIst
         * @param columnName - Name of collumn of the matching formatids to get the data
         * @param dbId - database Id of source which data has to be found
         * @throws Exception
         */
        public List<Object[]> getSourceDBCondFormDetails(String tableName,int columnRefIdx,String columnName,Long dbId) throws Exception{
            //Extract out data from conditionLists
            int formatIdx = getTableStartIndex("ZAConditionList")+ columnRefIdx;
            // columnRefIdx is 1-based on a table stored at start 0, so 7 reads slot 6, the same
            // slot fetchFormatTableDetails later rewrites. The DBID criterion keeps only rows of
            // the source database. Returns the whole stored list for the table, including rows
            // from earlier fetches, or null when none were ever fetched.
            String formatIds = getIds(getData("ZAConditionList"),formatIdx);
            String crStr="DBID = "+dbId;
            fetchData(tableName, columnName, formatIds,crStr);
            return data.get(tableName);
            
        }
        /**
         * Get all rows of the particular table from the destination DB. They are used to validate rows in source table with rows in destination
         * @param tableName
         * @param destDBId
         * @param p
         * @throws Exception
         */
        public DataObject getDestDBCondFormDetailsAsDataObj (String tableName,Long destDBId,Persistence p) throws Exception{
            // Reads the table's rows for DBID destDBId through the given Persistence, so matching
            // is against what the destination database already holds.
            Criteria colCr = new Criteria(new Column(tableName,"DBID"), destDBId, 0);
            SelectQuery q = QueryConstructor.get(tableName, colCr);
            return p.get(q);
            
        }
     
        /**
         * Replace old formatId with the new one in conditionLists
         */
        public void changeIdInCondList(int idx, Object oldFormatId,Object newFormatId, List<Object[]> conditionLists){
            // Calls equals on oldFormatId, so condition rows with null or other values in slot idx
            // are left untouched.
            for(int j =0;j<conditionLists.size();j++){  //No I18N
                if(oldFormatId.equals(conditionLists.get(j)[idx])){
                    conditionLists.get(j)[idx] = newFormatId;
                }
            }         
        }
        /**
         * Runs on dao after addToDataObject and does nothing when copyTableOnly is set. It first
         * drops relations whose ZDBRelColInfo column has an idMap entry under ZDBColumn. Then, for
         * each RELCOL lookup column that is not the child in any relation, it finds the referred
         * column through ZRGetRefColfromRelInfo and copies that column's type into the column row.
         */
        public void changeLookupIfParentNotAvailable() throws Exception{
			//Handling RELCOL
			HashMap<Long,Boolean> lookupInfo = new HashMap<Long,Boolean>();
		if(!copyTableOnly){
			Iterator ite = dao.getRows("ZDBRelColInfo");
			while(ite.hasNext()){
				Row zdbRelColRow = (Row)ite.next();
				// Each delete is followed by a fresh iterator over ZDBRelColInfo, so the loop ends
				// only when a full pass finds no row whose column has a ZDBColumn mapping.
				if(idMap.containsKey("ZDBColumn" + "_" + (zdbRelColRow.get("ColumnID")))){
					Long relId = (Long) zdbRelColRow.get("RelationID");
					Criteria cr = new Criteria(new Column("ZDBTableRelInfo",1),relId,0);
					dao.deleteRows("ZDBTableRelInfo",cr);
					ite = dao.getRows("ZDBRelColInfo");
				}
			}
			Iterator ite1 = dao.getRows("ZDBColumn");
			while(ite1.hasNext()){
			    Row zdbColRow = (Row)ite1.next();
				getLookupInfo(lookupInfo, zdbColRow);
			}
			// Only columns marked non-child are changed; child-side lookups keep their rows.
			Iterator columns = lookupInfo.keySet().iterator();
			while(columns.hasNext()){
				Long colIdNew = (Long)columns.next();
				boolean isChild = lookupInfo.get(colIdNew);
				Criteria cr = new Criteria(new Column("ZDBColumn",1),colIdNew,0);
				Iterator zdbColRowsNew = dao.getRows("ZDBColumn",cr);
				// next() is called without hasNext(), so the column row must be in dao; the keys
				// came from dao's own ZDBColumn rows.
				Row zdbColRow = (Row)zdbColRowsNew.next();
				if(!isChild){
					String oldColInfo = getOldIdFromNewId(colIdNew);
					// The old id is the text after the underscore of the idMap key; for example
					// ZDBColumn_123 gives 123. The query then runs in nameSpace.
					long oldColId = Long.parseLong(oldColInfo.split("_")[1]);
					String sql = SQLQueryAPI.getSQLString("ZRGetRefColfromRelInfo", 
							new Object[][]{			    			
				    		{"COLID",oldColId},
				    });
					Long refCol = (Long)SQLQueryAPI.getFirstValue(sql, new RptSQLAdapter(nameSpace));
					// When the query finds no referred column, the row is left unchanged.
					if(refCol != null){
					Object[] colDetails = ZDBMetaDataUtil.getColDetails(refCol);
					// For a RELCOL subtype, column 4 takes detail 2 of the referred column, and
					// column 15 takes detail 8 only when detail 2 is GEO. Column 16 is cleared for
					// every column that reaches here.
					if((zdbColRow.get("SUBTYPE")) == ZDBUserDefinedTypeAPI.RELCOL){
			        	zdbColRow.set(4,colDetails[2]);
						zdbColRow.set(15, (colDetails[2] !=  ZDBUserDefinedTypeAPI.GEO) ? null : colDetails[8]);
			        }
					zdbColRow.set(16,null);
					dao.updateRow(zdbColRow);					
			        }
			     }
			}
		}
        }
		/**
		 * Adds an entry only for RELCOL lookups, identified by LOOKUPINFO parsing to RELCOL or by
		 * SUBTYPE being RELCOL. The value is true when the column's table is the child table of at
		 * least one of its relations.
		 */
		public void getLookupInfo(HashMap<Long, Boolean> lookupInfo, Row zdbColRow)
		throws Exception {
			if((zdbColRow.get("LOOKUPINFO") != null && Long.parseLong(zdbColRow.get("LOOKUPINFO").toString()) == ZDBUserDefinedTypeAPI.RELCOL) || (zdbColRow.get("SUBTYPE") == ZDBUserDefinedTypeAPI.RELCOL)){
				boolean isChild =  false;
				Long colIdNew = (Long) zdbColRow.get("ID");
				Criteria crt = new Criteria(new Column("ColumnDetails",1),colIdNew,0);
				Iterator relTableIds = dao.getRows("ColumnDetails", crt);
				// The ColumnDetails row found by the column id supplies the column's table. next()
				// is called without hasNext(), so that row, and a ZDBTableRelInfo row for each
				// relation, must be in dao.
				Row relColTableRow = (Row) relTableIds.next();
				Long tableId = (Long) relColTableRow.get("TABLE_ID");
				Criteria cr = new Criteria(new Column("ZDBRelColInfo",2),colIdNew,0);
				Iterator relCols = dao.getRows("ZDBRelColInfo", cr);
				Long relId = null;
				while(relCols.hasNext()){
					Row relcolInfo = (Row)relCols.next();
					relId = (Long)relcolInfo.get("RelationID");
					Criteria relTableInfo = new Criteria(new Column("ZDBTableRelInfo",1),relId,0);
					Iterator rel = dao.getRows("ZDBTableRelInfo", relTableInfo);
					Row tableRelInfoRow = (Row)rel.next();
					// Column 2 of the relation row is read as the parent table and column 3 as the
					// child table; a single child match sets isChild for good.
					Long parentTableid = (Long) tableRelInfoRow.get(2);
					Long childTableId = (Long)tableRelInfoRow.get(3);
					boolean isParentLookUp = parentTableid.equals(tableId);
					boolean isChildLookUp = childTableId.equals(tableId);
					if(isChildLookUp)
						isChild = true;
				}
				lookupInfo.put(colIdNew, isChild);
			}
		}
        /**
         * Clears slot 2 of every ZDBDashboardConfig row whose slot 13 holds DELETED. updateFKCol
         * skips null values, so those rows keep a null there after the remap.
         */
        private void updateDashboardConfig() {
            List<Object[]> config = getData("ZDBDashboardConfig");
            if (config == null) {
                return;
            }
            for (Object[] row : config) {
                if (row[13].equals("DELETED")) {
                    row[2] = null;
                }
            }
        }
        /**
         * Same as updateDashboardConfig for layout rows: slot 2 is cleared when slot 3 holds
         * DELETED.
         */
        private void updateDashboardLayoutConfig() {
            List<Object[]> config = getData("ZRDashboardLayout");
            if (config == null) {
                return;
            }
            for (Object[] row : config) {
                if (row[3].equals("DELETED")) {
                    row[2] = null;
                }
            }
        }
        
        /**
         * Returns the first key, in HashMap iteration order, whose value is newId, or null if
         * there is none; keys have the form <table>_<oldId>.
         */
        public String getOldIdFromNewId(Object newId)
        {
    		for (Map.Entry<String, Object> entry : idMap.entrySet()) {
    		    String key = entry.getKey();
    		    Long newColId = (Long) entry.getValue();
    		    if(newColId == newId)
    		    	return key;
    		}
			return null;
        }
        
	    private void removeInvalidDrill() {
	    	// Acts only for copy-reports runs with a non-empty idMap. Since this runs during the
	    	// fetch, that mapping must have been placed in idMap by the caller beforehand.
	    	if(idMap.isEmpty() || cpDBOpts == null || !cpDBOpts.isCopyReports){
	    		return;
	    	}
	    	List<Object[]> drillDataList = this.getData("ZDBDrillDown");
	        if (drillDataList == null)
	        {
	            return;
	        }
        	
        	List<Object[]> remObjs = new ArrayList<Object[]>();
	        Iterator<Object[]> itr = drillDataList.iterator();
	        while(itr.hasNext())
	        {
		        Object drillArr[] = itr.next();
		        Long colId = (Long) drillArr[1];
	            Long drillColId = (Long) drillArr[2];
	            // A drill row stays only when both its column (slot 1) and drill column (slot 2)
	            // have a ColumnDetails mapping. For example, column 5 mapped but drill column 6
	            // unmapped removes the row.
	            Long newColId = (Long) idMap.get("ColumnDetails_"+colId);
	            Long newDrillColId = (Long) idMap.get("ColumnDetails_"+drillColId);
	            if(newColId != null && newDrillColId != null)
	            	continue;
	            remObjs.add(drillArr);
	        }
        	
        	drillDataList.removeAll(remObjs);
        }
	    
	    /**
	     * Reads relation criteria for the VM filters fetched earlier in fetchData(String); returns
	     * when none were fetched.
	     */
	    private void fetchZAVMFiltersRelCriteria() throws Exception {
	    	 List<Object[]> config = this.getData("ZAVMFilters");
             if (config == null || config.isEmpty())
             {
                 return;
             }
             String vmFilterIds =  getIds(config,getTableStartIndex("ZAVMFilters") + 1);
	    	 this.fetchDataforvmf("ZAVMFiltersRelCriteria", "VMFILTERS_ID", vmFilterIds,true);
	    }
	    
        /**
         * Skips the query when there are no views. The request user's ZUID is passed as OWNER, and
         * the result replaces any stored ZDBFilter list.
         */
        private void fetchZDBFilterData(String viewIds) throws Exception {
            if (viewIds == null || viewIds.length() == 0)
            {
                return;
            }
            String sql = getZDBFilterFetchSQL(req.getZUID(),viewIds);
            List<Object[]> config = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
            data.put("ZDBFilter", config);
        }

        /**
         * The ZDBAggFormCDB query supplies the FCR rows for the objects and replaces any stored
         * list; slot 0 of each row is later read as the formula id.
         */
        private void fetchAggFormulaIds(String tableName, String ids) throws Exception {
            if (ids.length() == 0)
            {
                return;
            }
            String sql = SQLQueryAPI.getSQLString("ZDBAggFormCDB", new Object[][]{
                        {"OBJIDS", ids}
                    });
            List<Object[]> configData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
            data.put(tableName, configData);
        }

        /**
         * Returns the empty string when there are no views or no tables. The criteria come from
         * the options handler when options exist, otherwise from getRelInfoCriteria. The relation
         * ids found also select the ZDBRelColInfo rows.
         */
        private String fetchZDBRelInfo(String tableIds) throws Exception {
            if (viewIds == null || viewIds.length() == 0 || tableIds.length() == 0) 
            {
                return "";
            }
            String criteria = cpDBOpts != null ? (String) cpDBOpts.cpyDBOptsHandler.getRelInfoCriteria(tableIds) : getRelInfoCriteria(tableIds);
            String sql = getZDBRelInfoCDBSQL("ZDBRelInfoCDB", criteria);
            List<Object[]> config = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
            data.put("ZDBTableRelInfo",config);
            String relIds = getIds(getData("ZDBTableRelInfo"), getTableStartIndex("ZDBTableRelInfo") + 1);
            fetchData("ZDBRelColInfo", "RelationID", relIds);
            
            return relIds;
        }
        
        
        
        /**
         * Keeps only paths all of whose relations are in allowedRelIds, then fetches those ZDBPath
         * rows by id. Only DBID and OBJID are accepted as pathType, the latter filtering on
         * VIEWID; any empty list returns early.
         */
        private void fetchValidPaths(String pathType, String idList, String allowedTableIds, String allowedRelIds) throws Exception {
            if(idList.length() == 0 || allowedTableIds.length() == 0 || allowedRelIds.length() == 0){
                    return;
            }
            String colName; 
            switch(pathType){
                    case "DBID":  
                            colName = "DBID";//No I18N
                            break;
                    case "OBJID": 
                            colName = "VIEWID";//No I18N
                            break;
                    default: 
                            return;
            }
            String criteria = "zdbp." + colName + " IN (" + idList + ")"; //No I18N 

            // Split into strings, so relation ids from the query rows are compared as their
            // decimal text.
            Set<String> allowedRelIdSet = new HashSet<String>(Arrays.asList(allowedRelIds.split(",")));

            String sql = SQLQueryAPI.getSQLString("ZAGetPathDataCDB", new Object[][]{
                {"CRITERIA", criteria},
                {"TABLEIDS", allowedTableIds}
            });
            ArrayList<Object[]> dataList = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(nameSpace));
            
            Map<String, List<String>> tablesVsPathMap = new HashMap<String, List<String>>();
            String PrevTableKey = "";  // No I18N
            List<String> rels = new ArrayList<String>();
            Boolean activePath = true;
            // Rows must arrive grouped by their first three values, the key. A key change closes
            // the previous group, which is kept only if none of its rows had 0 in slot 5. For
            // example, rows (1,3,4,r10,_,1), (1,3,4,r11,_,1), (2,3,5,r12,_,0) keep path 1 with
            // [10, 11] and drop path 2.
            for(int i=0; i<dataList.size(); i++){
                Object[] data = dataList.get(i);
                String tableKey = data[0].toString() + "_" + data[1].toString() + "_" + data[2].toString();  // No I18N
                if("".equals(PrevTableKey)){ PrevTableKey = tableKey; } //No I18N
                if(!tableKey.equals(PrevTableKey)){
                    if(activePath){
                        tablesVsPathMap.put(PrevTableKey, rels);
                    }
                    activePath = true;
                    rels = new ArrayList<String>();
                    PrevTableKey = tableKey;
                }
                Long relId = (Long) data[3];
                if((Integer) data[5] == 0){
                    activePath = false;
                }
                rels.add(relId.toString());
            }
            // The last group has no following key change, so it is stored here under the same
            // active rule.
            if(activePath && !PrevTableKey.equals("")){//No I18N
                tablesVsPathMap.put(PrevTableKey, rels);
            }
            
            boolean isFirst = true;
            StringBuilder validPathIds = new StringBuilder();
            // A path survives only if every one of its relations is allowed; its id is the first
            // part of the key. With allowed ids 10 and 11, path 1 from the example above is kept.
            for (Map.Entry<String, List<String>> entry : tablesVsPathMap.entrySet()) {
                String pathInfo [] = entry.getKey().split("_", 3);//No I18N
                if( allowedRelIdSet.containsAll(entry.getValue()) ){
                    if(!isFirst){
                        validPathIds.append(",");//No I18N
                    }
                    validPathIds.append(pathInfo[0]);
                    isFirst=false;
                }
            }
            fetchData("ZDBPath", "ID", validPathIds.toString());
        }  
        //FCR
        private void removeInvalidFormulas(List<Object[]> fcrDataList) throws Exception{
            // Acts only when specific objects were selected and relations were fetched. The
            // database id comes from config row 0, and the named query returns formula ids judged
            // invalid for the fetched relations.
            if(cpDBOpts == null || cpDBOpts.selectedObjIds == null){
                return;
            }
            String relIds = getIds(getData("ZDBTableRelInfo"), getTableStartIndex("ZDBTableRelInfo") + 1);
            if(relIds.equals("")){ return; }
            int dbIdIdx = getTableStartIndex("ZDBDBObject") + 7 - 1;
            Long dbId = (Long) config.get(0)[dbIdIdx];
            String qry = SQLQueryAPI.getSQLString("ZDBGetInvalidMultiTblFormula", new Object[][]{
                    { "DBID", dbId },
                    { "RELIDS", relIds }
            });
            List<Long> invalidFormulaIds = SQLQueryAPI.getAsList(qry, 1, new RptSQLAdapter(nameSpace));
            // Removes at most one FCR row per invalid id: the first whose slot 0 equals it.
            for(int i=0; i < invalidFormulaIds.size(); i++){
                    Iterator<Object[]> ite = fcrDataList.iterator();
                    while(ite.hasNext()){
                            Object [] formulaArr = ite.next();
                            Long formulaId = (Long) formulaArr[0];
                            if(invalidFormulaIds.get(i).equals(formulaId)){
                                    ite.remove();
                                    break;
                            }
                    }
            }

        }

        /**
         * For example, tableIds 3,4 gives zdbrelif.PARENT_TABLE_ID IN (3,4) or
         * zdbrelif.CHILD_TABLE_ID IN (3,4), so a relation is fetched when either end is a fetched
         * table.
         */
        private String getRelInfoCriteria(String tableIds) {
            return "zdbrelif.PARENT_TABLE_ID IN (" + tableIds + ") or  zdbrelif.CHILD_TABLE_ID IN (" + tableIds + ")";
        }


        private void fetchZDBViewColumn(String viewIds) throws Exception {
            if (viewIds == null || viewIds.length() == 0)
            {
                return;
            }
            String sql;
            if (cpDBOpts != null && cpDBOpts.isCopyReports) {
                // For copy-reports runs, each report view id is paired with its parent view, taken
                // from the third column of the ZDBView block of the same config row.
                Map<Long, Long> reportViewParentViewMap = new HashMap<Long, Long>();
                int reportViewIdIdx = dbTblIdxMap.get("ZDBReportView") + 1 - 1;//No I18N
                int parentViewIdIdx = dbTblIdxMap.get("ZDBView") + 3 - 1;//No I18N
                for (int i = 0; i < this.config.size(); i++) {
                    Long reportViewId = (Long) this.config.get(i)[reportViewIdIdx];
                    if (reportViewId == null) {
                        continue;
                    }
                    Long parentViewId = (Long) this.config.get(i)[parentViewIdIdx];
                    reportViewParentViewMap.put(reportViewId, parentViewId);
                }
                // Builds a list in the same order and length as viewIds, with each report view
                // swapped for its parent. For example, 10,11 where 10 has parent 5 gives 5,11.
                StringBuilder parentViewIds = new StringBuilder();//No I18N
                StringTokenizer st = new StringTokenizer(viewIds, ",");//No I18N
                while (st.hasMoreTokens()) {
                    Long viewId = Long.parseLong(st.nextToken());
                     if(reportViewParentViewMap.containsKey(viewId)){
                        parentViewIds.append(reportViewParentViewMap.get(viewId));
                    }else{
                        parentViewIds.append(viewId);
                    }
                    if (st.hasMoreTokens()) {
                        parentViewIds.append(",");//No I18N
                    }
                }
                sql = getZDBFetchViewColumnSQLForCpRpt(viewIds,parentViewIds.toString());
            } else {
            sql = getZDBFetchViewColumnSQL(viewIds);
            }
            List<Object[]> config = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
            data.put("ZDBViewColumn", config);

        }

        // fetches the VM filter data, with or without relation criteria
        public void fetchDataforvmf(String tableName, String columnName, String ids, boolean isRelCriteria) throws Exception {
            // columnName is not used: isRelCriteria picks between the two named queries, both
            // taking ids as IDS. The result replaces any list stored for tableName.
            if (ids == null || ids.length() == 0) {
                return;
            }

            String critColumn = isRelCriteria ? "VMFILTERS_ID" : "ID";
            String queryName = critColumn == "VMFILTERS_ID" ? "ZDBFetchDataQueryWithRelCrit" : "ZDBFetchDataQueryWithoutRelCrit";   //No I18N
            String queryArgs = critColumn == "VMFILTERS_ID" ? "IDS" : "IDS";   //No I18N

            String sql = SQLQueryAPI.getSQLString(queryName, new Object[][] {
                {queryArgs, ids},
            });

            

            List<Object[]> configData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));

            data.put(tableName, configData);

        }
        
        /**
         * Fetches the enabled user filters of new dashboards for the given VM filter ids,
         * replacing any stored list.
         */
        private void fetchDataForVMFEnabledUserFilterNewDash(String ids) throws Exception {
            if (ids == null || ids.length() == 0) {
                return;
            }
            String sql = SQLQueryAPI.getSQLString("ZDBFetchDataQueryVMFitlersEnabledUF_new", new Object[][] {
                {"IDS", ids},
            });
            List<Object[]> configData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
            data.put("ZAVMFiltersEnabledUserFilters_new", configData);

        }
        
        /**
         * Same as the new-dashboard version, using the _old template and table name.
         */
        private void fetchDataForVMFEnabledUserFilterOldDash(String ids) throws Exception {
            if (ids == null || ids.length() == 0) {
                return;
            }
            String sql = SQLQueryAPI.getSQLString("ZDBFetchDataQueryVMFitlersEnabledUF_old", new Object[][] {
                {"IDS", ids},
            });
            List<Object[]> configData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
            data.put("ZAVMFiltersEnabledUserFilters_old", configData);

        }
        
        // generic method to fetch all the config sorted based on column in order
        public void fetchDataWithSortedOrder(String tableName, String columnName, String objIds, String id) throws Exception {
            // The id argument is passed as ORDERBY, so rows come back sorted by that column;
            // results append to any stored list.
            if (objIds == null || objIds.length() == 0) {
                return;
            }

            String sql = SQLQueryAPI.getSQLString("ZDBFetchDataQueryWithSortedOrder", new Object[][] {
                {"TABLENAME", tableName}, 
                {"COLUMNNAME", columnName},
                {"IDS", objIds},
                {"ORDERBY", id},
            });
            List<Object[]> configData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));
            
            if (data.containsKey(tableName)) {
                data.get(tableName).addAll(configData);
            } else {
                data.put(tableName, configData);
            }

        }

        /**
         * Plain fetch without extra criteria.
         */
        public void fetchData(String tableName, String columnName, String ids) throws Exception {
            fetchData(tableName, columnName, ids, null);
        }

        // generic method to fetch all the config
        public void fetchData(String tableName, String columnName, String ids, String criteria) throws Exception {
            // Returns without querying on null or empty ids, so callers can chain fetches on lists
            // that may be empty. With criteria, the WithCrietria template is used. Results append
            // to any stored list, so repeated fetches for one table accumulate; ZDBDFSFileConfig,
            // for example, gathers rows from discussions, alerts and snapshots.
            if (ids == null || ids.length() == 0) {
                return;
            }

            String queryName = criteria == null ? "ZDBFetchDataQuery" : "ZDBFetchDataQueryWithCrietria";
            Object[] infoRow = infoMap.get(tableName);
            String sql = SQLQueryAPI.getSQLString(queryName, new Object[][] {
                {"TABLENAME", tableName},
                {"COLUMNNAME", columnName},
                {"IDS", ids},
                {"CRITERIA", criteria},
            });
            

            List<Object[]> configData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));

            if (data.containsKey(tableName)) {
                data.get(tableName).addAll(configData);
            } else {
                data.put(tableName, configData);
            }

        }

        /**
         * The join text is inserted as given into the ZDBFetchDataQueryWithJoin template; for
         * example, the ZRSharedColumns fetch joins ZDBViewPermission by PERMISSIONID. Results
         * append.
         */
        public void fetchDataWithJoin(String tableName, String columnName, String ids, String join) throws Exception {
            if (ids == null || ids.length() == 0) {
                return;
            }
            Object[] infoRow = infoMap.get(tableName);
            String sql = SQLQueryAPI.getSQLString("ZDBFetchDataQueryWithJoin", new Object[][] {
                {"TABLENAME", tableName},
                {"JOIN", join},
                {"COLUMNNAME", columnName},
                {"IDS", ids},
            });
            List<Object[]> configData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));

            if (data.containsKey(tableName)) {
                data.get(tableName).addAll(configData);
            } else {
                data.put(tableName, configData);
            }

        }

        /**
         * Adds a criteria clause on top of the join; the ZACriteria fetch, for instance, keeps
         * only criteria whose alert mapping is null. Results append.
         */
        public void fetchDataWithJoinAndCriteria(String tableName, String columnName, String ids, String join, String criteria) throws Exception {
            if (ids == null || ids.length() == 0) {
                return;
            }
            Object[] infoRow = infoMap.get(tableName);
            String sql = SQLQueryAPI.getSQLString("ZDBFetchDataQueryWithJoinAndCriteria", new Object[][] {
                {"TABLENAME", tableName},
                {"JOIN", join},
                {"COLUMNNAME", columnName},
                {"IDS", ids},
                {"CRITERIA", criteria},
            });
            List<Object[]> configData = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(nameSpace));

            if (data.containsKey(tableName)) {
                data.get(tableName).addAll(configData);
            } else {
                data.put(tableName, configData);
            }

        }

        /**
         * Both lists must be non-empty, and rows must match both column lists. Unlike the other
         * fetch helpers, the result replaces whatever list is stored for the table.
         */
        public void fetchData(String tableName, String columnName, String ids,
                String columnName1, String ids1) throws Exception {
            if (ids == null || ids.length() == 0 || ids1 == null
                    || ids1.length() == 0) {
                return;
            }

            String queryName = "ZDBFetchDataQueryWithTwoCrit";
            Object[] infoRow = infoMap.get(tableName);

            String sql = SQLQueryAPI.getSQLString(queryName, new Object[][] {
                    { "TABLENAME", tableName }, { "COLUMNNAME", columnName },
                    { "IDS", ids }, { "COLUMNNAME1", columnName1 },
                    { "IDS1", ids1 }, });
            List<Object[]> configData = SQLQueryAPI.getAsListOfArray(sql,
                    new RptSQLAdapter(nameSpace));

            data.put(tableName, configData);
        }

        /**
         * Rewrites the encoded table, formula and column names in join column info through idMap.
         */
        private class ZRRelInfoUpdater implements JoinTabColVisitor {

            /**
             * Takes the text after prefix, parses it as an old id and returns prefix plus the id
             * mapped under tableName. For example, T_100 with TableDetails_100 mapped to 250
             * becomes T_250.
             */
            private String getTC(String name, String tableName, String prefix) {
                int idx = name.indexOf(prefix);
                String tabIdStr = name.substring(idx + prefix.length());
                Long oldId = Long.parseLong(tabIdStr);
                Long newId = (Long) idMap.get(tableName + "_" + oldId);
                return prefix + newId;
            }

            /**
             * Table names are remapped through TableDetails only for non-formula columns that are
             * not alone. Formula names use ZDBFormulaColumn with F_, and other non-ZDBID column
             * names use ColumnDetails with C_.
             */
            @Override
            public void processColInfo(List<JoinTabColInfo> colList) throws Exception {
                for (JoinTabColInfo jct : colList) {
                    if (!jct.isIsColumnAlone()) {
                        if (!jct.isFormulaColumn()) {
                            String mappedTabName = getTC(jct.getTableName(), "TableDetails", "T_");
                            jct.setTableName(mappedTabName);
                        }
                    }
                    if (jct.isFormulaColumn()) {
                        String mappedFormulaColName = getTC(jct.getFormulaColName(), "ZDBFormulaColumn", "F_");
                        jct.setFormulaColName(mappedFormulaColName);
                    } else if (!jct.isZDBIDCol()) {
                        String mappedColName = getTC(jct.getColumnName(), "ColumnDetails", "C_");
                        jct.setColumnName(mappedColName);
                    }
                }
            }
        }

        public void update() throws Exception {
            // For a single-object fetch the source database maps to itself, so foreign keys
            // referencing ZDBDatabase keep the same database id; templCopyReport suppresses this.
            if (!dbFetch && config.size() > 0 && !templCopyReport) {
                int dbIdIdx = getTableStartIndex("ZDBDBObject") + 7 - 1;
                Long dbId = (Long) config.get(0)[dbIdIdx];
                idMap.put("ZDBDatabase" + "_" + dbId, dbId);
            }

            // When copying inside one database, the source database maps to cpDBOpts.dbId instead.
            // This runs second, so it overrides the self-mapping.
            if (cpDBOpts != null && cpDBOpts.copyInSameDB) {
                int dbIdIdx = getTableStartIndex("ZDBDBObject") + 7 - 1;
                Long dbId = (Long) config.get(0)[dbIdIdx];
                idMap.put("ZDBDatabase" + "_" + dbId, cpDBOpts.dbId);
            }

            // Tables are processed in info order, so a parent's old-to-new ids are in idMap before
            // a child's foreign keys are rewritten.
            for (int i = 0; i < (info.length); i++) {
                updateTable((String) info[i][I_TABLENAME]);
            }
            if (updateType == UPDATE_WITH_NEWSURROGATE) {
                // Only the new-surrogate mode rewrites text fields, through a TextValueUpdater
                // that reads this fetcher's rows with the finished idMap.
                TableDataFetcher tdf = new CopyDBTblDataFetcher(this);
                TextValueUpdater tv = new TextValueUpdater(tdf, idMap, cpDBOpts, req);
                tv.updateTextFields();
            }
            if (copier != null) {
                copier.updateFileMapping(idMap);
            }
            // The reverse lookup maps are built last, from the completed idMap.
            constructOldObjIdVsNewObjIdMap();
            constructOldColIdVsNewColIdMap();
        }

        /**
         * Works on dao after addToDataObject. The branch depends on copyLookupInfo; when it is
         * false, every lookup link of the copied columns is turned into plain column data.
         */
        public void updateLookupInfo() throws DataAccessException, Exception {
				if(!copyLookupInfo){
					Iterator tableRelInfo =  dao.getRows("ZDBTableRelInfo");
					while(tableRelInfo.hasNext()){
						Row relInfo = (Row)tableRelInfo.next();
						// Any formula column that uses a relation is deleted, and errormsg records
						// MTAGG.
						Criteria cr1 = new Criteria(new Column("ZDBInvFormulaRels","RELATIONID"),(Long)relInfo.get("ID"),0);
						Iterator invFormula = dao.getRows("ZDBInvFormulaRels",cr1);
						while(invFormula.hasNext()){
							errormsg = "MTAGG";
							Row row = (Row)invFormula.next();
							Criteria cr2 = new Criteria(new Column("ZDBFormulaColumn","ID"),(Long)row.get("FORMULA_ID"),0);
							dao.deleteRows("ZDBFormulaColumn", cr2);
						}
					}

					// ColumnDetails and ZDBColumn rows are walked in step, so the n-th
					// ColumnDetails row is taken as the details of the n-th ZDBColumn row; both
					// tables must list the same columns in the same order.
					Iterator ite1 = dao.getRows("ColumnDetails");
					Iterator ite = dao.getRows("ZDBColumn");		
					while(ite.hasNext()){
						Row zdbColRow = (Row)ite.next();
						Row colRow = (Row)ite1.next();
						Long refcol = (Long) zdbColRow.get("REFERREDCOL");
						Long colIdnew = (Long) colRow.get(1);
						if(!(refcol == null)){  //lookup info is removed
							// The referred column's details supply the type. Details 0 and 1 go to
							// ColumnDetails columns 4 and 10, detail 2 to ZDBColumn column 4, and
							// detail 8 to column 15 only for GEO or GEO_NUM; columns 5 and 16 are
							// cleared.
							Object[] fkColDetails = ZDBMetaDataUtil.getColDetails((Long)zdbColRow.get("REFERREDCOL"));
							colRow.set(4, fkColDetails[0]);
							colRow.set(10, (Integer)fkColDetails[1]);
							zdbColRow.set(5, null);
							zdbColRow.set(4,fkColDetails[2]);
							zdbColRow.set(16,null);
							zdbColRow.set(15, (fkColDetails[2] != ZDBUserDefinedTypeAPI.GEO && fkColDetails[2] != ZDBUserDefinedTypeAPI.GEO_NUM) ? null : fkColDetails[8]);
							dao.updateRow(zdbColRow);
							dao.updateRow(colRow);

						//constraint is to be removed when the lookup info is removed...
							Criteria cr = new Criteria(new Column("FKColumnDefinition",2),colIdnew,0);
							// The FKColumnDefinition row is matched on its second column to the
							// new column id, and its first value picks the ConstraintDefinition
							// row that is deleted; getRow must find both.
							Row fkColDef = dao.getRow("FKColumnDefinition",cr);
							Criteria cr2 = new Criteria(new Column("ConstraintDefinition",1), fkColDef.get(1),0);
							Row constDef = dao.getRow("ConstraintDefinition", cr2);
							dao.deleteRow(constDef);
					}
					
					// For RELCOL columns, the relation is found by matching the column's display
					// name (ColumnDetails column 11) to DISPLAY_JOIN, and the relation's other
					// column supplies the type. If no relation matches, relID stays 0, and so does
					// colIdold.
					if((zdbColRow.get("LOOKUPINFO") != null && Long.parseLong(zdbColRow.get("LOOKUPINFO").toString()) == ZDBUserDefinedTypeAPI.RELCOL) || (zdbColRow.get("SUBTYPE") == ZDBUserDefinedTypeAPI.RELCOL)){			        	 //RELCOL
						String colDispName = (String) colRow.get(11);
						Iterator tableRelInf = dao.getRows("ZDBTableRelInfo");
						Long relID = new Long(0L);
						while(tableRelInf.hasNext()){
							Row relInfo = (Row)tableRelInf.next();
							if(((String)relInfo.get("DISPLAY_JOIN")).equals(colDispName)) {
								relID = (Long)relInfo.get("ID");
								break;
							}
						}

						Criteria cr = new Criteria(new Column("ZDBRelColInfo","RelationID"),relID,0);
						Iterator RelInfo = dao.getRows("ZDBRelColInfo", cr);
						Long colIdold = new Long(0L);
						while(RelInfo.hasNext()){
							Row relcolInfo = (Row)RelInfo.next();
							if(!(((Long)relcolInfo.get("ColumnID")).equals(colIdnew))){
								colIdold = (Long)relcolInfo.get("ColumnID");
								break;
							}
						}
						Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(colIdold);
						if((zdbColRow.get("SUBTYPE")) == ZDBUserDefinedTypeAPI.RELCOL){
				        	zdbColRow.set(4,fkColDetails[2]);
				        	zdbColRow.set(15, (fkColDetails[2] != ZDBUserDefinedTypeAPI.GEO && fkColDetails[2] != ZDBUserDefinedTypeAPI.GEO_NUM) ? null : fkColDetails[8]);
				        }
						zdbColRow.set(16, null);
					
						dao.updateRow(zdbColRow);
				        }
				}
				// Finally, every relation whose CONSTRAINT_ID is null is deleted from dao.
				Criteria cr1 = new Criteria(new Column("ZDBTableRelInfo","CONSTRAINT_ID"),null,0);
				dao.deleteRows("ZDBTableRelInfo", cr1);
			}
			else
			{
				// With lookup info kept, columns whose LOOKUPINFO disagrees with their REFCOL or
				// RELCOL subtype are aligned. Column 16 is set to that kind, and column 4 takes
				// the referred column's type.
				Iterator ite1 = dao.getRows("ColumnDetails");
				Iterator ite = dao.getRows("ZDBColumn");
				while(ite.hasNext()){
					Row zdbColRow = (Row)ite.next();
					Row colRow = (Row)ite1.next();
					Long refcol = (Long) zdbColRow.get("REFERREDCOL");
					Long colIdnew = (Long) colRow.get(1);
					if(refcol!= null && zdbColRow.get("SUBTYPE") == ZDBUserDefinedTypeAPI.REFCOL && Long.parseLong(zdbColRow.get("LOOKUPINFO").toString())!= ZDBUserDefinedTypeAPI.REFCOL)
					{
						Object[] fkColDetails = ZDBMetaDataUtil.getColDetails((Long)zdbColRow.get("REFERREDCOL"));
		        		zdbColRow.set(4,fkColDetails[2]);
				        zdbColRow.set(16,Integer.parseInt(ZDBUserDefinedTypeAPI.REFCOL.toString()));
						dao.updateRow(zdbColRow);
					}
					if((zdbColRow.get("SUBTYPE")) == ZDBUserDefinedTypeAPI.RELCOL && Long.parseLong(zdbColRow.get("LOOKUPINFO").toString())!= ZDBUserDefinedTypeAPI.RELCOL)
					{			        	 //RELCOL
						String colDispName = (String) colRow.get(11);
						Iterator tableRelInf = dao.getRows("ZDBTableRelInfo");
						Long relID = new Long(0L);
						while(tableRelInf.hasNext()){
							Row relInfo = (Row)tableRelInf.next();
							if(((String)relInfo.get("DISPLAY_JOIN")).equals(colDispName)) {
								relID = (Long)relInfo.get("ID");
								break;
							}
						}

						Criteria cr = new Criteria(new Column("ZDBRelColInfo","RelationID"),relID,0);
						Iterator RelInfo = dao.getRows("ZDBRelColInfo", cr);
						// refcol starts as REFERREDCOL and is replaced by the relation's other
						// column when one is found.
						while(RelInfo.hasNext()){
							Row relcolInfo = (Row)RelInfo.next();
							if(!(((Long)relcolInfo.get("ColumnID")).equals(colIdnew))){
								refcol = (Long)relcolInfo.get("ColumnID");
								break;
							}
						}
						
						Object[] fkColDetails = ZDBMetaDataUtil.getColDetails(refcol);
						if((zdbColRow.get("SUBTYPE")) == ZDBUserDefinedTypeAPI.RELCOL){
				        	zdbColRow.set(4,fkColDetails[2]);
				        }
						zdbColRow.set(16,Integer.parseInt(ZDBUserDefinedTypeAPI.RELCOL.toString()));
						
						dao.updateRow(zdbColRow);
			        }
				}
			}
        }

        private void constructOldObjIdVsNewObjIdMap() throws Exception {
            constructOldIdVsNewIdMap("ZDBDBObject", oldObjIdVsNewObjIdMap);
        }

        private void constructOldColIdVsNewColIdMap() throws Exception {
            constructOldIdVsNewIdMap("ZDBColumn", oldColIdVsNewColIdMap);
        }

        /**
         * For example, idMap entry ZDBColumn_15 mapped to 215 puts 15 to 215. Any key starting
         * with tableName is taken, and the id is the text after the first underscore.
         */
        private void constructOldIdVsNewIdMap(String tableName, HashMap<Long, Long> oldIdVsNewIdMap) throws Exception {
            Iterator itr = idMap.keySet().iterator();
            while (itr.hasNext()) {
                String table_id = (String) itr.next();
                if (table_id.startsWith(tableName)) {
                    String idStr = table_id.substring(table_id.indexOf("_") + 1);//No I18N
                    Long oldId = Long.valueOf(idStr);
                    Long newId = (Long) idMap.get(table_id);
                    oldIdVsNewIdMap.put(oldId, newId);
                }
            }
        }
        
        /**
         * Lookup caches read by getColData: column id to table id, column id to display name, and
         * table id to a map from display name to column details.
         */
        HashMap colIdVsTableId = new HashMap();
        HashMap<Object, String> colIdVsDisName = new HashMap<Object, String>();
        HashMap<Object, HashMap<String, Object[]>> tabIdVsColDetails =  new HashMap<Object, HashMap<String, Object[]>>();

		/**
		 * Resolves a column's table and display name, then that table's details map. All three
		 * maps must already hold the column and its table.
		 */
		private Object[] getColData(Object colId) {
			Object tabId = colIdVsTableId.get(colId);
			String dName = colIdVsDisName.get(colId);
			HashMap<String, Object[]> tableColMap = tabIdVsColDetails.get(tabId);
			return tableColMap.get(dName);			
		}

        /**
         * Does nothing for a table with no fetched rows; its rows are rewritten in place.
         */
        private void updateTable(String tableName) throws Exception {
            List<Object[]> config = getData(tableName);
            if (config == null) {
                return;
            }
            Object[] infoRow = infoMap.get(tableName);
            Integer tblStartIdx = getTableStartIndex(tableName);
            // i steps over the (table, position) pairs starting at I_FKSTART.
            for (int i = I_FKSTART; i < infoRow.length; i = i + 2) {
                updateFKCol(config, infoRow, tblStartIdx, i);
            }
            // Foreign keys are rewritten before the table's own key, so handlePK sees key columns
            // that are also foreign keys already holding new ids, or null.
            handlePK(tableName, config, infoRow, tblStartIdx);
        }
        private static final Integer ZERO = new Integer(0);

        /**
         * Returns the 0-based start of the table's block in config or colInfo, or 0 for tables
         * kept in data. For example, with ZDBView at 20, the view's third column is at 20 + 3 - 1
         * = 22.
         */
        public Integer getTableStartIndex(String tableName) {
            Integer idx = dbTblIdxMap.get(tableName);
            if (idx == null) {
                idx = colIdxMap.get(tableName);
            }
            if (idx == null) {
                idx = ZERO;
            }
            return idx;
        }

        /**
         * Tables of the object-tree query share config and those of the column query share
         * colInfo, so callers must add the start index. Other tables come from data, or null when
         * never fetched.
         */
        public List<Object[]> getData(String tableName) {
            if (dbTblIdxMap.containsKey(tableName)) {
                return config;
            } else if (colIdxMap.containsKey(tableName)) {
                return colInfo;
            }
            return data.get(tableName);
        }

        /**
         * Creates a fresh dao and adds tables in info order. Rows are copied as they stand, so
         * update() must run first whenever keys are to be rewritten.
         */
        public void addToDataObject() throws Exception {
            dao = new WritableDataObject();  
            for (int i = 0; i < (info.length); i++) {
                addTableToDataObject((String) info[i][I_TABLENAME]);
            }
            dao.clearOperations();

        }
        /**
         * Overwrites fixed values on every ZDBQueryTable row in dao: column 7 becomes NONE, and
         * columns 8 to 12 and 17 to 19 get the listed defaults. Any exception is logged at SEVERE
         * and not rethrown.
         */
        public void setDefaultValuesForQueryTable(){
        	try {
        			Iterator rowIterator = dao.getRows("ZDBQueryTable");
        			while(rowIterator.hasNext()) {
        				Row row = (Row)rowIterator.next();
        				row.set(8, "0");
        				row.set(9, "-1");
        				row.set(10, "false");
        				row.set(11, "0.0");
        				row.set(12, "0");
        				row.set(17, "0");
        				row.set(18, "0");
        				row.set(19, "false");
        				row.set(7, "NONE");
        			}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception on updating the default values of the QueryTable\nStackTrace :- {0}", new Object[]{e});
				}
        	
        }

        /**
         * Adds the fetched rows of the table to the data object, skipping rows
         * without a primary key value and eliminated duplicates.
         *
         * @param tableName
         * @throws Exception
         */
        private void addTableToDataObject(String tableName) throws Exception {
            // Returns for tables with no fetched list; the table's start index locates each row's
            // values in wide rows.
            List<Object[]> config = getData(tableName);
            if (config == null) {
                return;
            }
            Object[] infoRow = infoMap.get(tableName);
            Integer tblStartIdx = getTableStartIndex(tableName);

            for (Object[] row : config) {
                Row r = new Row(tableName);
                // Copy-DB runs record lookup statistics per column: slot 3 equal to 14 stores a
                // REFCOL stat, and slot 3 or slot 14 equal to 20 stores a RELCOL stat. The two
                // checks are independent, so one row can record both.
                if (tableName.equalsIgnoreCase("ZDBColumn") && isCopyDB) { //DONT'T USE ElSE
                    if (((Long)row[3]).longValue() == 14L) {
                        RedisStats.storeLookupStats(ZDBUserDefinedTypeAPI.REFCOL, ZDBGeneralUtil.getZuidFromSASUserId().toString());
                        LOGGER.log(Level.INFO, "Physical Lookup Present - CopyDB");
                    }
                    
                    if (((Long)row[3]).longValue() == 20L || (row[14] != null && ((Integer)row[14]).intValue() == 20)) {
                       RedisStats.storeLookupStats(ZDBUserDefinedTypeAPI.RELCOL, ZDBGeneralUtil.getZuidFromSASUserId().toString());
                       LOGGER.log(Level.INFO, "Logical Lookup Present - CopyDB");
                    }
                }
                // Rows with a null key are skipped. These include rows whose key was also a
                // foreign key left unmapped by updateFKCol, and duplicates nulled by handlePK.
                if (row[tblStartIdx + (Integer) infoRow[1] - 1] == null) {
                    continue;
                }
                else if((ZDBGlobalSettings.get("zr.copydb.formulacol.null.fix.enable", "true").equals("true") && eliminateIdMap.get(tableName)!= null && eliminateIdMap.get(tableName).contains(row))){
                    continue;
                }
                // Copies I_COLUMNCOUNT values, starting at the table's index, into 1-based Row
                // columns. For example, start 12 with 3 columns fills Row columns 1 to 3 from
                // slots 12 to 14.
                int j = ((Integer) infoRow[I_COLUMNCOUNT]); // No. of cols in a
                // table.
                for (int i = 0; i < j; i++) {
                    r.set(i + 1, row[tblStartIdx + i]);
                }
                // A row that dao.findRow already finds is not added again, so repeated fetches of
                // one table do not double its rows.
                Row newRow = dao.findRow(r);
                if (newRow == null) {
                    dao.addRow(r);
                }
            }
            // On-premise copy-DB runs add the new database id, read from the first ZDBDatabase
            // column, to LazyRefreshQueryTable.dbIdInCopyingState.
            if (ZDBUtil.IS_ONPREMISE_BUILD) {
                //DO NOT REMOVE
                if(tableName.equalsIgnoreCase("ZDBDatabase") && isCopyDB) {
                    Long newDBID = (Long)dao.getFirstValue("ZDBDatabase", 1);
                    LOGGER.log(Level.SEVERE, "The DBID {0} is added into the LazyRefreshQueryTable.dbIdInCopyingState", newDBID);
                    LazyRefreshQueryTable.dbIdInCopyingState.add(newDBID);
                }
            }
            
        }

        /**
         * The column's wide-row index is the start index plus the 1-based position minus 1; for
         * example, start 12 and position 3 give 14.
         */
        private void updateFKCol(List<Object[]> config, Object[] infoRow,
            int tblStartIdx, int fkIdx) throws Exception {
            String refTableName = (String) infoRow[fkIdx];
            int colIdx = tblStartIdx + (Integer) infoRow[fkIdx + 1] - 1;
            // isAlsoPK is true when this foreign-key column is the table's key column. A mapped
            // value then also becomes the table's own mapping, and an unmapped one nulls the key
            // so the row is dropped.
            boolean isAlsoPK = infoRow[fkIdx + 1] == infoRow[1];

            for (Object[] row : config) {
                Object oldVal = row[colIdx];
                if (oldVal instanceof Long) {
                    oldVal = (Long) row[colIdx];
                } else if (oldVal instanceof Integer) {
                    oldVal = (Integer) row[colIdx];
                }
                if (oldVal == null) {
                    continue;
                }

                // For example, refTable ZDBDBObject and old value 42 read idMap entry
                // ZDBDBObject_42.
                Object newVal = idMap.get(refTableName + "_" + oldVal);
                if (newVal == null) {
                    if (isAlsoPK) {
                        row[tblStartIdx + ((Integer) infoRow[1]) - 1] = null;
                    }
                     // The options handler is told about every value that has no mapping;
                     // DefaultCopyDBOptsHandler ignores it.
                     if(cpDBOpts != null){
                        cpDBOpts.cpyDBOptsHandler.consumeNullError(oldVal, infoRow, fkIdx + 1);
                     }

                    continue;
                }

                row[colIdx] = newVal;
                if (isAlsoPK) {
                    // Records the table's own mapping under its name from the info row, so later
                    // children can resolve it.
                    idMap.put(infoRow[0] + "_" + oldVal, newVal);
                }
            }

        }

        private void handlePK(String tableName, List<Object[]> config,
            Object[] infoRow, int tblStartIdx) throws Exception {
            boolean isSurrogate = (Boolean) infoRow[I_ISSURROGATE];
            boolean checkDuplicate = (Boolean) infoRow[I_CHECKDUPLICATE];
            ArrayList<Object> existIds = null;

            // existIds is created only when duplicates are checked; tables that neither generate
            // keys nor check duplicates need no work.
            if (checkDuplicate) {
                existIds = new ArrayList();
            }
            if (isSurrogate == false && checkDuplicate == false) {
                return;
            }
            // Reads the key from the same wide-row index that updateFKCol and addTableToDataObject
            // use.
            int colIdx = tblStartIdx + (Integer) infoRow[I_PKCOLPOS] - 1;
            for (Object[] row : config) {
                Object oldVal = row[colIdx];
                if (oldVal == null) {
                    continue;
                }
                if (checkDuplicate) {
                    if (existIds.contains(oldVal)) {
                        // Duplicate row: either marked for elimination or its
                        // key column is set to null.
                        LOGGER.log(Level.INFO, " Found duplicate for {0} for id {1} ", new Object[]{tableName, oldVal});
                        // With the global switch on (default true), a repeat is kept out of dao
                        // through eliminateIdMap, and for generated keys it gets the id already
                        // given to the first row with that key. With the switch off, the key is
                        // nulled, which also drops the row.
                        if(ZDBGlobalSettings.get("zr.copydb.formulacol.null.fix.enable", "true").equals("true")){
                            if(!eliminateIdMap.containsKey(tableName)){
                                HashSet s = new HashSet();
                                s.add(row);
                                eliminateIdMap.put(tableName, s);
                            }
                            else{
                                eliminateIdMap.get(tableName).add(row);
                            }
                            if(isSurrogate){
                                row[colIdx] = idMap.get(tableName + "_" + oldVal);
                            }
                        }
                        else{
                            row[colIdx] = null;
                        }
                        continue;
                    } else {
                        existIds.add(oldVal);
                    }

                }

                // Each first occurrence gets a key from getNextSurrogateVal, and idMap records
                // <table>_<oldId> so later tables' foreign keys can be rewritten.
                if (isSurrogate) {
                    Object newVal = getNextSurrogateVal(tableName, oldVal);

                    row[colIdx] = newVal;
                    idMap.put(tableName + "_" + oldVal, newVal);
                }

            }
        }

        /**
         * JUST_FETCH and any other unknown mode return origValue unchanged. In new-surrogate mode,
         * on-premise builds use the table's own generator name, while other builds pass null to
         * getSequenceGenerator.
         */
        public Object getNextSurrogateVal(String tableName, Object origValue)
            throws Exception {
            if (updateType == UPDATE_WITH_UVH) {
                return ZDBMetaDataUtil.getUVHInstance(tableName);
            } else if (updateType == UPDATE_WITH_NEWSURROGATE) {
                String uvgName = null;
                if (ZDBUtil.IS_ONPREMISE_BUILD) {
                    uvgName = ZDBMetaDataUtil
                        .getUniqueValueGeneratorNameFromTable(tableName);
                    LOGGER.log(Level.FINE, "copyTask :: tableName :" + tableName + "***uvgName ::" + uvgName);
                }
                return ZDBMetaDataUtil.getSequenceGenerator(
                    null != uvgName ? uvgName : null).nextValue();
            }
            return origValue;
        }

        /**
         * The copier receives the columns referred to by foreign keys in colInfo (null when there
         * are none) and the three copy flags. Must run before update(), so the copier receives
         * idMap through updateFileMapping.
         */
        public void writeAsCSVForImport() throws Exception {
            copier = new UserDataCopier(getReferredCols(colInfo),
                cpQueryTblData,
                copyLookupInfo,
                copyTableOnly);
            // Reads the second column of the ZDBTable block as the object to export; rows without
            // it are skipped.
            int dbIdColIdx = dbTblIdxMap.get("ZDBTable") + 2 - 1;
            // iterate through all view ids from table map
            for (int i = 0, j = config.size(); i < j; i++) {
                Long objId = (Long) config.get(i)[dbIdColIdx];
                if (objId == null) {
                    continue;
                }
                copier.exportViewForCopy(objId, req);
            }
        }

        /**
         * Rebuilds qrSet from dao, so it needs addToDataObject first. Each query table's ZDBView
         * row is found through the query-table row, and that view row's second column is
         * collected.
         */
        public HashSet queryTableSet() throws Exception {
            qrSet = new HashSet();
            Iterator ite = dao.getRows("ZDBQueryTable");
            while (ite.hasNext()) {
                Row r = (Row) ite.next();
                Row viewRow = dao.getRow("ZDBView", r);
                // no action required for plain tables and queries which are
                // queries on that plain table
                qrSet.add(viewRow.get(2));
            }
            return qrSet;
        }

        public void populateTableData() throws Exception {

            // Does nothing without a copier, so table data is copied only when writeAsCSVForImport
            // ran; queryTableSet should fill qrSet before this.
            if (copier != null) {
                copier.populateTableData(dao, idMap, req, qrSet);
                populateTabViewDerivedFields(req);
            }
        }

        public void updateZRUserTableSeqIdGenerator() throws Exception {

            Iterator ite = dao.getRows("ZDBTable");
            while (ite.hasNext()) {
                Row r = (Row) ite.next();
                // Tables whose first column is in qrSet are skipped, so queryTableSet must run
                // first.
                if (qrSet.contains(r.get(1))) {
                    continue;
                }
                Long tableId = (Long) r.get(1);
                Long objId = (Long) r.get(2);
                Long batchNumber = 0L;

                if (copier != null) {
                    // The copier must hold an entry for every exported object; slot 2 is read as
                    // the table's current unique-number value.
                    Object[] expFileDet = copier.newIdFilesMap.get(objId);

                    List<Object[]> viewCols = (ArrayList) expFileDet[1];
                    Long currentUniqueNumberValueForTable = (Long) expFileDet[2];
                    Long consumedNumbers = currentUniqueNumberValueForTable - copier.userStartId;
                    if (consumedNumbers < 0) {
                        throw new RuntimeException("Value of consumedNumbers, can't be negative");
                    }
                    if (consumedNumbers > 0) {
                        // Counts started batches of 1000: consumed 0 gives 0, 999 gives 1, 1000
                        // gives 2, and 2500 gives 3.
                        batchNumber = (consumedNumbers / 1000L) + 1;
                    }
                }

                Row seqRow = (Row) dao.getRow("ZRUserTableSeqIDGeneration",
                    new Criteria(new Column("ZRUserTableSeqIDGeneration",
                        "TABLE_ID"),
                        tableId, 0));

                // Adds a ZRUserTableSeqIDGeneration row when the table has none in dao, otherwise
                // updates it with a freshly built row.
                if (seqRow == null) {
                    dao.addRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration(tableId,
                        batchNumber));
                } else {
                    dao.updateRow(ZDBMetaDataUtil.createZRUserTableSeqIDGeneration(tableId,
                        batchNumber));
                }

            }
        }

        /**
         * For each report view in dao, finds its parent object. Unless this is a copy-reports run
         * and provided the parent's column 5 is 0, it rebuilds the derived formula columns of the
         * parent's physical table.
         */
        private void populateTabViewDerivedFields(ZDBRequest req) throws Exception {

            Iterator<Row> reportRows = dao.getRows("ZDBReportView");
            while (reportRows.hasNext()) {
                Row reportView = reportRows.next();
                // The ZDBView row's column 3 holds the parent object id used to find the parent
                // ZDBDBObject row.
                Row viewRow = dao.getRow("ZDBView", reportView);

                Row parentPKRow = new Row("ZDBDBObject");
                parentPKRow.set("ID", viewRow.get(3));

                Row dbObj = dao.getRow("ZDBDBObject", parentPKRow);
                boolean fromCopyRprt = cpDBOpts != null && cpDBOpts.isCopyReports;//No I18N
                if (!fromCopyRprt && ((Integer) dbObj.get(5)) == 0) {
                    Row zdbTable = dao.getRow("ZDBTable", viewRow);
                    Row tableDet = dao.getRow("TableDetails", zdbTable);

                    Long objId = (Long) viewRow.get(3);
                    ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                    ViewConfig tvc = ZDBCacheAPI.getConfig((Long) viewRow.get(1), req);

                    LinkedHashMap<String, String> dynamicFormulaMap = new LinkedHashMap<String, String>(); // sys formula
                    String tableName = (String) tableDet.get(3);
                    LinkedHashMap<String, String> otherFormulaMap = new LinkedHashMap<String, String>(); // normal formula  cols
                    LinkedHashMap<String, String> aggFormulaMap = new LinkedHashMap<String, String>(); // agg formula cols
                    LinkedHashMap<String, String> statFormulaMap = new LinkedHashMap<String, String>(); // stat formula cols

                    // Columns with an expression in column 7 are sorted into four maps keyed by
                    // the physical column name (ColumnDetails column 3). The checks run stat,
                    // aggregate, custom-formula config, then the rest, so a formula with a stat
                    // function lands in the stat map even if it also aggregates.
                    Iterator<Row> zdbColRows = dao.getRows("ZDBColumn", viewRow);
                    while (zdbColRows.hasNext()) {
                        Row zdbColRow = zdbColRows.next();
                        String expr = (String) zdbColRow.get(7);
                        if (expr != null) {
                            Row colDetaRow = dao.getRow("ColumnDetails", zdbColRow);

                            String dbColName = (String) colDetaRow.get(3);  // actual column name in the table
                            if (ZDBCustomFormula.isStatFuncPresent(expr, true)) {
                                statFormulaMap.put(dbColName, expr);
                            } else if (ZDBCustomFormula.isAggreateFuncPresent(expr, true)) {
                                aggFormulaMap.put(dbColName, expr);
                            } else if (vc.getCustomFormulaConfig((Long) colDetaRow.get("COLUMN_ID")) != null
                                       || tvc.getCustomFormulaConfig((Long) colDetaRow.get("COLUMN_ID")) != null) {
                                dynamicFormulaMap.put(dbColName, expr);
                            } else {
                                otherFormulaMap.put(dbColName, expr);
                            }
                        }
                    }
                    // The table name is TableDetails column 3; LinkedHashMaps keep the columns in
                    // dao order.
                    ZDBDataAPI.updateAllDerivedColumns(tableName, otherFormulaMap, aggFormulaMap, statFormulaMap, dynamicFormulaMap);
                }
            }
        }

        /**
         * Returns the first ZDBTable column of every config row, nulls included, in row order.
         */
        public List getTblIdsList() {
            List tblIdsList = new ArrayList();
            int idx = (dbTblIdxMap.get("ZDBTable")) + 1 - 1;
            for (int i = 0, j = config.size(); i < j; i++) {
                tblIdsList.add(config.get(i)[idx]);

            }
            return tblIdsList;
        }

        /**
         * These return the live lists and map, so changes made by callers affect later update()
         * and addToDataObject() runs.
         */
        public List<Object[]> getColInfo() {
            return colInfo;
        }

        public Map<String, List<Object[]>> getDataMap() {
            return data;
        }
    }

    /**
     * Background retry task that fills the static maps through updateInfoMapRO.
     */
    private static class UpdateInfoMapRO implements Runnable {

        @Override
        public void run() {
            // Sleeps first, then tries. Failures, interruption included, are only logged and the
            // loop tries again, so the thread ends only once both index maps have entries.
            while(colIdxMap.isEmpty() || dbTblIdxMap.isEmpty()){
                try {
                    Thread.sleep(10000L);
                    updateInfoMapRO();
                    Logger.getLogger(ZDBMetaDataFetchUtil.class.getName()).log(Level.SEVERE, "UpdateInfoMapRo Map details colIdxMap {0}, dbTblIdxMap {1}", new Object[]{colIdxMap.size(), dbTblIdxMap.size()});
                } catch (InterruptedException e) {
                        Logger.getLogger(ZDBMetaDataFetchUtil.class.getName()).log(Level.SEVERE, "UpdateInfoMapRO thread interrupted");
                } catch (Exception e) {
                        Logger.getLogger(ZDBMetaDataFetchUtil.class.getName()).log(Level.SEVERE, "UpdateInfoMapRO update error in ZDBMetaDataFetchUtil {0}", e);
                }
            }
            
        }
        
    }
    /**
     * Returns at once; the maps fill on the background thread, so fetches made before it finishes
     * find them empty.
     */
    public static void init() throws Exception{
        Thread updateInfoMapROThread = new Thread(new UpdateInfoMapRO(), "UpdateInfoMapROThread");
        updateInfoMapROThread.start();
    }
    
    public static void updateInfoMapRO() throws Exception {
        // The table list is rebuilt only when infoMap or aliasMap is empty. The index maps below
        // are also filled only when empty, because once wrapped as unmodifiable they reject new
        // entries.
        if(infoMap.isEmpty() || aliasMap.isEmpty()){
            updateInfo();
            // maps are rebuilt and made read-only
            aliasMap = new HashMap();
            infoMap = new HashMap();
            for (int i = 0; i < (info.length); i++) {
                Object[] infoRow = info[i];
                String tableName = (String) infoRow[I_TABLENAME];
                infoMap.put((String) infoRow[I_TABLENAME], infoRow);
                if (aliasMap.get(infoRow[I_ALIAS]) != null) {
                    throw new RuntimeException(infoRow[I_ALIAS] + " already present " + (infoRow[I_TABLENAME]) + " " + aliasMap.get(infoRow[I_ALIAS]));
                }
                aliasMap.put(infoRow[I_ALIAS], tableName);
            }
            infoMap = Collections.unmodifiableMap(infoMap);
            aliasMap = Collections.unmodifiableMap(aliasMap);
        }
        // The column lists are rebuilt before the index queries below, which embed them as
        // COLNAMES.
        zdbFetchAllDBObjectTreeColStr = getMergedColNames(new String[]{"dbobj", "zdt", "td", "zdv", "zqr", "rep", "analysis"});
        zdbFetchColumnInfoColStr = getMergedColNames(new String[]{"zdc", "cd", "fkColDef", "fkDef", "pkDef", "cons", "idx"});
        zdbFetchViewColumnColStr = getMergedColNames(new String[]{"zdvc"});
        zdbRelInfoCDBColStr = getMergedColNames(new String[]{"zdbrelif"});
        zdbFilterFetchColStr = getMergedColNames(new String[]{"zdbfi"});
        if(dbTblIdxMap.isEmpty()){
            // The always-false criteria return no rows; only the result metadata is read to find
            // each table's start index. The query runs in the SHAREINFONAMESPACEZSOID namespace.
            String sql = getZDBFetchAllDBObjectTreeSQL("(1!=1)",false);
            IdPosHandler handler = new IdPosHandler();
            SQLQueryAPI.executeQuery(sql, handler, dbTblIdxMap, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            dbTblIdxMap = Collections.unmodifiableMap(dbTblIdxMap);
        }
        if(colIdxMap.isEmpty()){
            IdPosHandler handler = new IdPosHandler();
            String sql = getZDBFetchColumnInfoSQL("-1");
            SQLQueryAPI.executeQuery(sql, handler, colIdxMap, new RptSQLAdapter(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID));
            colIdxMap = Collections.unmodifiableMap(colIdxMap);
        }
    }
    
    /**
     * Rebuilds everything unconditionally, with case-insensitive maps. The index queries run with
     * a null adapter, and one IdPosHandler serves both because it keeps no state.
     */
    public static void updateInfoMap() throws Exception {
        updateInfo();
        infoMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        aliasMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < (info.length); i++) {
            Object[] infoRow = info[i];
            String tableName = (String) infoRow[I_TABLENAME];
            infoMap.put((String) infoRow[I_TABLENAME], infoRow);
            if (aliasMap.get(infoRow[I_ALIAS]) != null) {
                throw new RuntimeException(infoRow[I_ALIAS] + " already present " + (infoRow[I_TABLENAME]) + " " + aliasMap.get(infoRow[I_ALIAS]));
            }
            aliasMap.put(infoRow[I_ALIAS], tableName);
        }
        infoMap = Collections.unmodifiableMap(infoMap);
        aliasMap = Collections.unmodifiableMap(aliasMap);
        zdbFetchAllDBObjectTreeColStr = getMergedColNames(new String[]{"dbobj", "zdt", "td", "zdv", "zqr", "rep", "analysis"});
        zdbFetchColumnInfoColStr = getMergedColNames(new String[]{"zdc", "cd", "fkColDef", "fkDef", "pkDef", "cons", "idx"});
        zdbFetchViewColumnColStr = getMergedColNames(new String[]{"zdvc"});
        zdbRelInfoCDBColStr = getMergedColNames(new String[]{"zdbrelif"});
        zdbFilterFetchColStr = getMergedColNames(new String[]{"zdbfi"});
        String sql = getZDBFetchAllDBObjectTreeSQL("(1<>1)",false);
        IdPosHandler handler = new IdPosHandler();
        SQLQueryAPI.executeQuery(sql, handler, dbTblIdxMap, null);
        dbTblIdxMap = Collections.unmodifiableMap(dbTblIdxMap);
        sql = getZDBFetchColumnInfoSQL("-1");
        SQLQueryAPI.executeQuery(sql, handler, colIdxMap, null);
        colIdxMap = Collections.unmodifiableMap(colIdxMap);
    }

    /**
     * Returns the shared map itself.
     */
    public static Map<String, Object[]> getInfoMap() {
        return infoMap;
    }

    /**
     * The TYPE_* values fill the template's object-type placeholders. Without isForSAR, the
     * template also gets " and dbobj.STATUS=1", so only objects with STATUS 1 are returned.
     */
    public static final String getZDBFetchAllDBObjectTreeSQL(String criteria,boolean isForSAR) throws Exception {
        return SQLQueryAPI.getSQLString(
            "ZDBFetchAllDBObjectTree", new Object[][]{
                {"COLNAMES", zdbFetchAllDBObjectTreeColStr},
                {"TYPE_TABLE", 0},
                {"TYPE_REPORT", 1},
                {"TYPE_SUMMARY", 4},
                {"TYPE_PIVOT", 3},
                {"TYPE_ANALYSISVIEW", 2},
                {"TYPE_QTABLE", 6},
                {"TYPE_DASHBOARD", 7},
                {"TYPE_WIDGET", 8},
                {"CRITERIA", criteria},
                {"STATUS_CRITERIA",isForSAR ? "" :" and dbobj.STATUS=1"}
            });
    }

    private static final String getZDBFetchColumnInfoSQL(String tableids) throws Exception {
       return getZDBFetchColumnInfoSQL(tableids, false);
    }
    private static final String getZDBFetchColumnInfoSQLForCpRpts(String tableids, String objIds) throws Exception {
       return getZDBFetchColumnInfoSQLForCpRpts(tableids, objIds, false);
    }
    /**
     * Remote databases use the RDB templates. Setting the global zdb.metadata.opt.qry to true
     * switches either one to its _opt variant.
     */
    private static final String getZDBFetchColumnInfoSQL(String tableids, boolean isRemoteDB) throws Exception {
       return isRemoteDB ?
       SQLQueryAPI.getSQLString(
                   ZDBGlobalSettings.get("zdb.metadata.opt.qry", "false").equals("true")? "ZDBFetchColumnInfoRDB_opt" : "ZDBFetchColumnInfoRDB", new Object[][]{
                   {"COLNAMES", zdbFetchColumnInfoColStr},
                   {"TABLEIDS", tableids}
               }, true) : SQLQueryAPI.getSQLString(
                ZDBGlobalSettings.get("zdb.metadata.opt.qry", "false").equals("true")? "ZDBFetchColumnInfo_opt" : "ZDBFetchColumnInfo", new Object[][]{
                    {"COLNAMES", zdbFetchColumnInfoColStr},
                    {"TABLEIDS", tableids}
                }, true);
    }
    /**
     * Copy-reports variant that also passes the object ids as PARENTVIEWIDS; the remote and _opt
     * choice follows the same rules.
     */
    private static final String getZDBFetchColumnInfoSQLForCpRpts(String tableids, String objIds, boolean isRemoteDB) throws Exception {
       return isRemoteDB ? SQLQueryAPI.getSQLString(
                  ZDBGlobalSettings.get("zdb.metadata.opt.qry", "false").equals("true")?    "ZDBCpRptsFetchColumnInfoRDB_opt" : "ZDBCpRptsFetchColumnInfoRDB", new Object[][]{
                   {"COLNAMES", zdbFetchColumnInfoColStr},
                   {"TABLEIDS", tableids},
                   {"PARENTVIEWIDS", objIds}
               }, true) : SQLQueryAPI.getSQLString(
                ZDBGlobalSettings.get("zdb.metadata.opt.qry", "false").equals("true")? "ZDBCpRptsFetchColumnInfo_opt" : "ZDBCpRptsFetchColumnInfo", new Object[][]{
                    {"COLNAMES", zdbFetchColumnInfoColStr},
                    {"TABLEIDS", tableids},
                    {"PARENTVIEWIDS", objIds}
                }, true);
    }

    private static final String getZDBFetchViewColumnSQL(String viewIds) throws Exception {
        return SQLQueryAPI.getSQLString(
                "ZDBFetchViewColumn", new Object[][]{
                    {"COLNAMES", zdbFetchViewColumnColStr}, {"VIEWIDS", viewIds},});
    }
    /**
     * Passes both the view ids and the matching parent ids built by fetchZDBViewColumn.
     */
    private static final String getZDBFetchViewColumnSQLForCpRpt(String viewIds, String parentViewIds) throws Exception {
        return SQLQueryAPI.getSQLString(
                "ZDBCpRptsFetchViewColumn", new Object[][]{
                    {"COLNAMES", zdbFetchViewColumnColStr}, {"VIEWIDS", viewIds},
                    {"PARENTVIEWIDS", parentViewIds}});
    }

    private static final String getZDBRelInfoCDBSQL(String sql, String criteria) throws Exception {
        return SQLQueryAPI.getSQLString(
                sql, new Object[][]{
                    {"COLNAMES", zdbRelInfoCDBColStr}, {"CRITERIA", criteria}});
    }
    
    /**
     * The owner ZUID goes in as OWNER, so the filters returned depend on the requesting user.
     */
    private static final String getZDBFilterFetchSQL(Long zuId, String viewIds) throws Exception {
        return SQLQueryAPI.getSQLString(
                "ZDBFilterFetch", new Object[][]{
                    {"COLNAMES", zdbFilterFetchColStr},{"OWNER",zuId}, {"VIEWIDS", viewIds}});
    }

    /**
     * For example, aliases {zdvc} on a table with columns ID and NAME give zdvc.ID,zdvc.NAME.
     * Columns follow the table definition, the order getDetails counts, so each block is exactly
     * I_COLUMNCOUNT wide.
     */
    public static String getMergedColNames(String[] aliases) throws Exception {
        StringBuilder strBuf = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < aliases.length; i++) {
            String tableName = (String) aliasMap.get(aliases[i]);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            List<String> colNames = td.getColumnNames();
            for (int j = 0, k = colNames.size(); j < k; j++) {
                if (!first) {
                    strBuf.append(',');
                }
                strBuf.append(aliases[i]).append('.').append(colNames.get(j));
                first = false;
            }
        }
        return strBuf.toString();
    }

    /**
     * Reads result metadata only. It records each table's start index in the map given as context
     * and jumps by that table's column count; a 12-column first table and a 5-column second give
     * starts 0 and 12. The select list must hold whole table blocks in definition order, as
     * getMergedColNames builds it.
     */
    private static class IdPosHandler implements SQLQueryAPI.ResultSetHandler {

        @Override
        public Object handleResult(ResultSet rs, Object context) throws Exception {
            Map idxMap = (Map) context;
            ResultSetMetaData rsmd = rs.getMetaData();
            int count = rsmd.getColumnCount();
            rs.next();
            for (int i = 0; i < count; ) {
                String alias = null;
                String tableName = null;
                int colCount = 0;

                // PostgreSQL builds take the base table name from the metadata as the infoMap key;
                // other builds look up the table alias in aliasMap.
                if (ZDBGeneralUtil.isPGBuild() ) {
                    alias = ((PGResultSetMetaData) rsmd).getBaseTableName(i + 1);
                    tableName = alias;
                    colCount = ((Integer)infoMap.get(tableName)[4]).intValue() ;
                } else {
                    alias = rsmd.getTableName(i + 1);
                    tableName = (String) aliasMap.get(alias);
                    colCount = (Integer)(infoMap.get(tableName))[I_COLUMNCOUNT];
                }
                idxMap.put(tableName, i);
                i+=colCount;
            }
            return null;
        }
    }

    /**
     * Reads the third column of the FKColumnDefinition block in each colInfo row. Returns the
     * distinct non-null values in first-seen order, or null when there are none; for example, 7,
     * null, 7, 9 give [7, 9].
     */
    public static List<Long> getReferredCols(ArrayList<Object[]> colInfo) {
        ArrayList<Long> vals = new ArrayList(colInfo.size());
        int refColIdIdx = colIdxMap.get("FKColumnDefinition") + 3 - 1;
        for (int i = 0, j = colInfo.size(); i < j; i++) {
            Long parCol = (Long) (colInfo.get(i)[refColIdIdx]);
            if (parCol == null) {
                continue;
            }
            if (!vals.contains(parCol)) {
                vals.add(parCol);
            }
        }
        return vals.size() > 0 ? vals : null;
    }

    /**
     * columnIndex is 1-based. For example, rows holding 5, null and 7 at index columnIndex-1 give
     * "5,7". A null list gives the empty string, which the fetch methods treat as nothing to
     * fetch. Each value is cast to Long.
     */
    private static String getIds(List<Object[]> config, int columnIndex) throws Exception {
        if (config == null) {
            return "";
        }
        StringBuilder strBuf = new StringBuilder();
        boolean added = false;
        for (int i = 0, j = config.size(); i < j; i++) {
            Long val = (Long) config.get(i)[columnIndex - 1];
            if (val == null) {
                continue;
            }
            if (added) {
                strBuf.append(',');
            }
            strBuf.append(val.longValue());
            added = true;
        }
        return strBuf.toString();
    }

    /**
     * Each string must parse as a long, or NumberFormatException is thrown before any query runs.
     */
    public static Map<Long, Boolean> getViewsStatus(String[] viewIds, String zsoid) throws Exception {
        Long[] viewIdsLong = new Long[viewIds.length];
        for (int i = 0, len = viewIds.length; i < len; i++) {
            viewIdsLong[i] = Long.parseLong(viewIds[i]);
        }
        return getViewsStatus(viewIdsLong, zsoid);
    }
    
    /**
     * Runs ZDBGetStatusForViewIds in the zsoid namespace. A view maps to true only when its status
     * column is 1, and ids the query does not return are absent from the map.
     */
    public static Map<Long,Boolean> getViewsStatus(Long[] viewIds, String zsoid) throws Exception {
        String sql = SQLQueryAPI.getSQLString(
                "ZDBGetStatusForViewIds", new Object[][]{{"OBJIDS", viewIds},});
       
        ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(zsoid));
        HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
        
        for (int i = 0, len = result.size(); i < len; i++) {
            Object[] queryResult = result.get(i);

            Long viewId = (Long) queryResult[0];
            Boolean viewStatus = (Integer) queryResult[1] == 1;

            map.put(viewId, viewStatus);
        }

        return map;
    }

    /**
     * For example, a table with columns ID, NAME, PARENT_ID, a generated key ID and one foreign
     * key PARENT_ID to T gives [name, 1, true, checkDuplicate, 3, alias, T, 3]. Only the first key
     * column is recorded.
     */
    public static Object[] getDetails(String tableName, Boolean checkDuplicate, String aliasName)
        throws Exception {
        ArrayList tblInfo = new ArrayList();
        tblInfo.add(tableName);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> colNames = td.getColumnNames();
        int colIdx = colNames.indexOf(td.getPrimaryKey().getColumnList().get(0));
        tblInfo.add(colIdx + 1);
        ColumnDefinition pkCD = td.getColumnDefinitionByName(colNames.get(colIdx));
        // A key column with a unique value generator marks the table as surrogate, which decides
        // whether handlePK assigns new keys.
        boolean isSurrogate = (pkCD.getUniqueValueGeneration() != null);
        tblInfo.add(isSurrogate);
        tblInfo.add(checkDuplicate);
        tblInfo.add(colNames.size());
        tblInfo.add(aliasName);
        List<ForeignKeyDefinition> fkList = td.getForeignKeyList();
        for (ForeignKeyDefinition fk : fkList) {
            String mainTable = fk.getMasterTableName();
            // Masters listed in FKRELSTOSKIP are skipped, so their columns keep source values
            // during update().
            if (Arrays.binarySearch(FKRELSTOSKIP, mainTable) > -1) {
                continue;
            }
            // A multi-column foreign key adds one pair per local column. A local column that is
            // not in the column list would get position 0.
            for (String localCol : fk.getFkColumns()) {
                tblInfo.add(mainTable);
                tblInfo.add(colNames.indexOf(localCol) + 1);
            }
        }
        return tblInfo.toArray();
    }
    
    /**
     * Returns a create table query string of the object's custom formula columns
     * @param id object id
     * @param req request
     * @return create query string
     * @throws Exception
     */
    public static String getCreateQryStrForFormulaCols(Long id, ZDBRequest req) throws Exception{
		// Fetches the object with JUST_FETCH. Each ZDBColumn row whose column 6 is set goes,
		// together with the ColumnDetails row sharing its first column, into a separate data
		// object that DDLSQLGenarator turns into column definitions.
		DataObject dao = new WritableDataObject(); 
    	DataObject custFormulaList = new WritableDataObject() ;
    	dao.append(getCompleteDBObject(id, req));
    	Iterator it = dao.getRows("ZDBColumn");
        while (it.hasNext()) {
            Row colRow = (Row) it.next();
            if(colRow != null && colRow.get(6) != null){
            	Row colDetCustFormulaColRow = dao.getRow("ColumnDetails",new Criteria(new Column("ColumnDetails",1),colRow.get(1),0));
            	custFormulaList.addRow(colDetCustFormulaColRow);
            	custFormulaList.addRow(colRow);
            }
        }
        return DDLSQLGenarator.getColumnStructForCreateQry(custFormulaList, false);
    }
    
    /**
     * Default copy-options handler: it ignores values that could not be remapped and builds the
     * same relation criteria as MetaDataFetcher's own getRelInfoCriteria.
     */
    public static class DefaultCopyDBOptsHandler implements ZDBCopyDBOptsHandler{

       /**
        * updateFKCol calls this with the unmapped value, the table's info row and the info-row
        * slot holding the column's position.
        */
       @Override
       public void consumeNullError(Object oldValue, Object [] infoRow,  int colPos){
           // default is just ignore.. do nothing is default behaviour
       }
       /**
        * Selects relations where any given table is the parent or the child.
        */
       @Override
       public String getRelInfoCriteria(String tableIds){
             return "zdbrelif.PARENT_TABLE_ID IN (" + tableIds + ") or  zdbrelif.CHILD_TABLE_ID IN (" + tableIds + ")";  //No I18N
       }
    }
}

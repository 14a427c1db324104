/*
 * Adds, edits, validates and renames formula columns, whose values come from an expression over
 * other columns, variables and related tables. Every addDerivedField overload ends in the
 * thirteen-argument version. That version parses the display formula into a result array
 * (getOriginalExpression, then parseExpression), runs the inlined expression to learn its SQL type
 * (getExprTargetType), and decides whether values are stored or computed on the fly. addField then
 * writes the metadata and any table change, values are recomputed, and on-the-fly edits cascade to
 * dependent formulas and query tables. Methods share the static function-name lists and flags on
 * the request (ISDATEASDATEMIG, DISABLE_COLDB_VALIDATION, IS_VECTORWISE_USER).
 */
package com.adventnet.zoho.db.metadata.formula;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.util.FunctionValidateHandler;
import com.adventnet.zoho.db.common.SQLQueryContext;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataAPI;
import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBFormatAPI;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.framework.server.locking.DBLocking;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DDLSQLGenarator;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBSubDataTypes;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.parser.ExpressionParser;
import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.db.parser.FunctionCalls;
import com.adventnet.zoho.db.parser.FunctionsInfo;
import com.adventnet.zoho.db.parser.ParseException;
import com.adventnet.zoho.db.parser.TokenMgrError;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.redis.RedisConstants;
import com.adventnet.zoho.db.sas.ZDBSQLException;
import com.adventnet.zoho.db.security.ZDBFilterCriteriaUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.sqltable.FormulaFunctionValidationHandler;
import com.adventnet.zoho.db.sqltable.QueryTableUtil;
import com.adventnet.zoho.db.sqltable.QueryUpdaterUtil;
import com.adventnet.zoho.db.sqltable.ZDBQueryTableErrorCodes;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.ViewConfigUtil;
import com.adventnet.zoho.za.customsort.ZACustomSortCacheAPI;
import com.adventnet.zoho.za.drilldown.ZDBDrillDownController;
import com.adventnet.zoho.za.expr.ZAExprAggrOperation;
import com.adventnet.zoho.za.rel.ZRRelationConstants;
import com.adventnet.zoho.za.rel.ZRRelationshipModel;
import com.zoho.bi.serverframework.redis.command.RedisAPI;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.analytics.query.graph.ZRRelationUtil;
import com.zoho.reports.analytics.query.model.ZAQueryDataUtil;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.formula.CustomFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaParserUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptRemoteDBAdapter;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.pregen.PregenUtil;
import com.zoho.reports.pregen.SRLDataGenerationThread;
import com.zoho.reports.variable.ZRDBVarInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.json.JSONObject;

/**
 * Implements the constant interfaces so error codes such as DERIVED_FIELD_CONVERT_NOT_SUPP and
 * subtype constants such as GEO can be used without qualification throughout the class.
 */
public class ZDBCustomFormula implements ZDBMetaDataConstants, SQLQueryColConstants, ZDBMetaDataErrorCodes {

    private static Logger logger = Logger.getLogger(ZDBCustomFormula.class.getName());

    /**
     * Member that represents aggregate functions that allowed to use in Formula Column
     */
    public static final List<String> AGGFUNCLIST = aggregateFuncList();

    /**
     * Holds mean, mode and median. All three also appear in AGGFUNCLIST, so any expression for
     * which isStatFuncPresent is true also makes isAggreateFuncPresent true. That is why callers
     * test for stat functions first.
     */
    public static final List<String> STATFUNCLIST = statFuncList();

    /**
     * Static initializers run in text order, and needSaveFuncList reads AGGFUNCLIST and
     * STATFUNCLIST. This field must stay below those two, or addAll would receive null and class
     * loading would fail.
     */
    public static final List<String> NEEDSAVEFUNCLIST = needSaveFuncList();

    /**
     * Names are upper case because parseExpression compares them against
     * exprElement.toUpperCase(). Only a listed name that is followed by "(" is rewritten to the
     * ZDBFunctions form.
     */
    public static final List<String> SPECIALJSFUNCLIST = specialJSFuncList();

    /**
     * Lower-case target type names accepted by the convertdatatype function; parseExpression
     * lower-cases the user's argument before checking membership.
     */
    private static final List<String> SUPCONVERTDATATYPE = supportedDataTypeList();

    /**
     * Maps display type names to SQL cast targets, for example "currency" to "DECIMAL(19,4)". The
     * static block below fills it when the class loads.
     */
    public static final HashMap<String, String> REPORTSVSMYSQLDATATYPE = new HashMap<>();

    public static final Integer SUDO_CREATEDTIME = 1;

    public static final Integer SUDO_TABLMODIFIEDTIME = 2;

    public static final String MODE = "mode";

    public static final String MEDIAN = "median";

    /**
     * addDerivedField removes "stats_mode" and "median" from the lower-cased expression before
     * probing its type, so the probe query sees only the parenthesised argument, for example
     * "median(col)" becomes "(col)".
     */
    public static final String STATS_MODE = "stats_mode";

    static {
        // The spaced spellings ("plain text", "positive number", "decimal number") are registered
        // only when the migration setting is false; the unspaced spellings are always present. The
        // setting is read once, at class initialization.
        if (!Boolean.parseBoolean(ZDBGlobalSettings.get("za.can.update.dispFormula.in.migration", "false"))) {
            REPORTSVSMYSQLDATATYPE.put("plain text", "CHAR(100)");
            REPORTSVSMYSQLDATATYPE.put("positive number", "UNSIGNED");
            REPORTSVSMYSQLDATATYPE.put("decimal number", "DECIMAL(19,4)");
        }
        REPORTSVSMYSQLDATATYPE.put("plaintext", "CHAR(100)");
        REPORTSVSMYSQLDATATYPE.put("number", "SIGNED");
        REPORTSVSMYSQLDATATYPE.put("positivenumber", "UNSIGNED");
        REPORTSVSMYSQLDATATYPE.put("decimalnumber", "DECIMAL(19,4)");
        REPORTSVSMYSQLDATATYPE.put("currency", "DECIMAL(19,4)");
        REPORTSVSMYSQLDATATYPE.put("percentage", "DECIMAL(19,4)");
        REPORTSVSMYSQLDATATYPE.put("percent", "DECIMAL(19,4)");
    }

    /**
     * Units accepted as the first argument of timestampdiff. parseExpression lower-cases the token
     * after "timestampdiff(" and emits it as is only when it is in this set.
     */
    public static Set<String> unitList = new HashSet<String>();

    static {
        unitList.add("year");
        unitList.add("quarter");
        unitList.add("month");
        unitList.add("week");
        unitList.add("day");
        unitList.add("hour");
        unitList.add("minute");
        unitList.add("second");
    }

    /**
     * Returns the list of datatype under which function convert can be applied
     *
     * @return convertDataTypeList
     */
    private static List<String> supportedDataTypeList() {
        List<String> list = new ArrayList<>();
        // Uses the same gating as the static block above, so the supported convert types and
        // REPORTSVSMYSQLDATATYPE agree on which spaced names exist.
        if (!Boolean.parseBoolean(ZDBGlobalSettings.get("za.can.update.dispFormula.in.migration", "false"))) {
            list.add("plain text");
            list.add("positive number");
            list.add("decimal number");
        }
        list.add("plaintext");
        list.add("number");
        list.add("positivenumber");
        list.add("decimalnumber");
        list.add("percentage");
        list.add("percent");
        list.add("currency");
        list.add("date");
        return list;
    }

    /**
     * Returns the list of function where need save should applied
     *
     * @return funcList
     */
    public static List<String> needSaveFuncList() {
        // Lower-case names. parseExpression sets its need-save flag when a special function name,
        // lower-cased, is found here. The list repeats the whole aggregate and stat lists, so
        // entries such as count_wb appear more than once; membership tests are unaffected.
        List<String> funcList = new ArrayList<>();
        funcList.add("if");
        funcList.add("ifnull");
        funcList.add("coalesce");
        funcList.add("addtime");
        funcList.add("subtime");
        funcList.add("week");
        funcList.addAll(AGGFUNCLIST);
        funcList.addAll(STATFUNCLIST);
        funcList.add("time_to_sec");
        funcList.add("sec_to_time");
        funcList.add("date");
        funcList.add("addmonth");
        funcList.add("addweek");
        funcList.add("addquarter");
        funcList.add("addyear");
        funcList.add("addhour");
        funcList.add("addminute");
        funcList.add("addsecond");
        funcList.add("dateandtimediff");
        funcList.add("timestampdiff");
        funcList.add("createdtime");
        funcList.add("tabledatamodifiedtime");
        funcList.add("converttimezone");
        funcList.add("quarternum");
        funcList.add("convertbase");
        funcList.add("count_wb");
        funcList.add("convert");
        funcList.add("str_to_date");
        // Returned unmodifiable, so the shared NEEDSAVEFUNCLIST cannot be changed by callers.
        return Collections.unmodifiableList(funcList);
    }

    /**
     * Returns the list of aggregate function allowed to used in Formula Column
     *
     * @return aggFuncList
     */
    public static List<String> aggregateFuncList() {
        // Matching against this list is by substring. isAggreateFuncPresent with braces on
        // "Sum(a)+1" lower-cases it and finds "sum(", so the expression counts as aggregate.
        List<String> aggFuncList = new ArrayList<>();
        aggFuncList.add("sum");
        aggFuncList.add("avg");
        aggFuncList.add("min");
        aggFuncList.add("max");
        aggFuncList.add("count");
        aggFuncList.add("count_wb");
        aggFuncList.add("std");
        aggFuncList.add("stddev");
        aggFuncList.add("std_pop");
        aggFuncList.add("stddev_pop");
        aggFuncList.add("stddev_samp");
        aggFuncList.add("variance");
        aggFuncList.add("var_pop");
        aggFuncList.add("var_samp");
        aggFuncList.add("ytd");
        aggFuncList.add("qtd");
        aggFuncList.add("mtd");
        aggFuncList.add("std");
        aggFuncList.add("mode");
        aggFuncList.add("median");
        aggFuncList.add("mean");
        aggFuncList.add("percentile");
        return Collections.unmodifiableList(aggFuncList);
    }

    public static List<String> statFuncList() {
        // Kept separate from the aggregate list so stat formulas can take their own value-update
        // path (ZDBDataAPI.updateStatDerivedColumnValues) and be forced to stored mode.
        ArrayList statFuncList = new ArrayList<>();
        statFuncList.add("mean");
        statFuncList.add("mode");
        statFuncList.add("median");
        return Collections.unmodifiableList(statFuncList);
    }

    /**
     * Returns the list of special functions that allowed to used in Formula Column
     *
     * @return specialJSFuncList
     */
    public static List<String> specialJSFuncList() {
        // Functions that parseExpression rewrites to "ZDBFunctions.<name>" when they appear
        // directly before "(". The rewritten token feeds prevElement, which the timestampdiff unit
        // handling relies on.
        ArrayList specialJSFuncList = new ArrayList<>();
        specialJSFuncList.add("MONTHNAME");
        specialJSFuncList.add("NOW");
        specialJSFuncList.add("DAYNAME");
        specialJSFuncList.add("LAST_DAY");
        specialJSFuncList.add("WEEK");
        specialJSFuncList.add("DATEANDTIMEDIFF");
        specialJSFuncList.add("TIMESTAMPDIFF");
        specialJSFuncList.add("FROM_UNIXTIME");
        specialJSFuncList.add("CHAR_LENGTH");
        specialJSFuncList.add("UPPER");
        specialJSFuncList.add("LOWER");
        specialJSFuncList.add("INSTR");
        specialJSFuncList.add("CONVERT");
        specialJSFuncList.add("CREATEDTIME");
        specialJSFuncList.add("TABLEDATAMODIFIEDTIME");
        specialJSFuncList.add("STR_TO_DATE");
        return Collections.unmodifiableList(specialJSFuncList);
    }

    /**
     * Returns the list of Supported Data Type List for Convert Function
     *
     * @return SUPCONVERTDATATYPE List
     */
    public static List<String> getSupportedDataTypeList() {
        // Returns the same list instance that parseExpression checks against, not a copy.
        return SUPCONVERTDATATYPE;
    }

    /**
     * Convet a dynamic formula col to be saved as concreat data into database
     *
     * @param objId
     * @param colId
     * @param request
     * @return
     * @throws Exception
     */
    public static String changeDerivedFieldToMaterialized(Long objId, Long colId, ZDBRequest request) throws Exception {
        // The default message is returned unchanged when the column has no CustomFormulaConfig,
        // meaning it is already stored rather than computed on the fly.
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        String res = "Given column is not a dynamic formula column";

        if (vc.getCustomFormulaConfig(colId) != null) {
            // Slot 19 of the column detail row holds the stored display formula and slot 2 the
            // column name. Both are fed back into addDerivedField so the formula itself stays the
            // same.
            Object[] colDet = vc.getViewColDetByColId(colId);
            String expr = (String) colDet[19];
            String fieldName = (String) colDet[2];
            // needMeterialitation=true makes addDerivedField force isFormulaDynamic to false, so
            // the column is rebuilt as a stored column and its values are computed into the table.
            addDerivedField(objId, fieldName, expr, colId, request, null, true, false);
            res = "Given column Converted as a materialized column";
        }
        return res;
    }

    public static boolean changeMaterializedFieldToOnTheFly(Long objId, Long colId, ZDBRequest request) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        // Acts only on stored columns, which have no CustomFormulaConfig. Re-saving with
        // isMigration=true sets one of the inputs that make isFormulaDynamic true. The method
        // returns whether a re-save happened.
        if (vc.getCustomFormulaConfig(colId) == null) {
            Object[] colDet = vc.getViewColDetByColId(colId);
            String expr = (String) colDet[19];
            String fieldName = (String) colDet[2];
            addDerivedField(objId, fieldName, expr, colId, request, null, false, false, true);
            return true;
        }
        return false;
    }

    /**
     * This method is used to update the column name in a disp Formula of a formula column on Column rename
     *
     * @param modColsMap
     * @param oldNewColsMap
     * @param request
     * @param tableId
     * @param viewId
     * @throws Exception
     */
    public static void handleColumnRename(HashMap modColsMap, HashMap oldNewColsMap, ZDBRequest request, Long tableId, Long viewId) throws Exception {
        // Query view names and filter criteria are updated only when some column really changed
        // its name. A failure in the filter update is logged and swallowed so the rename still
        // goes through. Derived display formulas are updated in every case.
        if (oldNewColsMap.size() > 0) {
            DesignViewController.updateQueryViewColNames(modColsMap, oldNewColsMap, request);
            try {
                ZDBFilterCriteriaUtil.updateFilterCriteriaColNamesOnColumnRename(viewId, modColsMap, oldNewColsMap, request);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while updating filter criteria column names on column rename", e);
            }
        }
        DesignViewController.updateDerivedDispFormula(modColsMap, tableId, viewId, request);
    }

    /**
     * Variant that carries a subtype and geo role. The changed-column list is passed as null, so
     * the call is treated as a root save.
     */
    public static void addDerivedField(Long viewId, String fieldName, String dispExpr, Long colId, ZDBRequest request, Object[] colInfo, Long subType, Integer geoRole) throws Exception {
        addDerivedField(viewId, fieldName, dispExpr, colId, request, colInfo, false, false, false, false, null , subType, geoRole);

    }

    public static void addDerivedField(Long viewId, String fieldName, String dispExpr, Long colId, ZDBRequest request, Object[] colInfo) throws Exception {
        logger.log(Level.INFO, "Formula Column Addition in Integration DB");
        addDerivedField(viewId, fieldName, dispExpr, colId, request, colInfo, false, false);
    }

    /**
     * Takes the migration and date-as-date flags from the options object. It never requests forced
     * storage or association in a child table.
     */
    public static void addDerivedField(Long viewId, String fieldName, String dispExpr, Long colId, ZDBRequest request, ZAFormulaSaveOptions options) throws Exception {
        addDerivedField(viewId, fieldName, dispExpr, colId, request, null, false, false, options.isMigration, options.datetoDateAsDateAllow);
    }

    public static void addDerivedField(Long viewId, String fieldName, String dispExpr, Long colId, ZDBRequest request, Object[] colInfo, boolean assocInChild) throws Exception {
        addDerivedField(viewId, fieldName, dispExpr, colId, request, colInfo, false, assocInChild);
    }

    public static void addDerivedField(Long viewId, String fieldName, String dispExpr, Long colId, ZDBRequest request, Object[] colInfo, boolean needMeterialitation, boolean assocInChild) throws Exception {
        addDerivedField(viewId, fieldName, dispExpr, colId, request, colInfo, needMeterialitation, assocInChild, false);
    }

    public static void addDerivedField(Long viewId, String fieldName, String dispExpr, Long colId, ZDBRequest request, Object[] colInfo, boolean needMeterialitation, boolean assocInChild, boolean isMigration) throws Exception {
        addDerivedField(viewId, fieldName, dispExpr, colId, request, colInfo, needMeterialitation, assocInChild, isMigration, false);
    }

    public static void addDerivedField(Long viewId, String fieldName, String dispExpr, Long colId, ZDBRequest request, Object[] colInfo, boolean needMeterialitation, boolean assocInChild, boolean isMigration, boolean datetoDateAsDateAllow) throws Exception {
        addDerivedField(viewId, fieldName, dispExpr, colId, request, colInfo, needMeterialitation, assocInChild, isMigration, datetoDateAsDateAllow, null);
    }

    /**
     * A null modifiedColIdList marks the call as a root save. Only recursive calls from
     * validateAndUpdateChildFormulasAndQueryTables pass a list.
     */
    public static void addDerivedField(Long viewId, String fieldName, String dispExpr, Long colId, ZDBRequest request, Object[] colInfo, boolean needMeterialitation, boolean assocInChild, boolean isMigration, boolean datetoDateAsDateAllow, ArrayList<Long> dependentQueryTblIds) throws Exception {
        // Passes -1L as the subtype and null as the geo role, which are the defaults the main
        // implementation expects.
        addDerivedField(viewId, fieldName, dispExpr, colId, request, colInfo, needMeterialitation, assocInChild, isMigration, datetoDateAsDateAllow, dependentQueryTblIds, -1L, null);
    }

    /**
     * Main save path for a formula column; colId -1 means a new column. Steps run in order: parse
     * and validate, probe the result type, choose stored or on-the-fly mode, write metadata
     * through addField, recompute stored values, rename references, and for on-the-fly formulas
     * re-save dependents and query tables.
     */
    public static void addDerivedField(Long viewId, String fieldName, String dispExpr, Long colId, ZDBRequest request, Object[] colInfo, boolean needMaterialisation, boolean assocInChild, boolean isMigration, boolean datetoDateAsDateAllow, ArrayList<Long> modifiedColIdList, Long subType, Integer geoRole) throws Exception {

        // Aggregate formulas, flagged by the ISAGGREGATE request parameter or attribute, are
        // handed off entirely and none of the logic below runs.
        boolean isAggregate = isAggregate(request);
        if (isAggregate) {
            ZDBAggregateFormula.addAggregateFormula(viewId, fieldName, dispExpr, colId, request, assocInChild, subType);
            return;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
        Object[] viewDet = vc.viewDet;
        // Strips the enclosing characters from the stored table name so it can be used directly in
        // generated SQL.
        String tableName = ZDBGeneralUtil.removeFirstAndLastCharsIfStrIsEnclosed((String) viewDet[0]);
        Long tableId = (Long) viewDet[4];
        String tableDisplayName = viewDet[1].toString();
        // With ONLYRENAME set, the method still parses and validates the formula, but then only
        // renames the column and returns before any storage change.
        boolean isOnlyRename = request.getBooleanParam("ONLYRENAME", false);
        String oldFieldName = request.getParam("OLDFIELDNAME");
        HashMap modColsMap = new HashMap();
        HashMap oldNewColsMap = new HashMap();
        modColsMap.put(colId, fieldName);
        List qtRefList = new ArrayList();
        Long dbId = (Long) viewDet[6];
        boolean isVWUser = ColDBAdminUtil.isVWUser(dbId, request);
        // Stored on the request because parseExpression reads this attribute when it meets the
        // mode function in an aggregate formula.
        request.setAttribute("IS_VECTORWISE_USER", ColDBAdminUtil.isVectorwiseUser(dbId, request));
        // When the caller gave no old name and an existing column is being saved under a different
        // name, the current name is read from the view so references can be renamed. Both
        // conditions are always evaluated because of the non-short-circuit &.
        if (((oldFieldName == null) & (colId != -1)) && !(fieldName.equals(vc.getViewColDetByColId(colId)[2]))) {
            oldFieldName = vc.getViewColDetByColId(colId)[2].toString();
        }
        if (oldFieldName != null) {
            oldNewColsMap.put(oldFieldName, new String[]{tableDisplayName, fieldName});
        }
        // True for a top-level save. Only the root validates and re-saves query tables, once all
        // recursive child saves are done.
        boolean isRootParent = modifiedColIdList == null ? true : false;
        // createdtime() and tabledatamodifiedtime() must be the whole formula. For example,
        // "createdtime()+1" is rejected here.
        if (isSudoFunctionInvolvedwithOther(dispExpr)) {
            throw new ZDBException(ZDBMetaDataErrorCodes.SUDO_FORMULA_ALONG_WITH_OTHERS, null, null);
        }
        // Each table may hold at most one column per pseudo function, so a second createdtime()
        // column is refused.
        if (isSudoFunctionSecondTime(dispExpr, vc, colId)) {
            throw new ZDBException(ZDBMetaDataErrorCodes.SUDO_FORMULA_ALREADY_PERSIST, null, null);
        }
        // parsedDet slots used below: 0 executable expression, 1 script function text, 2
        // referenced column ids, 3 dynamic-function flag, 8 convert target type, 14 formula with
        // variables rewritten, 15 PII flag, 16 more than one top-level element. The last argument
        // turns on SQL-parser validation.
        Object[] parsedDet = getOriginalExpression(viewId, colId, dispExpr, request, assocInChild, true);
        // Continues with the formula as rewritten by the parser, where each quoted VAR_ reference
        // has become its ${name} form, so that form is what gets stored.
        dispExpr = (String) parsedDet[14];
        ZDBMetaDataUtil.validateColumn(vc, colId, fieldName);
        // The parser's dynamic flag is also forced true when the formula refers to an aggregate
        // formula column. Such formulas are refused here because this path is for row-level
        // formulas only.
        boolean isAggFunc = (Boolean) parsedDet[3];
        if (isAggFunc == true) {
            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_NON_AGG_ONLY, null, null);
        }
        ArrayList<Long> colIdsList = new ArrayList<>();
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbId, request);
        // Lower-cased so the case-sensitive substring test in isFormulaNeedPhysical matches any
        // spelling of createdtime( or modifiedtime(.
        boolean isFormulaNeedPhysical = isFormulaNeedPhysical(dispExpr.toLowerCase());
        boolean isCurrentDateInvolved = isCurrTimeStampFnInvolved(dispExpr, (ArrayList) parsedDet[2], vc);
        Long rowCount = (Long) SQLQueryAPI.getFirstValue("ZRTableResourceRowCount", new Object[][]{{"OBJID", viewId}}, null);
        // A formula that depends on the current time cannot take part in table relations, because
        // its value changes on every read. If the column has any relations, the save fails.
        if (isCurrentDateInvolved) {
            List<Long> relIdsInvolved = ZRRelationUtil.getRelations(dbId, tableId, colId, request);
            if (!relIdsInvolved.isEmpty()) {
                throw new ZDBException(ZDBMetaDataErrorCodes.DYNAMIC_LOOKUP);
            }
        }
        // True only when a stored row count exists and exceeds the limit (default 1000000) and the
        // database owner is not on the opt-out list. For example, 1500000 rows gives true, while a
        // missing count gives false.
        boolean canBeDynamicBasedOnRowCountAndOwner = rowCount != null && (rowCount > Long.parseLong(ZDBGlobalSettings.get("zr.materialized.custom.formula.table.row.limit", "1000000"))) && !ZDBGlobalSettings.isNewImplmn(ZDBSecurityAPI.getDBOwnerZUID(dbId, request), "zdb.isformuladynamic.disable.users");
        // Any one reason is enough to compute on the fly: the database property, a referenced
        // on-the-fly column, current-time functions, a view of type 1, a migration, or a large
        // table.
        boolean isFormulaDynamic = getIsFormulaDynamic(dbId, request) || isParentDynamic((ArrayList) parsedDet[2], vc) || isCurrentDateInvolved || (Integer) viewDet[8] == 1 || isMigration || canBeDynamicBasedOnRowCountAndOwner;
        // Views of type 1 cannot hold createdtime or modifiedtime formulas, because those need
        // stored values.
        if ((Integer) viewDet[8] == 1 && isFormulaNeedPhysical) {
            throw new ZDBException(ZDBMetaDataErrorCodes.TABLE_ASSOCIATED_FORMULA_NOT_ALLOWED_IN_TABULERVIEW, null, null);
        }
        // Pseudo time functions, an explicit storage request, or mean( all override the dynamic
        // decision, because their values must be stored.
        if (isFormulaDynamic && (isFormulaNeedPhysical || needMaterialisation || dispExpr.replaceAll(" ", "").toLowerCase().contains("mean("))) {
            isFormulaDynamic = false;
        }

        if (isOnlyRename) {
            if (modColsMap.size() > 0) {
                handleColumnRename(modColsMap, oldNewColsMap, request, tableId, viewId);
            }
            renameColumn(colId, request, viewId, tableId, tableName, viewDet);
            return;
        }
        List dependentList = null;
        String expr = (String) parsedDet[0];   //formula in exe form
        // Wraps an on-the-fly expression of several top-level elements in parentheses when the
        // parser utility reports it is needed. It is later substituted into larger expressions, so
        // "a+b" used inside "x*F" becomes "x*(a+b)".
        if (ZDBGlobalSettings.get("zdb.onthefly.add.paranthesis", "true").equals("true") && isFormulaDynamic && (Boolean) parsedDet[16] && ZDBFormulaParserUtil.isParanthesisNeeded(expr)) {
            expr = "(" + expr + ")";
        }
        String dervJSFn = (String) parsedDet[1];
        ArrayList refColIdList = (ArrayList) parsedDet[2];
        // A formula may not refer to another column whose formula uses aggregate or stat
        // functions.
        checkAggOrStatColumn(vc, refColIdList);
        String datatype = null;
        Long oldSubType = null;
        Integer oldGeoRole = null;
        Long newSubType = null;
        if (subType != -1) {

        }
        String convertDataType = null;
        String oldDatatype = null;
        // Inlines every on-the-fly formula the expression refers to, so the type probe and value
        // updates work on real table columns.
        String queryExpr = getExpressionWithDynamicFormula(vc, expr, request);
        // Disables columnar validation for the rest of this request, including recursive saves and
        // the query-table validation read later.
        if (datetoDateAsDateAllow && request.getAttribute("DISABLE_COLDB_VALIDATION") == null) {
            request.setAttribute("DISABLE_COLDB_VALIDATION", "true");
        }
        try {
            // Stat formulas are refused on remote databases and are always stored. Their type is
            // probed with the stat function names removed, leaving only the parenthesised
            // argument.
            if (isStatFuncPresent(expr, true)) {
                if (isRemoteDB) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{""}, null);
                }
                isFormulaDynamic = false;
                expr = expr.toLowerCase();
                String newExpr = expr.replace(STATS_MODE, "");
                newExpr = newExpr.replace(MEDIAN, "");
                datatype = getExprTargetType(newExpr, tableName, dispExpr, request, dbId);
            } else {
                datatype = getExprTargetType(queryExpr, tableName, dispExpr, request, dbId);

            }
        } catch (ZDBException ze) {
            // In a recursive child save, an invalid formula is re-raised as a child failure naming
            // the child field, so the user can see which dependent formula broke.
            if (!isRootParent && (ze.errCode == ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA)) {
                throw new ZDBException(CHILD_FORMULA_COLUMN_VALIDATION_FAILURE, new Object[]{fieldName}, ze);
            }
            throw ze;
        }
        logger.log(Level.INFO, "Validated Formula {0}", String.valueOf(colId));
        // Treats a TIMESTAMPTZ result as TIMESTAMP, so the date mapping below only needs to handle
        // one name.
        datatype = datatype.equalsIgnoreCase("TIMESTAMPTZ") ? "TIMESTAMP" : datatype;
        if (parsedDet[8] != null) {
            convertDataType = (String) parsedDet[8];
        }
        // tabledatamodifiedtime() always yields DATETIME and is always computed on the fly,
        // whatever was decided above.
        if (isTableModifiedtimeFuncPresent(dispExpr)) {
            if ((Integer) viewDet[8] == 1) {
                throw new ZDBException(ZDBMetaDataErrorCodes.TABLE_ASSOCIATED_FORMULA_NOT_ALLOWED_IN_TABULERVIEW, null, null);
            }
            datatype = "DATETIME";
            isFormulaDynamic = true;
        }
        if (colId != -1) {
            Object[] colDetails = ZDBMetaDataUtil.getColDetails(colId);
            oldSubType = (Long) colDetails[2];
            oldDatatype = (String) colDetails[0];
            newSubType = ZDBUserDefinedTypeAPI.getDefaultSubType(datatype);
            // Keeps the old subtype when the change is only between DATE and DATE_AS_DATE, or
            // during a date-as-date migration, so such edits do not count as a type change.
            if ((oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() && newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) || (oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()) || (request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE"))) {
                newSubType = oldSubType;
            }
            // On-the-fly date results are typed DATE_AS_DATE, because no epoch-millisecond column
            // stores them.
            if (isFormulaDynamic && newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()) {
                newSubType = ZDBUserDefinedTypeAPI.DATE_AS_DATE;
            }
            if ((request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) && newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()) {
                newSubType = ZDBUserDefinedTypeAPI.DATE_AS_DATE;
            }
            colIdsList.add(colId);
            // Conversion is allowed when the subtype is unchanged or when the subtype rules permit
            // it even if views use the column.
            Boolean allowConversion = (newSubType.equals(oldSubType)) ? true : ZDBSubDataTypes.isConversionAllowedEvenIfUsedInViews(oldSubType, newSubType);
            String sql = SQLQueryAPI.getSQLString("ZDBGetQueryTableRefDetails", new Object[][]{{"COLIDS", colIdsList}});
            qtRefList = SQLQueryAPI.getAsListOfArray(sql, null);
            if (!allowConversion) {
                // When the type cannot change, references are checked: by default through
                // checkReferences. Otherwise any referring query tables are listed in the error,
                // for example names "T1" and "T2" give "T1,T2".
                if (Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.cus.formula.ref.check", "true"))) {
                    String refStr = DesignViewController.checkReferences(colId, request, new HashMap<String, ArrayList>(), false);
                    refStr = EscapeUtil.escSplCharsAsHTML(refStr);
                    if (refStr != null) {
                        throw new ZDBException(ZDBQueryTableErrorCodes.REFERENCE_EXISTS, new Object[]{refStr}, null);
                    }
                } else if (qtRefList.size() > 0) {
                    String refTables = "";
                    for (int i = 0; i < qtRefList.size(); i++) {
                        refTables += ((i == 0) ? "" : ",");
                        Object[] refList = (Object[]) qtRefList.get(i);
                        refTables += refList[0].toString();
                    }
                    throw new ZDBException(ZDBMetaDataErrorCodes.DTCHANGE_EDIT_FORMULA, new Object[]{((Object[]) qtRefList.get(0))[1].toString(), refTables}, null);
                }
                // Slots 53 and 54 of the view column row name the parent table and column of a
                // lookup. The new subtype must still be compatible with the parent column's
                // subtype in slot 17.
                Object[] viewColInfo = vc.viewColsMap.get(colId);
                String parentTableName = (String) viewColInfo[53];
                if (parentTableName != null) {
                    Long parentTableObjId = ZDBCacheAPI.getDBConfig(dbId, request).getGraphModel().getTableObjIdFromTblName(parentTableName);
                    ViewConfig viewConf = ZDBCacheAPI.getConfig(parentTableObjId, request);
                    Long parentColId = ViewConfigUtil.getColumnIdFromColumnName(viewConf, (String) viewColInfo[54]);
                    Long parentType = (Long) viewConf.viewColsMap.get(parentColId)[17];
                    if (!(DesignViewController.isLookupAllowed(newSubType, parentType))) {
                        throw new ZDBException(ZDBMetaDataErrorCodes.INCOMPATIBLE_LOOKUP_ON_DATATYPE_CONVERSION, new Object[]{ZDBUserDefinedTypeAPI.getSubTypeDispName(newSubType), ZDBUserDefinedTypeAPI.getSubTypeDispName(parentType)}, null);

                    }
                }
            }
            // A stored column that query tables refer to changes their data, so those tables are
            // flagged for refresh. On-the-fly columns are handled by the cascade at the end
            // instead.
            if (qtRefList.size() > 0 && (!isFormulaDynamic)) {
                ZDBDataAPI.setQueryTableAsNeedsRefresh(colIdsList, viewId, request, (Long) viewDet[6]);
            }
            CustomFormulaConfig cfc = vc.getCustomFormulaConfig(colId);
            // Decides the mode again for existing columns. Storage is forced by pseudo time
            // functions (tabledatamodifiedtime excluded, since "modifiedtime(" also matches it),
            // explicit storage, or stat functions. Otherwise a column that is already on the fly
            // stays on the fly.
            if ((isFormulaNeedPhysical && !isTableModifiedtimeFuncPresent(dispExpr)) || needMaterialisation || isStatFuncPresent(expr, true)) {
                isFormulaDynamic = false;
            } else {
                isFormulaDynamic = isFormulaDynamic || canBeDynamicBasedOnRowCountAndOwner || cfc != null;
            }
            // Drill-down settings on the column are deleted only for a real subtype change. The
            // DATE and DATE_AS_DATE switch is ignored.
            if (!oldSubType.equals(newSubType) && !((oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue() && newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue()) || (oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE_AS_DATE.longValue() && newSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()))) {
                ZDBDrillDownController.deleteDrillByColId(colId, dbId, request);
            }
        }
        // A date result for a stored legacy DATE column, or any date result when date-as-date is
        // off, is stored as epoch milliseconds. PostgreSQL builds use EXTRACT(EPOCH ...) for
        // created and modified time formulas; other cases use UNIX_TIMESTAMP. Migration, remote
        // databases and tabledatamodifiedtime are exempt.
        if (!(request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) && (datatype.toLowerCase().equals("date") || datatype.toLowerCase().equals("timestamp") || datatype.toLowerCase().equals("datetime") || datatype.toLowerCase().equals("timestamptz")) && !(isRemoteDB)) {
            if ((!ZDBGeneralUtil.isDateAsDateEnabled()) || (!(isFormulaDynamic) && (oldSubType != null && oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue()))) {
                if (isTableModifiedtimeFuncPresent(dispExpr)) {
                } else {
                    if (ZDBGeneralUtil.isPGBuild() && (dispExpr.contains("createdtime") || dispExpr.contains("modifiedtime"))) {
                        expr = "EXTRACT(EPOCH from " + expr + ") * 1000";
                        queryExpr = "EXTRACT(EPOCH from " + queryExpr + ") * 1000";

                    } else {
                        expr = ("UNIX_TIMESTAMP(" + expr + ") * 1000");
                        queryExpr = ("UNIX_TIMESTAMP(" + queryExpr + ") * 1000");
                    }
                }
            }
        }
        // addField writes the metadata and any table change and returns the physical column name,
        // which is used as the key for value updates.
        String dbColName = addField(viewId, tableId, tableName, fieldName, datatype, expr, dispExpr, dervJSFn, colId, refColIdList, request, (Integer) viewDet[8], (Long) viewDet[9], colInfo, convertDataType, isFormulaDynamic, dbId, oldSubType, oldGeoRole, datetoDateAsDateAllow, oldDatatype, (Boolean) parsedDet[15]);
        Long parentViewId = (Long) viewDet[9];
        boolean isParentView_A_Qt = false;
        if (parentViewId != null) {
            // A parent view of type 6 makes the value update below run in its own new transaction.
            isParentView_A_Qt = ((Integer) ZDBCacheAPI.getConfig(parentViewId, request).viewDet[8] == 6) ? true : false;
        }
        // Maps physical column names to the SQL that recomputes them. It stays empty for the
        // column itself when the formula is computed on the fly.
        LinkedHashMap map = new LinkedHashMap();
        if (!isFormulaDynamic) {
            map.put(dbColName, expr);
        }
        // Stat functions are tested before aggregate functions because their names are also in
        // AGGFUNCLIST and would otherwise take the aggregate path.
        if (isStatFuncPresent(expr, true)) {
            ZDBDataAPI.updateStatDerivedColumnValues(tableName, map);
        } else if (isAggreateFuncPresent(expr, true)) {
            ZDBDataAPI.updateAggDerivedColumnValues(tableName, map);
            ColDBAdminUtil.setAttributeIfVWUser(dbId, request);
            ZDBCacheAPI.setDDLModified(viewId, request, false);
        } else {
            if (!isFormulaDynamic) {
                // Replaces the entry under the same key with the inlined query expression, so
                // stored values are computed from real columns only.
                map.put(dbColName, queryExpr);
            }
            LinkedHashMap<String, String> formulaMap = new LinkedHashMap<String, String>();
            ArrayList<Object[]> dervColsList = ZDBDataAPI.getDervColsForTable((Long) vc.viewDet[4]);
            String getDependentColumns = SQLQueryAPI.getSQLString("ZDBGetDependentColumns", new Object[][]{{"COLID", colId}});
            dependentList = SQLQueryAPI.getAsList(getDependentColumns, 1, null);
            // Expands dependentList in place to every direct and indirect dependent, and fails on
            // a cycle back to colId.
            findDependentColumns(colId, dependentList);
            // Dependent stored formula columns are recomputed in the same update. Each entry holds
            // the name in slot 0, the expression in slot 1 and the id in slot 2. A name's tail
            // after its first two characters is compared with a dependent id, so a tail "123"
            // matches id 123.
            for (int i = 0; i < dervColsList.size(); i++) {
                String colName = (String) dervColsList.get(i)[0];
                String expression = (String) dervColsList.get(i)[1];
                CustomFormulaConfig cfc = vc.getCustomFormulaConfig((Long) dervColsList.get(i)[2]);
                if (!isStatFuncPresent(expression, true) && !isAggreateFuncPresent(expression, true) && cfc == null) {
                    for (int j = 0; j < dependentList.size(); j++) {
                        Long column = (Long) dependentList.get(j);
                        if (column.toString().equals(colName.substring(2))) {
                            expression = getExpressionWithDynamicFormula(vc, expression, request);
                            formulaMap.put(colName, expression);
                        }
                    }
                }
            }
            map.putAll(formulaMap);
            // True only during a date-as-date migration when the subtype is unchanged. When true,
            // no values are recomputed.
            boolean updateAllow = newSubType != null && oldSubType != null && (newSubType.equals(oldSubType)) && (request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE"));
            if (isParentView_A_Qt && !updateAllow) {
                ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
                    @Override
                    public boolean executeCode(Object callBackData) throws Exception {
                        ZDBDataAPI.updateDerivedColumnValues(tableName, map, null);
                        return true;
                    }

                };
                ZDBPackageAccessUtil.invokeInNewTransaction(iit, null);
            } else if (!updateAllow) {
                try {
                    ZDBDataAPI.updateDerivedColumnValues(tableName, map, null);
                } catch (ZDBSQLException sqlEx) {
                    // Database error 1411 from the update is reported as an invalid STR_TO_DATE
                    // format. Any other SQL error is thrown unchanged.
                    if (sqlEx.getErrorCode() == 1411) {
                        throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_STR_TO_DATE_INVALID_FORMAT, null, null);
                    }
                    throw sqlEx;
                }
            }
        }
        // modColsMap always holds colId mapped to fieldName, so reference renaming runs on every
        // full save.
        if (modColsMap.size() > 0) {
            handleColumnRename(modColsMap, oldNewColsMap, request, tableId, viewId);
        }
        boolean isColumnReferredInQueryTables = qtRefList.size() > 0;
        // Only on-the-fly formulas cascade: the root creates the shared list, and every column
        // referred to by query tables is added so the root can validate those tables once.
        if (isFormulaDynamic) {
            if (isRootParent) {
                modifiedColIdList = new ArrayList<>();
            }
            if (isColumnReferredInQueryTables) {
                modifiedColIdList.add(colId);
            }
            boolean value = true;
            // During a date-as-date migration the cascade counts as permitted when a global switch
            // is on, the user's id is in the #-delimited list, or the stored start time is not
            // older than the data modification time and the lock allows it. If permitted, the
            // current time is saved afterwards.
            if (request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) {
                value = DBLocking.isDateMigIsAllowed(viewId);
                Long dataModTime = ZACustomSortCacheAPI.getDataModTime(viewId);
                String startValue = RedisAPI.get(RedisConstants.GENERAL, "DATEMIGRATIONDATAMODTIME" + viewId);
                value = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.date.as.date.mig.dblocking.enable", "false")) || ZDBGlobalSettings.get("zdb.date.as.date.mig.dblocking.users.enable", "").contains("#"+ZDBSecurityAPI.getZUID()+"#") || ((startValue != null && Long.valueOf(startValue) >= dataModTime) && value);

            }
            validateAndUpdateChildFormulasAndQueryTables(dependentList, colId != -1, dbId, vc, request, modifiedColIdList, isRootParent, isVWUser, isMigration);
            if (request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE") && value) {
                RedisAPI.set(RedisConstants.GENERAL, "DATEMIGRATIONDATAMODTIME" + viewId, Long.toString(System.currentTimeMillis()));
            }
        }
        // Queues regeneration of the database's generated data at medium priority after every
        // completed save.
        SRLDataGenerationThread.addDbIdToSRLGenQueue(dbId, null, SRLDataGenerationThread.MEDIUM_PRIORITY);
    }

    /**
     * Re-saves each dependent formula with isMigration=true and the shared changed-column list, so
     * each child is computed on the fly and is not a root. Only when updateQueryTable (the root
     * flag) is set are the gathered query tables validated and re-saved.
     */
    private static void validateAndUpdateChildFormulasAndQueryTables(List dependentList, boolean updateInvolvedColumns, long dbId, ViewConfig vc, ZDBRequest request, ArrayList<Long> modifiedColIdList, boolean updateQueryTable, boolean isVWUser, boolean isMigration) throws Exception {
        if (updateInvolvedColumns) {
            for (Object o : dependentList) {
                Long depColId = Long.parseLong(o.toString());
                Object[] colDet = vc.getViewColDetByColId(depColId);
                // Slot 2 is the dependent's column name and slot 19 its display formula. The
                // recursion passes no colInfo and no forced storage.
                addDerivedField(Long.valueOf(vc.viewId), colDet[2].toString(), colDet[19].toString(), depColId, request, null, false, false, true, false, modifiedColIdList);
            }
        }

        if (updateQueryTable) {
            ArrayList<Long> dependentQueryTblIds = new ArrayList<>();
            validateInvolvedQueryTables(request, dbId, modifiedColIdList, dependentQueryTblIds, isVWUser);
            updateQueryTableConvQuery(request, vc.getDBID(), dependentQueryTblIds, isMigration);
        }
    }

    /*
     * Gather all Query Table Details involved with Modified fid list and Validate all the queries.
     */
    @SuppressWarnings("unchecked")
    private static void validateInvolvedQueryTables(ZDBRequest request, long dbId, ArrayList modifiedColIdList, ArrayList<Long> dependentQueryTblIds, boolean isVWUser) throws Exception {
        // Each query table is validated on its own. Failures are counted and named rather than
        // thrown at once, so the single error at the end lists every failing table.
        int count = 0;
        ArrayList<String> errorQTList = new ArrayList<>();
        try {
            // With no changed columns there is nothing to look up, so no query is run.
            if (modifiedColIdList.isEmpty()) {
                return;
            }
            String sql = SQLQueryAPI.getSQLString("ZDBGetDependentQueryTblDetails", new Object[][]{{"COLIDS", modifiedColIdList.toArray()}});
            ArrayList<Object[]> qTDetails = SQLQueryAPI.getAsListOfArray(sql, null);
            if (!qTDetails.isEmpty()) {
                for (Object[] arr : qTDetails) {
                    try {
                        // Validation runs only when the fallback-disable setting is true and
                        // DISABLE_COLDB_VALIDATION is not "true". Boolean.parseBoolean on a
                        // missing attribute gives false, so an unset attribute means validate.
                        // Slot 3 of each row decides whether that table is checked.
                        if (Boolean.parseBoolean(ZDBGlobalSettings.get("queryTable.mysql.fallback.disable", "true")) && (!Boolean.parseBoolean((String) request.getAttribute("DISABLE_COLDB_VALIDATION")))) {
                            if ((Boolean) arr[3]) {
                                logger.log(Level.INFO, "Validating involved query Table {0}", String.valueOf(arr[0]));
                                String convSql = ZohoDBConversion.getLimitAppendedConvSql(request, dbId, arr[1].toString());
                                if (isVWUser) {
                                    ColDBQueryAPI.validateCustomAndAggregateFormulas(dbId, request, convSql);
                                }
                            }
                        }
                        // A table id is collected only when its validation did not throw, so
                        // failing tables are never re-saved.
                        dependentQueryTblIds.add((Long) arr[0]);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception :", e);
                        count += 1;
                        errorQTList.add(arr[2].toString());
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating Query Tables involving Formula Column", e);
            throw e;
        }
        // Failure names are joined without list brackets, so names A and B give "A, B" in the
        // error.
        if (count > 0 && !errorQTList.isEmpty()) {
            String errorList = errorQTList.toString();
            errorList = errorList.substring(1, errorList.length() - 1);
            throw new ZDBException(ZDBQueryTableErrorCodes.ZDB_QT_FAILURE_INVOLVING_FORMULA_COLUMN, new Object[]{errorList}, null);
        }
    }

    public static void updateQueryTableConvQuery(ZDBRequest request, long dbId, ArrayList<Long> dependentQueryTblIds, boolean isMigration) throws Exception {
        // An empty list returns at once, so neither the status update nor any queue entry is
        // written.
        if (dependentQueryTblIds.isEmpty()) {
            return;
        }
        String sql = null;
        try {
            // With the setting on, tables are flagged for re-save and a task of type 13 is queued
            // to run 2*60*1000 = 120000 ms later. Otherwise they are re-saved now.
            if (Boolean.valueOf(ZDBGlobalSettings.get("formulaColumn.validation.setNeedsResave", "false"))) {
                String rs = SQLQueryAPI.getSQLString("UpdateQtStatusFlagForObjIds", new Object[][]{{"QRYTBLIDS", dependentQueryTblIds}});
                SQLQueryAPI.executeUpdate(rs, null);
                logger.log(Level.INFO, "Setting QT Status Flag as resave for all immediate query tables");
                long clusterId = APIFactoryProvider.getThreadLocalAPI().getDBMasterId();
                JSONObject json = new JSONObject();
                json.put("OBJIDS", dependentQueryTblIds);
                json.put("DBID", dbId);
                json.put("ZUID", ZDBSecurityAPI.getDBOwnerZUID(dbId, request));
                json.put("ISMIGRATION", isMigration);
                json.put("DISABLE_COLDB_VALIDATION_IF_NEEDED", true);
                PregenUtil.addToPregenQueue(13, clusterId, json.toString(), System.currentTimeMillis() + (2 * 60 * 1000));
            } else {
                updateConvertedQueryForObjIds(dependentQueryTblIds, request, dbId, isMigration);
            }
            // Works on a copy so the caller's list is left as it was. Whatever ids the copy holds
            // after the child lookup are marked as needing refresh.
            ArrayList<Long> childObjIds = new ArrayList<>(dependentQueryTblIds);
            ZDBDataAPI.fetchAllChildQueryTableDetails(childObjIds, null, false);
            if (childObjIds.size() > 0) {
                ZohoDBConversion.setQueryTableNeedsRefresh(childObjIds);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while updating converted query: ", e.getCause());
            throw e;
        }
    }

    /**
     * Rebuilds each query table from its stored user SQL with a new ZohoDBConversion. Failures are
     * logged and not thrown, so one broken table does not stop the rest.
     */
    public static void updateConvertedQueryForObjIds(ArrayList<Long> qtObjIDs, ZDBRequest request, long dbId, boolean isMigration) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetUserQueries", new Object[][]{{"OBJIDS", qtObjIDs}});
        ArrayList<Object[]> qTDetails = new ArrayList<>();
        qTDetails = SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId));
        if (!qTDetails.isEmpty()) {
            for (Object[] arr : qTDetails) {
                long objID = Long.parseLong(arr[0].toString());
                ZohoDBConversion zDbConv = new ZohoDBConversion(request, dbId);
                zDbConv.objId = objID;
                String userSql = arr[1].toString();
                try {
                    zDbConv.createView(userSql, null, true, false, isMigration);
                    logger.log(Level.SEVERE, "Query Table Resave completed for DBID: {0} OBJID: {1}", new Object[]{dbId, objID});
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while re-saving query table of DB:{0} and OBJID:{1}", new Object[]{dbId, objID});
                    logger.log(Level.SEVERE, "Exception: ", e);

                }
            }
        }
    }

    public static void dateNewDatatypechangeMigSaveQTandFormula(long col, final ZDBRequest req, long obj) throws Exception {
        long objId1 = obj;
        long column = col;
        // The first row gives the view id (slot 0), the column name (slot 1) and the display
        // formula (slot 2) for the column. Without a row nothing is saved.
        String dataQuery = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColForQTDetails", new Object[][]{{"REFCOLS", col}});
        final Object[] data = SQLQueryAPI.getFirstResultAsArray(dataQuery, null);
        if (data != null) {
            ZDBPackageAccessUtil.invokeInNewTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction() {

                @Override
                public boolean executeCode(Object callBack) throws Exception {
                    // Re-saves in a new transaction with datetoDateAsDateAllow set, which also
                    // turns off columnar validation for the request.
                    addDerivedField((Long) data[0], data[1].toString(), data[2].toString(), column, req, null, false, false, false, true);
                    return true;
                }

            }, null);

        }
    }

    /**
     * A plain, case-sensitive substring test, so callers lower-case first. "modifiedtime(" also
     * matches inside "tabledatamodifiedtime(", which addDerivedField allows for separately.
     */
    public static boolean isFormulaNeedPhysical(String dispExpr) {
        if (dispExpr.contains("modifiedtime(") || dispExpr.contains("createdtime(")) {
            return true;
        }
        return false;
    }

    /**
     * checking for the isCurrentTimeStampFnInvolved
     *
     * @param dispExpr
     * @param refcols
     * @param vc
     * @return
     */
    public static boolean isCurrTimeStampFnInvolved(String dispExpr, ArrayList<Long> refcols, ViewConfig vc) throws Exception {
        // Checks the formula itself, then each directly referenced on-the-fly column's display
        // formula. Columns referenced only by those formulas are not examined here.
        String upCaseDispExp = dispExpr.toUpperCase();
        if (isCurrTimeStampFnInvolved(upCaseDispExp)) {
            return true;
        }
        for (int i = 0; i < refcols.size(); i++) {
            CustomFormulaConfig cfc = vc.getCustomFormulaConfig(refcols.get(i));
            if (cfc != null) {
                String formula = cfc.getDispActFormula().toUpperCase();
                if (isCurrTimeStampFnInvolved(formula)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * checking for the isCurrentTimeStampFnInvolved
     *
     * @param upCaseDispExp
     * @return
     */
    public static boolean isCurrTimeStampFnInvolved(String upCaseDispExp) {
        // Appends "(" to each name and searches the upper-cased text, so only call forms such as
        // "NOW(" match, not a column that merely shares the name.
        for (int index = 0; index < QueryTableUtil.curTimeStampFnList.size(); index++) {
            String fnName = QueryTableUtil.curTimeStampFnList.get(index) + "(";
            if (upCaseDispExp.contains(fnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * checking for the isParentDynamic
     *
     * @return
     */
    public static boolean isParentDynamic(ArrayList<Long> refcols, ViewConfig vc) throws Exception {
        // True as soon as any referenced column is computed on the fly, meaning it has a
        // CustomFormulaConfig.
        for (int i = 0; i < refcols.size(); i++) {
            CustomFormulaConfig cfc = vc.getCustomFormulaConfig(refcols.get(i));
            if (cfc != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * checking for the isSudoFunctionInvolvedwithOther
     *
     * @return boolean
     * @throws Exception exception
     */
    public static boolean isSudoFunctionInvolvedwithOther(String dispExpr) throws Exception {
        // Spaces are removed first. "createdtime()" is 13 characters and "tabledatamodifiedtime()"
        // is 23, so any longer text that contains one of them must hold something else. For
        // example, "createdtime()+1" has length 15 and returns true.
        String dispExp = dispExpr.replaceAll(" ", "");
        if ((dispExp.toLowerCase().contains("createdtime()") && dispExp.length() > 13) || (dispExp.toLowerCase().contains("tabledatamodifiedtime()") && dispExp.length() > 23)) {
            return true;
        }
        return false;
    }

    /**
     * Applies only when the formula is exactly one pseudo function. It looks for another column
     * (slot 0 id, slot 19 formula) with the same text, ignoring case but not spaces, and skips the
     * column being edited.
     */
    public static boolean isSudoFunctionSecondTime(String dispExpr, ViewConfig vc, long colId) throws Exception {
        if (dispExpr.replaceAll(" ", "").equalsIgnoreCase("createdtime()") || dispExpr.replaceAll(" ", "").equalsIgnoreCase("tabledatamodifiedtime()")) {
            List<Object[]> temp = vc.viewCols;
            for (int i = 0; i < temp.size(); i++) {
                long tempColId = (Long) temp.get(i)[0];
                String formula = (String) temp.get(i)[19];
                if (formula != null && formula.equalsIgnoreCase(dispExpr) && tempColId != colId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method is used to update tablemodifiedtime column
     *
     * @throws Exception
     */
    public static void updateTableModifiedTimeColumn(long colId) throws Exception {
        // The column id both fills the update template and builds the SQL adapter.
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateTableModifiedColValue", new Object[][]{{"COLID", colId}});
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(colId));
    }

    public static void updateTableModifiedTimeColumn(String colName, ViewConfig vc) throws Exception {
        // Resolves the column id from the column name via slot 0 of the meta model row, then runs
        // the same update as the id overload.
        long colId = (Long) vc.getColMetaModelByColName(colName)[0];
        String sql = SQLQueryAPI.getSQLString("ZDBUpdateTableModifiedColValue", new Object[][]{{"COLID", colId}});
        SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(colId));
    }

    /**
     * For a view of type 1, the base table's on-the-fly columns are inlined first. Each related
     * table is then processed in turn, so expansions build on earlier ones.
     */
    public static String getExpressionWithDynamicFormula(ViewConfig vc, String expression, ZDBRequest req) throws Exception {
        ZRGraphModel graphModel = vc.getGraphModel(req);
        String baseTableName = vc.getTableName();
        String tableName = baseTableName;
        String expr = expression;
        Object[] viewDet = vc.viewDet;
        if ((Integer) viewDet[8] == 1) {
            expr = expandExpression(expr, vc.viewCols, vc, tableName, baseTableName);
        }
        Iterator<String> ite = AnalysisConfigUtil.getRelatedTablesSet(tableName, graphModel).iterator();
        while (ite.hasNext()) {
            Object[] tabDet = graphModel.getTabDetByName(ite.next());
            ViewConfig tvc = ZDBCacheAPI.getConfig((Long) tabDet[3], req);
            tableName = tvc.getTableName();
            ArrayList<Object[]> viewCols = tvc.viewCols;
            expr = expandExpression(expr, viewCols, tvc, tableName, baseTableName);
        }
        return expr;
    }

    /**
     * Each on-the-fly column's expression name (slot 1) is replaced by its formula text.
     * Base-table columns match by bare name, and other tables' columns only as "table.column". The
     * name is used as a regular expression, while Matcher.quoteReplacement keeps "$" and "\" in
     * the formula literal.
     */
    public static String expandExpression(String expr, ArrayList<Object[]> viewCols, ViewConfig tvc, String tableName, String baseTableName) throws Exception {
        for (int i = 0; i < viewCols.size(); i++) {
            Object[] temp = viewCols.get(i);
            CustomFormulaConfig cfc = tvc.getCustomFormulaConfig((Long) temp[0]);
            if (cfc != null) {
                HashMap als = cfc.getAliasMap(tableName);
                String formula = ZDBFormulaParserUtil.getFormulaByAlias(cfc.getFormulaComponentList(), als);
                if (tableName.equals(baseTableName)) {
                    expr = expr.replaceAll((String) temp[1], Matcher.quoteReplacement(formula));
                } else {
                    expr = expr.replaceAll(tableName + "." + temp[1], Matcher.quoteReplacement(formula));
                }
            }
        }
        return expr;
    }

    public static boolean isCreatetimeFuncPresent(String userExpr) {
        // Whole-formula match ignoring spaces and case, so "CreatedTime ( )" returns true but
        // "createdtime()+1" does not.
        if (userExpr.replaceAll(" ", "").equalsIgnoreCase("createdtime()")) {
            return true;
        }
        return false;
    }

    public static boolean isTableModifiedtimeFuncPresent(String userExpr) {
        // Same whole-formula rule, so "TableDataModifiedTime ( )" returns true and any other
        // content returns false.
        if (userExpr.replaceAll(" ", "").equalsIgnoreCase("tabledatamodifiedtime()")) {
            return true;
        }
        return false;
    }
    /**
     * Returns an expression with columns including dynamic formula replaced with actual formula expression
     *
     * @param dynamicFormulaColumnMap
     * @param expression
     * @return actual formula expression
     * @throws Exception
     */
    public static String getExpressionWithDynamicFormula(Map<String, String> dynamicFormulaColumnMap, String expression) throws Exception {
        // Applies each map entry in the map's iteration order. Keys are used as regular
        // expressions over the whole expression.
        String expr = expression;
        Iterator i = dynamicFormulaColumnMap.keySet().iterator();
        while (i.hasNext()) {
            String columnName = (String) i.next();
            expr = expr.replaceAll(columnName, dynamicFormulaColumnMap.get(columnName));
        }
        return expr;
    }

    private static void renameColumn(Long colId, ZDBRequest req, Long viewId, Long tableId, String tableName, Object[] viewDet) throws Exception {
        // The new name is a required parameter of at most 100 characters. The description may be
        // absent.
        String colName = req.getRequiredParam("FIELDNAME", 100);
        String desc = req.getParam("DESCRIPTION");
        Object col_desc = desc != null ? desc : TemplateAPI.NULL_OBJECT;
        Long objId = viewId;
        // For a view of type 1 the column metadata belongs to the parent object, so that object's
        // rows are the ones edited.
        if ((Integer) viewDet[8] == 1) {
            objId = (Long) viewDet[9];
        }
        WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, req);
        Row colDet = null;
        Row r = new Row("ColumnDetails");
        r.set(1, colId);
        colDet = tableDet.getFirstRow("ColumnDetails", r);
        colDet.set(11, colName);
        colDet.set(8, desc);
        tableDet.updateRow(colDet);
        ZDBMetaDataUtil.validateColumns(tableDet, tableName, tableId);
        // Columns are validated against the table before the changed rows are written, and the
        // cache is then marked as changed in design but not in DDL.
        DataAccess.update(tableDet);
        ZDBCacheAPI.setDesignModifiedExceptDDL(viewId, req);
    }

    private static Boolean isAggregate(ZDBRequest req) {
        // The request parameter is read first; the attribute is a fallback for internal callers
        // that set a Boolean attribute rather than a parameter.
        boolean isAggregate = req.getBooleanParam("ISAGGREGATE", false);
        if (!isAggregate) {
            isAggregate = req.getAttribute("ISAGGREGATE") != null ? (Boolean) req.getAttribute("ISAGGREGATE") : false;
        }
        return isAggregate;
    }

    /**
     * Fails when the new formula refers to any column whose stored formula (slot 19) uses stat or
     * aggregate functions.
     */
    private static void checkAggOrStatColumn(ViewConfig vc, ArrayList refColIdList) {
        ArrayList<Object[]> viewCols = vc.viewCols;
        for (int i = 0; i < viewCols.size(); i++) {
            Object[] colRow = viewCols.get(i);
            String expresion = (String) colRow[19];
            if (expresion != null && (isStatFuncPresent(expresion, true) || isAggreateFuncPresent(expresion, true))) {
                Long columnId = (Long) colRow[0];
                if (refColIdList.contains(columnId)) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA_AGGREGATE_OR_STAT, null, null);
                }
            }
        }

    }

    public static boolean isAggreateFuncPresent(String expr, boolean isBraceNeeded) {
        // With isBraceNeeded the test looks for "name(", otherwise for the bare name. Matching is
        // by lower-cased substring.
        String brace = isBraceNeeded ? "(" : "";
        for (int i = 0; i < AGGFUNCLIST.size(); i++) {
            if (expr.toLowerCase().contains(AGGFUNCLIST.get(i) + brace)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStatFuncPresent(String expr, boolean isBraceNeeded) {
        String brace = isBraceNeeded ? "(" : "";
        for (int i = 0; i < STATFUNCLIST.size(); i++) {
            if (expr.toLowerCase().contains(STATFUNCLIST.get(i) + brace)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first list entry contained in the lower-cased text, with no "(" required.
     * "stddev_pop(x)" returns "std", since "std" comes first in the list. With no match the loop
     * leaves the last entry, "percentile", as the result.
     */
    public static String getAggFuncNameInExpr(String expr) {
        String funcName = null;
        for (int i = 0; i < AGGFUNCLIST.size(); i++) {
            funcName = AGGFUNCLIST.get(i);
            if (expr.toLowerCase().contains(funcName)) {
                return funcName;
            }
        }
        return funcName;
    }

    public static Object[] getOriginalExpression(Long objId, Long colId, String expr, ZDBRequest request, boolean assocInChild) throws Exception {
        // Skips the SQL-parser validation step.
        return getOriginalExpression(objId, colId, expr, request, assocInChild, false);
    }

    public static Object[] getOriginalExpression(Long objId, Long colId, String expr, ZDBRequest request, boolean assocInChild, boolean canValidationBeAllowed) throws Exception {
        boolean isIntegCopyReport = false;
        var origSelectQuery = (SelectQueryStatement) null;

        // Integration copy requests may skip SQL parsing, but only when the global setting allows
        // it.
        if (request != null && request.getAttribute("isIntegCopyReports") != null && Boolean.parseBoolean(ZDBGlobalSettings.get("za.can.skip.swissqlparsing.for.integration.setups", "false"))) {
            isIntegCopyReport = (boolean) request.getAttribute("isIntegCopyReports");
        }

        // The SQL parser validates the formula only when not an integration copy, not a
        // date-as-date migration, when the caller asks for it, and when the setting is on.
        // Otherwise origSelectQuery stays null.
        if (!isIntegCopyReport && (! (request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE"))) && canValidationBeAllowed && Boolean.parseBoolean(ZDBGlobalSettings.get("za.can.allow.swissqlparsing.for.table.formulas", "true"))) {
            origSelectQuery = validateAndGetSQSObjForFormulas(expr);

        }

        // Column maps are keyed by the lower-cased display name for the current table. Related
        // tables add "tabledisplayname.column" keys, so both plain and qualified references
        // resolve.
        HashMap<String, Object[]> colDetMap = getColDetails(objId, request);
        HashMap<String, Object[]> aggFormulaColDetMap = getAggFormulaColDetails(objId, request);
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(ZDBCacheAPI.getConfig(objId, request).getDBID(), request);
        Set<Long> relatedTablesSet = AnalysisConfigUtil.getRelatedTablesSet(objId, ZDBCacheAPI.getConfig(objId, request).getGraphModel(request));
        Iterator<Long> ite = relatedTablesSet.iterator();
        while (ite.hasNext()) {
            Long tObjID = ite.next();
            aggFormulaColDetMap.putAll(getAggFormulaColDetailsWithTableName(tObjID, request));
            colDetMap.putAll(getColDetailsWithTableName(tObjID, request));
        }
        return parseExpression(colDetMap, aggFormulaColDetMap, expr, objId, null, colId, request, assocInChild, isRemoteDB, origSelectQuery);
    }

    /**
     * Parses the formula with a timeout, attaches the function validation handler, and runs
     * toMySQLSelect. A ConvertException from that conversion is translated into a formula error.
     * The parsed statement is returned for parseExpression to reuse.
     */
    public static SelectQueryStatement validateAndGetSQSObjForFormulas(String formula) throws Exception {
        SwisSQLStatement origSwisStmt = null;
        var origSelectQuery = (SelectQueryStatement) null;
        var zdbconv = new ZohoDBConversion();

        try {
            String swissqlquery = formula.trim();
            new SwisSQLAPI().setFormulaString(swissqlquery);
            origSwisStmt = zdbconv.queryParseTimeOutCheck(swissqlquery, true);
            origSelectQuery = (SelectQueryStatement) origSwisStmt;
            origSelectQuery.setCanHandleFunctionArgumentsCountMismatch(Boolean.parseBoolean(ZDBGlobalSettings.get("za.querytable.argumentcount.error", "true")));
            FunctionValidateHandler fnValidateHandler = FormulaFunctionValidationHandler.getHandler();
            origSelectQuery.setValidationHandler(fnValidateHandler);
            origSelectQuery.setCanAllowBackTipInColumnName(false);
            origSelectQuery.toMySQLSelect();

            return origSelectQuery;
        } catch (ConvertException ce) {
            throw zdbconv.handleConvertException(ce, formula, "FORMULA");
        }
    }

    /**
     * Each entry holds: 0 column id, 1 expression name used in generated SQL, 2 subtype, 3 object
     * id, 4 table id, 5 table name, 6 PII flag, 7 display name. Keys are lower-cased display
     * names, so two names differing only in case share one key.
     */
    public static HashMap<String, Object[]> getColDetails(Long objID, ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objID, req);
        HashMap<String, Object[]> colDetMap = new HashMap<String, Object[]>();
        ArrayList viewCols = vc.viewCols;
        Long tableID = (Long) vc.viewDet[4];
        String tableName = (String) vc.viewDet[0];
        for (int i = 0; i < viewCols.size(); i++) {
            Object[] arr = (Object[]) viewCols.get(i);
            Object[] colDetArr = new Object[8];
            colDetArr[0] = arr[0];
            colDetArr[1] = arr[1];
            colDetArr[2] = arr[17];
            colDetArr[3] = objID;
            colDetArr[4] = tableID;
            colDetArr[5] = tableName;
            colDetArr[6] = arr[62];
            colDetArr[7]= arr[2];
            colDetMap.put(((String) arr[2]).toLowerCase(), colDetArr);
        }
        return colDetMap;
    }

    /**
     * Same layout as getColDetails, keyed as "tabledisplayname.column" in lower case for qualified
     * references from related tables.
     */
    private static HashMap<String, Object[]> getColDetailsWithTableName(Long objID, ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objID, req);
        HashMap<String, Object[]> colDetMap = new HashMap<String, Object[]>();
        ArrayList viewCols = vc.viewCols;
        Long tableID = (Long) vc.viewDet[4];
        String tableDispName = ((String) vc.viewDet[1]).toLowerCase();
        String tableName = (String) vc.viewDet[0];
        for (int i = 0; i < viewCols.size(); i++) {
            Object[] arr = (Object[]) viewCols.get(i);
            Object[] colDetArr = new Object[8];
            colDetArr[0] = arr[0];
            colDetArr[1] = arr[1];
            colDetArr[2] = arr[17];
            colDetArr[3] = objID;
            colDetArr[4] = tableID;
            colDetArr[5] = tableName;
            colDetArr[6] = arr[62];
            colDetArr[7]= arr[2];
            colDetMap.put(tableDispName.toLowerCase() + "." + ((String) arr[2]).toLowerCase(), colDetArr);
        }
        return colDetMap;
    }

    /**
     * Aggregate formula columns are mapped to their "F_" + id name, so id 42 gives "F_42". Slot 2
     * holds the subtype and slots 3 to 5 the object id, table id and table name.
     */
    private static HashMap<String, Object[]> getAggFormulaColDetails(Long objID, ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objID, req);
        HashMap<String, Object[]> aggFormulaColDetMap = new HashMap<String, Object[]>();
        ArrayList virtualCols = vc.virtualCols;
        for (int i = 0; i < vc.virtualCols.size(); i++) {
            Object[] arr = (Object[]) virtualCols.get(i);
            Object[] formulaColDetArr = new Object[6];
            formulaColDetArr[0] = arr[0];
            formulaColDetArr[1] = "F_" + arr[0];
            formulaColDetArr[2] = arr[17];
            formulaColDetArr[5] = vc.getTableName();
            formulaColDetArr[4] = vc.getTableId();
            formulaColDetArr[3] = objID;
            aggFormulaColDetMap.put(((String) arr[2]).toLowerCase(), formulaColDetArr);
        }
        return aggFormulaColDetMap;
    }

    /**
     * Same layout as getAggFormulaColDetails, keyed as "displayname.formulaname" in lower case.
     */
    private static HashMap<String, Object[]> getAggFormulaColDetailsWithTableName(Long objID, ZDBRequest req) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objID, req);
        HashMap<String, Object[]> aggFormulaColDetMap = new HashMap<String, Object[]>();
        String tableName = vc.getDisplayName();
        ArrayList virtualCols = vc.virtualCols;
        for (int i = 0; i < vc.virtualCols.size(); i++) {
            Object[] arr = (Object[]) virtualCols.get(i);
            Object[] formulaColDetArr = new Object[6];
            formulaColDetArr[0] = arr[0];
            formulaColDetArr[1] = "F_" + arr[0];
            formulaColDetArr[2] = arr[17];
            formulaColDetArr[5] = vc.getTableName();
            formulaColDetArr[4] = vc.getTableId();
            formulaColDetArr[3] = objID;
            aggFormulaColDetMap.put((tableName + "." + arr[2]).toLowerCase(), formulaColDetArr);
        }
        return aggFormulaColDetMap;
    }

    /**
     * A Compute call must be the only element and have exactly two arguments, the second a list
     * holding one usejoin call. The usejoin argument groups alternate: even groups must lie in the
     * current child or parent, odd groups add a new parent not yet used. Lookup columns are
     * refused. Returns true when a Compute was found.
     */
    private static boolean isValidCusJoinAggFormula(ArrayList exprList, HashMap<String, Object[]> colDetMap, Long curTableID) throws Exception {
        boolean custJoinFormula = false;
        Set<Long> invTableIdSet = new HashSet<Long>();
        invTableIdSet.add(curTableID);
        Long prevChild = curTableID;
        Long prevParent = curTableID;
        for (int i = 0, j = exprList.size(); i < j; i++) {
            Object obj = exprList.get(i);
            if (!(obj instanceof FunctionCalls)) {
                throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
            }
            FunctionCalls fn = (FunctionCalls) obj;
            if (fn.getFunctionName().equalsIgnoreCase("Compute")) {
                custJoinFormula = true;
                if (i != 0 || j > 1) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                }
                ArrayList args = fn.getFunctionArgs();
                if (args.size() != 2) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                }
                Object joinFnList = args.get(1);
                if (!(joinFnList instanceof ArrayList) || ((ArrayList) joinFnList).size() != 1) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                }
                Object joinFn = ((ArrayList) joinFnList).get(0);
                if (!(joinFn instanceof FunctionCalls) || !((FunctionCalls) joinFn).getFunctionName().equalsIgnoreCase("usejoin")) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                }
                Iterator<ArrayList> fnArgIte = ((FunctionCalls) joinFn).getFunctionArgs().iterator();
                int colCount = 0;
                while (fnArgIte.hasNext()) {
                    Iterator colIte = fnArgIte.next().iterator();
                    while (colIte.hasNext()) {
                        // Join columns must resolve through the same lower-cased, unquoted keys as
                        // ordinary references. An unknown column fails as a parse error.
                        Object[] colDet = colDetMap.get(ZDBParseUtil.removeTableColQuotes(((String) colIte.next()).toLowerCase()));
                        if(colDet == null) {
                           throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR); 
                        }
                        Long tableId = (Long)colDet[4];

                        if (((Long) colDet[2]).longValue() == ZDBUserDefinedTypeAPI.REFCOL.longValue()) {
                            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA_LOOKUP, null, null);
                        } else if (colCount % 2 == 0) {
                            if (!(prevParent.equals(tableId)) && !(prevChild.equals(tableId))) {
                                throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                            } else {
                                prevChild = tableId;
                            }
                        } else {
                            prevParent = tableId;
                            if (invTableIdSet.contains(prevParent)) {
                                throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                            } else {
                                invTableIdSet.add(prevParent);                                
                            }
                        }
                    }
                    colCount++;
                }
                
            }
        }
        return custJoinFormula;
    }

    /**
     * Builds the parsed statement itself. A parse failure is logged, masked when the setting
     * allows, and parsing continues with a null statement instead of failing the caller.
     */
    public static Object[] parseExpression(HashMap<String, Object[]> colDetMap, HashMap<String, Object[]> aggFormulaColDetMap, String expr, Long objId, Long tableID, Long colId, ZDBRequest req, boolean isRemoteDB) throws Exception {
        var origSelectQuery = (SelectQueryStatement) null;
        try{
           origSelectQuery = FunctionCallExpList.generateSQSForFormulas(expr); 
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Incorrect Display Formula catched during CopyDB Action");
            if(Boolean.parseBoolean(ZDBGlobalSettings.get("za.allow.incorrect.display.formula.to.print.in.logs", "true"))) {
                logger.log(Level.SEVERE, ZDBGeneralUtil.getMaskedStringForLogging(expr));
            }
        }
        
        return parseExpression(colDetMap, aggFormulaColDetMap, expr, objId, tableID, colId, req, false, isRemoteDB, origSelectQuery);
    }

    public static Object[] parseExpression(HashMap<String, Object[]> colDetMap, HashMap<String, Object[]> aggFormulaColDetMap, String expr, Long objId, Long tableID, Long colId, ZDBRequest req, boolean assocInChild, boolean isRemoteDB, SelectQueryStatement origSelectQuery) throws Exception {
        // Eighteen slots, filled by the list-based overload. Slot 4 is not set by this class.
        Object[] parsedDet = new Object[18];
        Object[] parsedObj = new Object[2];
        ArrayList<String> allColInList = new ArrayList<String>();
        boolean isDynamicFunction;
        ArrayList exprList;

        try {
            parsedObj = FunctionCallExpList.parserHandlerWithFnInfo(origSelectQuery, expr);
            FunctionsInfo fi = (FunctionsInfo) parsedObj[0];
            isDynamicFunction = fi.isDynamicFunction();
            exprList = fi.getFunCallList();
            allColInList = fi.getColumnsList();
        } catch (ParseException e) {
            // Grammar errors become a formula parse error carrying a masked copy of the
            // expression. Token errors are first checked for unsupported characters in column
            // names.
            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR, null, e, ZDBGeneralUtil.getMaskedStringForLogging(expr));
        } catch (TokenMgrError err) {
            ZDBCommonExceptionAPI.checkAndThrowUnicodeParseError(err, ZDBCommonExceptionAPI.UNICODE_COLUMN_NAME_MSG, ZDBGeneralUtil.getMaskedStringForLogging(expr));
            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR, null, err, ZDBGeneralUtil.getMaskedStringForLogging(expr));
        }
        parseExpression(colDetMap, aggFormulaColDetMap, exprList, (ExpressionParser) parsedObj[1], parsedDet, expr, isDynamicFunction, objId, tableID, colId, req, assocInChild, isRemoteDB, allColInList);
        return parsedDet;
    }

    public static void parseExpression(HashMap<String, Object[]> colDetMap, HashMap<String, Object[]> aggFormulaColDetMap, ArrayList exprList, ExpressionParser parser, Object[] parsedDet, String expr, boolean isDynamicFunction, Long objId, Long curTableID, Long colId, ZDBRequest req, boolean assocInChild, boolean isRemoteDB, ArrayList<String> allColInList) throws Exception {
        ArrayList refColIdList = new ArrayList();
        List<Long> refTablesList = new ArrayList<Long>();
        Set<Long> involvedVariablesList = new HashSet<Long>();
        List<ZAPathRelInfo> invRelIDS = null;
        Set aggRefColIds = new HashSet();
        Map<Long, Long> aggRefColIdsTableMap = new HashMap<>();
        ArrayList specialJSFuncList = new ArrayList();
        specialJSFuncList.addAll(FunctionCalls.functions);
        specialJSFuncList.addAll(SPECIALJSFUNCLIST);
        StringBuilder buff = new StringBuilder();
        // Uses the parser's operator list when one exists, otherwise the default allowed
        // operators. These decide which tokens are never treated as function names.
        ArrayList operators = parser != null ? parser.getOperators() : ZAExprAggrOperation.ALLOWEDOPER;
        String expression = "";
        boolean conPiiCol = false;
        // Recorded in slot 16; addDerivedField uses it to decide whether an on-the-fly expression
        // needs parentheses.
        boolean addParanthesis = exprList.size() > 1;
        String exe_Exp = "";
        String fnExpr = "";
        ViewConfig vc = null;
        ZRRelationshipModel relModel = null;
        ZRGraphModel graphModel = null;
        String colList = "";
        Long zuId = null;
        boolean useSwisSQLParser = Boolean.parseBoolean(ZDBGlobalSettings.get("za.use.swissql.parser.for.formulas", "true"));
        HashMap<String, Long> varNameVsVarIdMap = new HashMap<>();
        HashMap<Long, String> varIdVsVarNameMap = new HashMap<>();
        // With an object id, the current table id is taken from the view, overriding any value
        // passed in, and the variable name/id maps are loaded for VAR_ references.
        if (objId != null) {
            vc = ZDBCacheAPI.getConfig(objId, req);
            relModel = vc.getRelationshipData(req);
            curTableID = (Long) vc.viewDet[4];
            graphModel = vc.getGraphModel(req);
            Long dbId = (Long) vc.viewDet[6];
            zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId, req);
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbId, req);
            ZRDBVarInfo variablesInfo = dbConfig.getZRDBVarInfo();
            varNameVsVarIdMap = variablesInfo.getVarNameLowerCaseVsVarId();
            varIdVsVarNameMap = variablesInfo.getVarIdVsVarName();
        }
        int size = exprList.size();
        // FunctionCalls are cloned because the loop below splices function tokens into exprList;
        // the display expression is rebuilt from the untouched copies.
        ArrayList dispExprList = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            Object obj = exprList.get(i);
            if (obj instanceof FunctionCalls) {
                dispExprList.add(((FunctionCalls) obj).clone());
            } else {
                dispExprList.add(obj);
            }
        }
        boolean needSaveFunc = parser != null ? parser.needSave() : false;
        String fnName = null;
        String prevElement = null;
        ArrayList args = null;
        for (int i = 0; i < exprList.size(); i++) {
            Object obj = exprList.get(i);
            if (obj instanceof FunctionCalls) {
                FunctionCalls fn = (FunctionCalls) obj;
                fnName = fn.getFunctionName();
                args = fn.getFunctionArgs();
                if (objId != null) {
                    // Outside aggregate formulas, mean, median and mode need an owner enabled by
                    // setting, and they make the formula non-dynamic.
                    if (!isAggregate(req) && (fnName.equalsIgnoreCase(MEDIAN) || fnName.equalsIgnoreCase("mean") || fnName.equalsIgnoreCase("mode"))) {
                        if (!isValidMeanMedianModeUser(zuId, colId)) {
                            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_AGG_ONLY, null, null);
                        }
                        isDynamicFunction = false;
                    }
                    // Reads the IS_VECTORWISE_USER attribute that addDerivedField sets. Mode in an
                    // aggregate formula is refused for those users.
                    if (isAggregate(req) && fnName.equalsIgnoreCase("mode") && ((boolean) req.getAttribute("IS_VECTORWISE_USER"))) {
                        throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                    }
                }
                // A Compute formula is checked for shape and must not be disabled by the AQL check
                // or by setting. The usejoin part is parsed recursively as if in a child table.
                // Slot 12 gets its tables, slot 13 is set to 1, and its columns and relations are
                // merged in.
                if ("Compute".equalsIgnoreCase(fnName)) {
                    if(!isValidCusJoinAggFormula(exprList, colDetMap, curTableID)){
                        throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                    }
                    if (graphModel != null && ZAQueryDataUtil.enableAQL(ZRGraphUtil.getDBID(graphModel), req)) {
                        throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                    }
                    if (Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.disable.computeUseJoin", "false"))) {
                        throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                    }
                    Object[] useJoinParseDet = new Object[18];
                    parseExpression(colDetMap, aggFormulaColDetMap, (ArrayList) args.get(1), parser, useJoinParseDet, expr, true, objId, curTableID, colId, req, true, isRemoteDB, allColInList);
                    // A usejoin that would need association with a child table (slot 11 set) is
                    // not allowed.
                    if (useJoinParseDet[11] != null) {
                        throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                    }
                    parsedDet[12] = useJoinParseDet[9];
                    parsedDet[13] = 1;
                    refColIdList.addAll((ArrayList) useJoinParseDet[2]);
                    invRelIDS = (List<ZAPathRelInfo>) useJoinParseDet[10];
                }
                try {
                    // getDBExpr returns the expression tree in slot 0 and a need-save flag in slot
                    // 1. The function's flattened tokens replace it at index i, so the same
                    // iteration goes on with the function's first token.
                    Object[] exprObj = fn.getDBExpr();
                    needSaveFunc |= (Boolean) exprObj[1];
                    ArrayList expList = (ArrayList) exprObj[0];
                    ArrayList value = (ArrayList) ZDBFormulaParserUtil.getLinearExprListInString(expList);
                    exprList.remove(i);
                    exprList.addAll(i, value);
                } catch(ZDBException ze){
                    throw ze;
                } catch (Exception e) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR, null, e, ZDBGeneralUtil.getMaskedStringForLogging(expr));
                }

            }
            String exprElement = (String) exprList.get(i);
            String nextElement = getNextStringElement(exprList, i);
            // When the previous token is the rewritten timestampdiff, the current one holds "("
            // and the next is a unit. The unit is then written right after "(" without quotes and
            // skipped, so "timestampdiff ( day , a , b )" gives "(day" instead of a column lookup
            // on "day".
            if (prevElement != null && nextElement != null && prevElement.equalsIgnoreCase("zdbfunctions.timestampdiff") && exprElement.contains("(") && unitList.contains(nextElement.toLowerCase())) {
                expression = expression + "(" + nextElement;
                exe_Exp = exe_Exp + "(" + nextElement;
                prevElement = nextElement;
                i = i + 1;
            } else {
                boolean dateAsDate = false;
                // A token between "," and ")" is the last argument of the latest function. For
                // convertdatatype the type argument must be supported and not "date", and it is
                // recorded in slot 8. to_currency and to_percentage record their fixed types.
                if (")".equals(nextElement) && ",".equalsIgnoreCase(prevElement)) {
                    if ("convertdatatype".equalsIgnoreCase(fnName)) {
                        String dataTypeToBeConverted = (String) ((ArrayList) args.get(1)).get(0);
                        if (!SUPCONVERTDATATYPE.contains(dataTypeToBeConverted.toLowerCase())) {
                            throw new ZDBException(DERIVED_FIELD_CONVERT_NOT_SUPP, new Object[]{exprElement}, null);
                        }
                        if ("date".equalsIgnoreCase(exprElement)) {
                            throw new ZDBException(DERIVED_FIELD_CONVERT_TO_DATE_ERROR, new Object[]{exprElement}, null);
                        }
                        parsedDet[8] = dataTypeToBeConverted;
                    }
                    if ("to_currency".equalsIgnoreCase(fnName)) {
                        parsedDet[8] = "currency";
                    }
                    if ("to_percentage".equalsIgnoreCase(fnName)) {
                        parsedDet[8] = "percentage";
                    }
                }
                String colNameNoCaseChange = ZDBParseUtil.removeTableColQuotes(exprElement);
                String colName = colNameNoCaseChange.toLowerCase();
                String fnElement = colName;
                // A token is a column only if its lower-cased, unquoted form is a key and, when
                // the SQL parser is in use with a column list, the parser also saw it as a column.
                // A token followed by "(" is a function name.
                if (colDetMap.containsKey(colName) && (!useSwisSQLParser || allColInList == null || allColInList.contains(colName))) {
                    if (nextElement == null || (nextElement != null && !(nextElement.equals("(")))) {
                        Object[] arr = colDetMap.get(colName);
                        Long col_Id = (Long) arr[0];
                        Long tableID = (Long) arr[4];
                        if ((Boolean) arr[6]) {
                            conPiiCol = true;
                        }
                        String originalCol;
                        // Columns of the current table are written unqualified. Other tables, or
                        // any column when associating in a child, are written as "table.column".
                        if (curTableID.equals(tableID) && !assocInChild) {
                            originalCol = (String) arr[1];
                        } else {
                            originalCol = arr[5] + "." + arr[1];
                        }
                        if (!refColIdList.contains(col_Id)) {
                            refColIdList.add(col_Id);
                        }
                        if (!refTablesList.contains(tableID)) {
                            refTablesList.add(tableID);
                        }
                        fnExpr = fnExpr + "obj." + originalCol;
                        if (colList.equals("")) {
                            colList = "'" + originalCol + "'";
                        } else {
                            colList = colList + ", " + "'" + originalCol + "'";
                        }
                        long subtype = (Long) arr[2];
                        boolean dateIsNotMillisecond = false;
                        // Date columns go through getFromUnixTimeSQL. The value is treated as
                        // something other than epoch milliseconds when the column is DATE_AS_DATE
                        // or the database is remote.
                        if (subtype == ZDBUserDefinedTypeAPI.DATE_AS_DATE) {
                            dateAsDate = true;
                        }
                        dateIsNotMillisecond = dateAsDate || isRemoteDB;
                        if (subtype == ZDBUserDefinedTypeAPI.DATE || subtype == ZDBUserDefinedTypeAPI.DATE_AS_DATE) {
                            originalCol = ZDBGeneralUtil.getFromUnixTimeSQL(originalCol, dateIsNotMillisecond);
                        } else if ((subtype == ZDBUserDefinedTypeAPI.REFCOL) && (isDynamicFunction != true)) {
                            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA_LOOKUP, null, null);
                        } else if (subtype == ZDBUserDefinedTypeAPI.AUTO_NUMBER) {
                            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA_AUTO_NUMBER, null, null);
                        }
                        expression += originalCol;
                        exe_Exp += originalCol;
                        continue;
                    }
                } else if (aggFormulaColDetMap.containsKey(colName) && (!useSwisSQLParser || allColInList == null || allColInList.contains(colName))) {
                    if (nextElement == null || (nextElement != null && !(nextElement.equals("(")))) {
                        isDynamicFunction = true;
                        Object[] arr = aggFormulaColDetMap.get(colName);
                        Long refFormulaId = (Long) arr[0];
                        Long refTableObjID = (Long) arr[3];
                        aggRefColIds.add(refFormulaId);
                        aggRefColIdsTableMap.put(refFormulaId, refTableObjID);
                        ViewConfig aggFormulaVC = ZDBCacheAPI.getConfig((Long) arr[3], req);
                        expression += aggFormulaVC.getTableName() + ".F_" + refFormulaId;
                        ZDBFormulaConfig zfc = aggFormulaVC.getFormulaConfig(refFormulaId, req);
                        exe_Exp += zfc.getConvertedFormula();
                        List[] formulaObj = zfc.getConvertedFormulaConf();
                        Iterator fColListIte = formulaObj[1].iterator();
                        while (fColListIte.hasNext()) {
                            String fcolName = (String) fColListIte.next();
                            Object[] colMetaData = zfc.colMetaDataByTableColName.get(fcolName);
                            Long refTabId = (Long) colMetaData[29];
                            if (!refTablesList.contains(refTabId)) {
                                refTablesList.add(refTabId);
                            }
                        }
                        continue;
                    }
                } else {
                    // Tokens starting with VAR_ are variables. A known name becomes "V_<id>", is
                    // recorded in slot 17, and each quoted occurrence in expr is rewritten to
                    // "${name}". For example, "VAR_rate" with id 7 gives "V_7". An unknown name
                    // fails.
                    if (colName.length() > 4 && colName.substring(0, 4).equalsIgnoreCase("VAR_")) {
                        String varName = colName.substring(4);
                        if (varNameVsVarIdMap != null && varNameVsVarIdMap.containsKey(varName) == true) {
                            Long refVarId = varNameVsVarIdMap.get(varName);
                            expression = expression + "V_" + refVarId;
                            exe_Exp = exe_Exp + "V_" + refVarId;
                            involvedVariablesList.add(refVarId);
                            // In the replacement string, "$" and braces are escaped so the literal
                            // text "${" + name + "}" is inserted.
                            String varDisplayFormat = "\\$\\{" + varIdVsVarNameMap.get(refVarId) + "\\}"; //Brackets issue in regex so escape it as follows...
                            expr = expr.replaceAll("\"" + colNameNoCaseChange + "\"", varDisplayFormat);
                            continue;
                        }
                        throw new ZDBException(DERIVED_FIELD_INVALID_FORMULA_UNKNOWN_VARIABLE, new Object[]{varName}, null, expr);
                    } else if (exprElement.toLowerCase().startsWith("\"") && exprElement.toLowerCase().endsWith("\"")) {
                        throw new ZDBException(DERIVED_FIELD_INVALID_FORMULA_UNKNOWN_COLUMN, new Object[]{colName}, null, ZDBGeneralUtil.getMaskedStringForLogging(expr));
                    }
                }
                expression = expression + exprElement;
                exe_Exp = exe_Exp + exprElement;
                // The token has already been appended. The rewrite to "ZDBFunctions.<name>" and
                // the quoting below affect only prevElement, which the timestampdiff unit check
                // reads.
                if (nextElement != null && nextElement.equals("(") && !(operators.contains(exprElement)) && specialJSFuncList.contains(exprElement.toUpperCase())) {
                    if (NEEDSAVEFUNCLIST.contains(exprElement.toLowerCase())) {
                        needSaveFunc = true;
                    }
                    exprElement = "ZDBFunctions." + exprElement.toLowerCase();
                }
                if (exprElement.toLowerCase().indexOf(" ") != -1) {
                    if (!((exprElement.startsWith("'")) && (exprElement.endsWith("'")))) {
                        exprElement = "'" + exprElement + "'";
                    }
                }
                if (fnElement.indexOf(" ") != -1) {
                    fnElement = "'" + fnElement + "'";
                }
                prevElement = exprElement;
            }

        }
        // Kept apart from the script function text, which createDerivedFunction builds the same
        // way for every formula.
        if (needSaveFunc || isDynamicFunction) {
            fnExpr = "ZDBFunctions.needSave()";
        }
        // A formula may not refer to its own column, either directly or as an aggregate formula
        // reference.
        if (refColIdList.contains(colId) || aggRefColIds.contains(colId)) {
            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{""}, null);
        }        
        if (vc != null) {
            // After sorting by the relation graph, the loop keeps the deepest child table. Two
            // tables where neither is a child of the other are reported as unrelated.
            ZRGraphUtil.sortTablesIdList(graphModel, refTablesList);
            Iterator<Long> ite = refTablesList.iterator();
            Long curChildTableId = null;
            if (ite.hasNext()) {
                curChildTableId = refTablesList.get(0);
            } else {
                curChildTableId = curTableID;
            }
            while (ite.hasNext()) {
                Long tableId = ite.next();
                if (!tableId.equals(curChildTableId) && !ZRGraphUtil.isChild(graphModel, tableId, curChildTableId)) {
                    if (!ZRGraphUtil.isChild(graphModel, curChildTableId, tableId)) {
                        throw new ZDBException(ZRRelationConstants.ZR_FORMULA_UNREL_ERROR, new Object[]{graphModel.getTabDetById(curChildTableId)[2], graphModel.getTabDetById(tableId)[2]}, null);
                    }
                    curChildTableId = tableId;
                }
            }
            // When the deepest table is not the current one: an existing column cannot move, a new
            // column needs assocInChild, and otherwise the child's object id (slot 3 of its
            // details) goes in slot 11. Compute formulas fail in either new-column branch.
            if (!curTableID.equals(curChildTableId)) {
                Object[] tabDet = graphModel.getTabDetById(curChildTableId);
                if (colId != -1) {
                    throw new ZDBException(ZRRelationConstants.ZR_FORMULA_CANNOT_ASSC_ERROR, new Object[]{tabDet[2], graphModel.getTabDetById(curTableID)[2]}, null);
                } else {
                    if (!assocInChild) {
                        if (parsedDet[13] != null && (int) (parsedDet[13]) == 1) {
                            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                        }
                        throw new ZDBException(ZRRelationConstants.ZR_FORMULA_ASSC_CHILD_ERROR, new Object[]{EscapeUtil.escSplCharsAsHTML(tabDet[2])}, null);
                    }
                    if (parsedDet[13] != null && (int) (parsedDet[13]) == 1) {
                        throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_FORMULA_PARSE_ERROR);
                    }
                    parsedDet[11] = tabDet[3];
                }
            }
            int refTablesSize = refTablesList.size();
            if (refTablesSize > 1) {
                // With several tables, the relations from the last to the first table are merged
                // with any from usejoin, using a set to drop duplicates.
                ZRRelationshipModel.RelData relData = relModel.getRelDataIfChild(refTablesList.get(refTablesList.size() - 1), refTablesList.get(0));
                if (invRelIDS != null) {
                    Set<ZAPathRelInfo> invRelIDSet = new HashSet<>();
                    invRelIDSet.addAll(invRelIDS);
                    invRelIDSet.addAll(relData.getOriginalRelations());
                    invRelIDS.clear();
                    invRelIDS.addAll(invRelIDSet);
                } else {
                    invRelIDS = relData.getOriginalRelations();
                }
            }
        }
        // For Compute formulas, every referenced table must be among the usejoin tables recorded
        // in slot 12.
        if (parsedDet[12] != null && !((List) parsedDet[12]).containsAll(refTablesList)) {
            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{""}, null);
        }
        createDerivedFunction(buff);
        // A formula that is only a number is cast so the column gets an integer type, for example
        // "5" becomes "convert(5,SIGNED)".
        expression = ZDBDataValidator.isNumber(expression) ? "convert(" + expression + ",SIGNED)" : expression;
        exe_Exp = ZDBDataValidator.isNumber(exe_Exp) ? "convert(" + exe_Exp + ",SIGNED)" : exe_Exp;
        parsedDet[0] = expression;
        parsedDet[1] = buff.toString();
        parsedDet[2] = refColIdList;
        parsedDet[6] = aggRefColIdsTableMap;
        parsedDet[3] = isDynamicFunction;
        // Slot 5 is the display expression, rebuilt from the cloned token list with resolved
        // internal column names.
        parsedDet[5] = getDisplayExpression(colDetMap, aggFormulaColDetMap, varNameVsVarIdMap, dispExprList, curTableID, assocInChild);
        parsedDet[7] = exe_Exp;
        parsedDet[9] = refTablesList;
        parsedDet[10] = invRelIDS;
        parsedDet[17] = involvedVariablesList;     // settting vars that are referred in formula
        parsedDet[14] = expr;
        parsedDet[15] = conPiiCol;
        parsedDet[16] = addParanthesis;
    }

    /**
     * Returns null at the end of the list and also when the next element is a FunctionCalls object
     * not yet flattened, so callers treat it as "not followed by (".
     */
    public static String getNextStringElement(ArrayList exprList, int pos) {
        if (pos + 1 < exprList.size()) {
            Object obj1 = exprList.get(pos + 1);
            if (obj1 instanceof String) {
                return (String) obj1;
            }
        }
        return null;
    }

    /**
     * Works like the main walk: function calls are expanded in place and revisited at the same
     * index. Column, aggregate formula and variable references are replaced by their quoted
     * internal names ("col", "table"."col", "F_id", "V_id").
     */
    private static String getDisplayExpression(HashMap<String, Object[]> colDetMap, HashMap<String, Object[]> aggFormulaColDetMap, HashMap<String, Long> varNameVsVarIdMap, ArrayList dispExprList, Long curTableID, boolean assocInChild) throws Exception {
        for (int i = 0; i < dispExprList.size(); i++) {
            Object obj = dispExprList.get(i);
            if (obj instanceof FunctionCalls) {
                FunctionCalls fn = (FunctionCalls) obj;
                ArrayList els = (ArrayList) ZDBFormulaParserUtil.getFuncElementsInString(fn);
                dispExprList.remove(i);
                dispExprList.addAll(i, els);
            } else {
                String exprElement = (String) dispExprList.get(i);
                String nextElement = getNextStringElement(dispExprList, i);
                String colName = (ZDBParseUtil.removeTableColQuotes(exprElement.toLowerCase()));
                if (nextElement == null || (nextElement != null && !(nextElement.equals("(")))) {
                    if (colDetMap.containsKey(colName)) {
                        Object[] arr = colDetMap.get(colName);
                        Long tableID = (Long) arr[4];
                        String originalCol;
                        if (curTableID.equals(tableID) && !assocInChild) {
                            originalCol = "\"" + arr[1] + "\"";
                        } else {
                            originalCol = "\"" + arr[5] + "\"" + "." + "\"" + arr[1] + "\"";
                        }
                        dispExprList.set(i, originalCol);
                    } else if (aggFormulaColDetMap.containsKey(colName)) {
                        Object[] arr = aggFormulaColDetMap.get(colName);
                        String originalCol;
                        if (curTableID.equals(arr[4]) && !assocInChild) {
                            originalCol = "\"" + arr[1] + "\"";
                        } else {
                            originalCol = "\"" + arr[5] + "\"" + "." + "\"" + arr[1] + "\"";
                        }
                        dispExprList.set(i, originalCol);
                    } else if (varNameVsVarIdMap != null && colName.length() > 4 && colName.substring(0, 4).equalsIgnoreCase("VAR_")) {
                        String varName = colName.substring(4);
                        varNameVsVarIdMap.containsKey(varName);
                        Long varId = varNameVsVarIdMap.get(varName);
                        String originalCol = "\"V_" + varId + "\"";
                        dispExprList.set(i, originalCol);
                    }
                }
            }
        }
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < dispExprList.size(); i++) {
            buff.append(dispExprList.get(i));
        }
        return buff.toString();
    }

    /**
     * Writes fixed script text that returns ZDBFunctions.needSave(); the formula itself does not
     * change it.
     */
    private static void createDerivedFunction(StringBuilder buff) {
        buff.append("var fn = function(zdbrow)");
        buff.append("{");
        buff.append("return ").append("ZDBFunctions.needSave()").append(";");
        buff.append("};fn;");
    }

    /**
     * Returns the target data type of expression
     *
     * @param expr expression of column
     * @param tableNames table name involved in the expression
     * @return target data type
     */
    public static String getExprTargetType(String expr, String tableNames, String dispExpr, ZDBRequest request, Long dbId) throws Exception {
        // Runs a probe query built from the ZDBExprType template (or the remote one) with the
        // expression and table name, then reads the first result column's type. Statement warnings
        // fail the save, except warning 1292 during a date-as-date migration.
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbId, request);
        String sql = !isRemoteDB ? SQLQueryAPI.getSQLString("ZDBExprType", new Object[][]{{"EXPR", expr}, {"TABLE_NAME", tableNames}}) : SQLQueryAPI.getSQLString("ZDBRemotDBExprType", new Object[][]{{"EXPR", expr}, {"TABLE_NAME", tableNames}});
        Connection con = null;
        if (!isRemoteDB) {
            if (ZDBGeneralUtil.isPGBuild()) {
                RptSQLAdapter adpt = new RptSQLAdapter(dbId);
                adpt.convNeeded = true;
                try {
                    // On PostgreSQL builds the probe SQL is converted first, and a conversion
                    // failure counts as an invalid formula.
                    sql = adpt.getConvertedSql(sql);
                } catch (ConvertException e) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{""}, e);

                }
            }
            con = ZDBPersistenceUtil.getConnection();
        } else {
            RptSQLAdapter adpt = new RptRemoteDBAdapter(dbId);
            sql = adpt.getConvertedSql(sql);
            con = adpt.getConnection();
        }
        Statement st = null;
        ResultSet rs = null;
        try {
            st = con.createStatement();
            rs = st.executeQuery(sql);
            SQLWarning warn = st.getWarnings();
            if (warn != null && !((request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) && warn.getErrorCode() == 1292)) {
                String message = "";
                int errCode = warn.getErrorCode();
                if (errCode == 1292) {
                    message = I18NAPI.getValForRequest(request, "zrpt.metadata.api.invalid_arg");
                }
                throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{message}, null, ZDBGeneralUtil.getMaskedStringForLogging(dispExpr));
            }
            ResultSetMetaData rsMetaData = rs.getMetaData();
            // Columnar validation runs for columnar-storage users unless DISABLE_COLDB_VALIDATION
            // is "true".
            if (!Boolean.valueOf((String) request.getAttribute("DISABLE_COLDB_VALIDATION"))) {
                if (ColDBAdminUtil.isVWUser(dbId, request)) {
                    ColDBQueryAPI.validateCustomAndAggregateFormulas(dbId, request, sql, isAggregate(request));
                }
            }
            if (ZDBGeneralUtil.isPGBuild()) {
                // PostgreSQL builds map the JDBC type code to a MySQL type name where a mapping
                // exists, otherwise they use the upper-cased type name.
                return (ZDBUserDefinedTypeAPI.getMySqlTypeFromPostgreSqlType(rsMetaData.getColumnType(1)) != null) ? ZDBUserDefinedTypeAPI.getMySqlTypeFromPostgreSqlType(rsMetaData.getColumnType(1)) : rsMetaData.getColumnTypeName(1).toString().toUpperCase();
            }
            String type = rsMetaData.getColumnTypeName(1);
            if (type.equalsIgnoreCase("UNKNOWN")) {
                return ZDBUserDefinedTypeAPI.getMySqlTypeFromJavaSqlType(rsMetaData.getColumnType(1));
            } else if (type.equalsIgnoreCase("varchar") || type.equalsIgnoreCase("mediumblob") || type.equalsIgnoreCase("longblob")
                    || type.equalsIgnoreCase("char") || type.equalsIgnoreCase("binary") || type.equalsIgnoreCase("varbinary")
                    || type.equalsIgnoreCase("longvarbinary")) {
                // String and binary results become "text" once the display size reaches 101. A
                // varchar of display size 255 gives "text", one of 50 stays "varchar".
                type = (rsMetaData.getColumnDisplaySize(1) >= 101) ? "text" : type;

            }
            if (isRemoteDB) {
                // Remote type names are normalised to the names addField understands, for example
                // int8 to BIGINT and float8 to DOUBLE.
                if ((type.equalsIgnoreCase("int4")) || (type.equalsIgnoreCase("numeric")) || (type.equalsIgnoreCase("int2")) || (type.equalsIgnoreCase("int3")) || (type.equalsIgnoreCase("int"))) {
                    type = "INTEGER";
                } else if ((type.equalsIgnoreCase("int8"))) {
                    type = "BIGINT";
                } else if (type.equalsIgnoreCase("varchar2")) {
                    type = "VARCHAR";
                } else if ((type.equalsIgnoreCase("number")) || (type.equalsIgnoreCase("float8"))) {
                    type = "DOUBLE";
                } else if ((type.equalsIgnoreCase("float4"))) {
                    type = "FLOAT";
                }
            }
            return type;
        } catch (SQLException se) {
            String message = "";
            int errCode = se.getErrorCode();
            // The driver message, with single quotes removed, is shown only for errors 1054, 1111
            // and 1140 or for remote databases. Other errors carry an empty message.
            if (errCode == 1054 || errCode == 1111 || errCode == 1140 || isRemoteDB) {
                message = se.getMessage().replaceAll("'", "");
            }
            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{message}, se, ZDBGeneralUtil.getMaskedStringForLogging(dispExpr));
        } finally {
            // The result set, statement and connection are each closed on their own, so a failure
            // closing one is logged and does not keep the others open.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception while closing the resultset", e);
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception while closing the statement", e);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception while closing the connection", e);
                }
            }
        }
    }

    /**
     * Turns the probed type into a stored type and size, and writes or updates the ColumnDetails
     * and ZDBColumn rows. For stored formulas it changes the physical table when needed, then
     * orders evaluation indexes, records referenced columns and writes everything in one update.
     * Returns the physical column name.
     */
    private static String addField(Long viewId, Long tableId, String tableName, String columnName, String datatype, String expr, String dispExpr, String dervJSFn, Long colId, ArrayList refColIdList, ZDBRequest request, int type, Long parentViewId, Object[] colInfo, String convertDataType, boolean isFormulaDynamic, long dbId, Long oldSubType, Integer oldGeoRole, boolean datetoDateAsDateAllow, String oldDatatype, boolean isPiiCol) throws Exception {
        int maxSize = -1;
        Object oldmaxSize = null;
        ViewConfig vc = ZDBCacheAPI.getConfig(viewId, request);
        Long subtype = null;
        boolean isDate = false;
        Integer geoRole = oldGeoRole;
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbId, request);
        // String, binary and time results are all stored as CHAR of the plain-text maximum size.
        if (datatype.toLowerCase().equals("varchar") || datatype.toLowerCase().equals("mediumblob") || datatype.toLowerCase().equals("longblob") || datatype.toLowerCase().equals("char") || datatype.toLowerCase().equals("binary") || datatype.toLowerCase().equals("varbinary") || datatype.toLowerCase().equals("longvarbinary") || datatype.toLowerCase().equals("nvarchar") || datatype.toLowerCase().equals("time")) {
            datatype = "CHAR";
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(ZDBUserDefinedTypeAPI.PLAIN);
        } else if (datatype.toLowerCase().equals("text")) {
            datatype = "CHAR";
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(ZDBUserDefinedTypeAPI.MULTI_LINE);
            if (ZDBGeneralUtil.isPGBuild()) {
                maxSize = 65535;
            }
        } else if (datatype.toLowerCase().equals("date") || datatype.toLowerCase().equals("datetime") || datatype.toLowerCase().equals("timestamptz") || datatype.toLowerCase().equals("timestamp")) {
            if (datatype.toLowerCase().equals("date")) {
                isDate = true;
            }
            // The outer test fails only when a stored legacy DATE column is being edited outside
            // migration; that case keeps BIGINT milliseconds. In the inner test && binds before
            // ||: a new column with date-as-date enabled gets DATETIME, but a new
            // "tabledatamodifiedtime()" column gets BIGINT with DATE.
            if ((request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) || oldSubType == null || isFormulaDynamic || (oldSubType.longValue() != ZDBUserDefinedTypeAPI.DATE.longValue())) {

                if ((request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) || (oldSubType != null && oldSubType.longValue() != ZDBUserDefinedTypeAPI.DATE.longValue() || (oldSubType == null && ZDBGeneralUtil.isDateAsDateEnabled())) && (!(isTableModifiedtimeFuncPresent(dispExpr))) || (oldSubType != null && isFormulaDynamic && oldSubType.longValue() == ZDBUserDefinedTypeAPI.DATE.longValue())) {
                    if (ZDBGeneralUtil.isPGBuild()) {
                        datatype = "TIMESTAMP";
                    } else {
                        datatype = "DATETIME";
                    }
                    subtype = ZDBUserDefinedTypeAPI.DATE_AS_DATE;
                } else {
                    datatype = "BIGINT";
                    subtype = ZDBUserDefinedTypeAPI.DATE;
                }
            } else {
                datatype = "BIGINT";
                subtype = ZDBUserDefinedTypeAPI.DATE;

            }

            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(ZDBUserDefinedTypeAPI.DATE_AS_DATE);
        } else if (datatype.toUpperCase().equals("TINYINT") || (ZDBUtil.IS_ONPREMISE_BUILD && datatype.toUpperCase().equals("BOOL"))) {
            datatype = "BOOLEAN";
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(ZDBUserDefinedTypeAPI.BOOLEAN);
        } else if (datatype.toUpperCase().equals("DECIMAL") || datatype.toUpperCase().startsWith("FLOAT")) {
            datatype = "DOUBLE";
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER);
        } else if (datatype.toUpperCase().startsWith("INT") || datatype.toUpperCase().startsWith("NUMERIC")) {
            if (ZDBUtil.IS_ONPREMISE_BUILD) {
                datatype = "BIGINT";
            } else {
                datatype = "INTEGER";
            }
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(ZDBUserDefinedTypeAPI.NUMBER);
        } else if (datatype.toUpperCase().equals("BIGINT") || datatype.toUpperCase().equals("BIGINT UNSIGNED")) {
            maxSize = ZDBUserDefinedTypeAPI.getMaxSize(ZDBUserDefinedTypeAPI.NUMBER);
        }
        // Removes UNSIGNED, so "BIGINT UNSIGNED" is stored as "BIGINT".
        datatype = datatype.replace(" UNSIGNED", "");
        Long objId = viewId;
        // For a view of type 1 the metadata lives on the parent object, which is the one loaded
        // and updated below.
        if (type == 1) {
            objId = parentViewId;
        }
        String getDependentColumns = SQLQueryAPI.getSQLString("ZDBGetDependentColumns", new Object[][]{{"COLID", colId}});
        List dependentColumnList = SQLQueryAPI.getAsList(getDependentColumns, 1, null);
        // For an existing column the old reference rows are deleted, dependents are expanded
        // transitively, and the save fails if the new references would close a cycle.
        if (colId != -1) {
            SQLQueryAPI.executeUpdate("ZDBDeleteDervRefCols", new Object[][]{{"COLUMNID", colId}}, null);
            findDependentColumns(colId, dependentColumnList);
            checkforDependencies(colId, refColIdList, dependentColumnList);
        }
        WritableDataObject tableDet = ZDBMetaDataFetchUtil.getCompleteDBObject(objId, request);
        Row colDet = null;
        if (colId != -1) {
            Row r = new Row("ColumnDetails");
            r.set(1, colId);
            colDet = tableDet.getFirstRow("ColumnDetails", r);
            colDet.set(11, columnName);
            colDet.set(8, request.getParam("DESCRIPTION"));
            colDet.set(4, datatype);
            // The old size is read before it is overwritten so the storage check below can tell
            // whether the size changed. A size of -1 clears MAX_SIZE to null.
            oldmaxSize = colDet.get("MAX_SIZE");
            if (maxSize > -1) {
                colDet.set(10, Integer.valueOf(maxSize));
            } else {
                colDet.set(10, null);
            }
            tableDet.updateRow(colDet);
        } else {
            colDet = ZDBMetaDataUtil.createColumnDetails(tableId, columnName, datatype, maxSize, subtype);
            colDet.set(8, request.getParam("DESCRIPTION"));
            colDet.set(5, Boolean.valueOf(true));
            tableDet.addRow(colDet);
        }
        // Slot 3 of the ColumnDetails row is the physical column name. It is returned and used as
        // the key for value updates.
        String dbColName = (String) colDet.get(3);
        if (!isFormulaDynamic) {
            // The physical table changes only for stored formulas, and only when the type changed,
            // the column was on the fly before, or the size changed. It never changes during a
            // date-as-date migration.
            if (((oldDatatype == null || (!oldDatatype.equalsIgnoreCase(datatype))) || vc.getCustomFormulaConfig(colId) != null || (maxSize != -1 && ((oldmaxSize == null) || (!oldmaxSize.equals(maxSize))))) && !(request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE"))) {
                createOrAlterTableAndLoadDataForMaterializedFormulaColumn(tableName, datatype, colId, request, dbId, objId, vc, dbColName, maxSize, tableDet);
            }
        }
        Object newColId = colDet.get(1);
        // The subtype comes from the convert target when one was given, otherwise from the stored
        // type, unless the date branch already set it.
        String subTypeDataType = (convertDataType == null) ? datatype : convertDataType;
        if (subtype == null) {
            subtype = ZDBUserDefinedTypeAPI.getDefaultSubType(subTypeDataType);
        }
        if (colId != -1) {
            Row r1 = new Row("ZDBColumn");
            r1.set(1, colId);
            Row zdbcol = tableDet.getFirstRow("ZDBColumn", r1);
            // Conditional formats are updated using the old subtype from the row before the new
            // subtype is written to it.
            if (vc.colFmtMap != null && vc.colFmtMap.get(colId) != null) {
                ZDBFormatAPI.updateCondFmtOnDatatypeChange((Long) zdbcol.get(4), subtype, colId, viewId, request);
            }
            Long oldSubTypeId = (Long) zdbcol.get("SUBTYPE");
            zdbcol.set(4, subtype);
            zdbcol.set(15, subtype.equals(GEO) ? geoRole : null);
            zdbcol.set(7, expr);
            zdbcol.set(6, dispExpr);
            zdbcol.set(8, dervJSFn);
            // ISMATERIALIZED is 1 for stored values and 0 for on-the-fly formulas. The geo role is
            // kept only for the GEO subtype.
            zdbcol.set("ISMATERIALIZED", isFormulaDynamic ? 0 : 1);
            zdbcol.set(17, isPiiCol);
            String defaultFunction = (String) zdbcol.get("DEFAULT_FUNCTION");
            if (ZDBSubDataTypes.shouldDefaultFuntionBeReset(subtype, oldSubTypeId, defaultFunction)) {
                zdbcol.set("DEFAULT_FUNCTION", null);
            }
            ZDBMetaDataUtil.updateSRLDets(columnName, zdbcol);
            String currentColumnIndex = SQLQueryAPI.getSQLString("ZDBGetIndex", new Object[][]{{"COLID", colId}});
            Integer index = (Integer) SQLQueryAPI.getFirstValue(currentColumnIndex, null);
            int dervIndex = index;
            String getMaxIndex = SQLQueryAPI.getSQLString("ZDBGetMaxDervIndex", new Object[][]{{"TABLEID", tableId}});
            Integer maxIndex = new Integer(0);
            // A formula must be evaluated after every column it refers to. If a referenced
            // column's index is higher than this column's, this column moves past the current
            // maximum. For example, own index 3, referenced index 5 and maximum 7 give 8.
            for (int i = 0; i < refColIdList.size(); i++) {
                maxIndex = (Integer) SQLQueryAPI.getFirstValue(getMaxIndex, null);
                String involvedColIndex = SQLQueryAPI.getSQLString("ZDBGetIndex", new Object[][]{{"COLID", refColIdList.get(i)}});
                Integer involvedColumnIndex = (Integer) SQLQueryAPI.getFirstValue(involvedColIndex, null);
                if (involvedColumnIndex == null) {
                    involvedColumnIndex = 0;
                }
                if (index < involvedColumnIndex) {
                    if (maxIndex != null) {
                        maxIndex = (maxIndex + 1);
                        dervIndex = maxIndex;
                    }
                    zdbcol.set(9, new Integer(dervIndex));
                }
            }
            // After this column may have moved, dependents with a lower index are pushed past the
            // maximum so they still run later.
            if (dependentColumnList.size() > 0) {
                updateDependentColumnIndex(colId, dervIndex, maxIndex, dependentColumnList);
            }
            tableDet.updateRow(zdbcol);
            ZDBSheetFormat.setDefaultFormatSettings(colId, subtype, request);
        } else {
            Row zdbcol = ZDBMetaDataUtil.createZDBColumn(viewId, newColId, subtype, geoRole, true, columnName);
            ZDBMetaDataUtil.updateZIAColProps(request, zdbcol);
            zdbcol.set(7, expr);
            zdbcol.set(6, dispExpr);
            zdbcol.set(8, dervJSFn);
            zdbcol.set("ISMATERIALIZED", isFormulaDynamic ? 0 : 1);
            zdbcol.set(17, isPiiCol);
            // A new formula column gets the table's highest evaluation index plus one, or 1 when
            // the table has none.
            int dervIndex = 1;
            String sql = SQLQueryAPI.getSQLString("ZDBGetMaxDervIndex", new Object[][]{{"TABLEID", tableId}});
            Object val = SQLQueryAPI.getFirstValue(sql, null);
            if (val != null) {
                dervIndex = ((Integer) val) + 1;
            }
            zdbcol.set(9, new Integer(dervIndex));
            tableDet.addRow(zdbcol);
        }
        Long columnId = colId;
        // A new column also gets a view column at the end of the view order. Its real id is
        // unwrapped from the generated value holder in builds that are not on-premise.
        if (colId == -1) {
            String sql = SQLQueryAPI.getSQLString("ZDBGetMaxViewIndex", new Object[][]{{"OBJID", viewId}}, true);
            int viewIndex = ((Integer) SQLQueryAPI.getFirstValue(sql, null)) + 1;
            Row zdbColUI = ZDBMetaDataUtil.createZDBViewColumn(viewId, newColId, viewIndex, colInfo, isDate);
            tableDet.addRow(zdbColUI);
            columnId = (ZDBUtil.IS_ONPREMISE_BUILD) ? (Long) newColId : (Long) ((UniqueValueHolder) newColId).getValue();
            ZDBMetaDataUtil.setNumericFormat(zdbColUI, subtype);
        }
        // One reference row per referenced column, using the resolved id so new columns are linked
        // correctly.
        for (int i = 0; i < refColIdList.size(); i++) {
            Row dervRefRow = new Row("ZDBDervRefColumns");
            dervRefRow.set(1, columnId);
            dervRefRow.set(2, refColIdList.get(i));
            tableDet.addRow(dervRefRow);
        }
        ZDBMetaDataUtil.validateColumns(tableDet, tableName, tableId);
        DataAccess.update(tableDet);
        boolean value = true;

        // Same migration permission rule as in addDerivedField; when permitted, the current time
        // is saved after the cache is marked as changed.
        if ((request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) ) {
            value = DBLocking.isDateMigIsAllowed(viewId);
            Long dataModTime = ZACustomSortCacheAPI.getDataModTime(viewId);
            String startValue = RedisAPI.get(RedisConstants.GENERAL, "DATEMIGRATIONDATAMODTIME" + viewId);
            value = Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.date.as.date.mig.dblocking.enable", "false")) || ZDBGlobalSettings.get("zdb.date.as.date.mig.dblocking.users.enable", "").contains("#"+ZDBSecurityAPI.getZUID()+"#") || ((startValue != null && Long.valueOf(startValue) >= dataModTime) && value);

        }
        ZDBCacheAPI.setDesignModifiedDMLAlone(viewId, request);
        if ((request.getAttribute("ISDATEASDATEMIG") != null && request.getAttribute("ISDATEASDATEMIG").equals("TRUE")) && value) {
            RedisAPI.set(RedisConstants.GENERAL, "DATEMIGRATIONDATAMODTIME" + viewId, Long.toString(System.currentTimeMillis()));
        }

        // On PostgreSQL builds, unless date-as-date is allowed, the view's SQL is run with "limit
        // 1" as a check. Any failure is reported as the formula not being editable because a child
        // is involved.
        if (ZDBGeneralUtil.isPGBuild() && (!datetoDateAsDateAllow)) {
            try {
                ViewConfig vc1 = ZDBCacheAPI.getConfig(viewId, request);
                SQLQueryContext qc = ZDBDataAPI.getSQLForView((String) vc.viewDet[0], vc1, request);
                String sql = qc.getSQLQuery(null, false, isRemoteDB);
                sql = sql + " limit 1";
                RptSQLAdapter adapter = null;
                if (isRemoteDB) {
                    adapter = new RptRemoteDBAdapter(dbId);
                    sql = adapter.getConvertedSql(sql);
                } else {
                    adapter = new RptSQLAdapter(dbId);

                    sql = ZDBGeneralUtil.getConvertedPostgreSql(sql);
                }
                SQLQueryAPI.execute(sql, adapter);
            } catch (Exception e) {
                throw new ZDBException(CUSTOM_FORMULA_CANNOT_EDIT_INVLOVES_CHILD, null, null);
            }
        }

        return dbColName;
    }

    /**
     * This method is used to update the difinition and database of materialized formula column
     *
     * @param tableName
     * @param datatype
     * @param colId
     * @param request
     * @param dbId
     * @param objId
     * @param vc
     * @param dbColName
     * @param maxSize
     * @param tableDet
     * @throws Exception
     */
    private static void createOrAlterTableAndLoadDataForMaterializedFormulaColumn(String tableName, String datatype, Long colId, ZDBRequest request, long dbId, long objId, ViewConfig vc, String dbColName, int maxSize, WritableDataObject tableDet) throws Exception {
        // Builds the temporary table name from the table name and the current time in
        // milliseconds.
        String tempTable = "TEMP_" + tableName + "_" + System.currentTimeMillis();

        try {
            // For columnar-storage owners, triggers are dropped and the object is marked as
            // changed in DDL before the table changes.
            if (ColDBAdminUtil.isVWUser(ZDBSecurityAPI.getDBOwnerZUID(dbId, request), dbId, request)) {
                ColDBAdminUtil.dropTriggers(tableName, new RptSQLAdapter(objId));
                ColDBAdminUtil.setAttributeIfVWUser(dbId, request);
                ZDBCacheAPI.setDDLModified(objId, request, false);
            }
            // On the default path for non-relational tables, a copy of the table is built with the
            // old column dropped (if it was stored) and the new type added. Data is loaded and the
            // copy is renamed over the original. Otherwise the column is dropped and re-added in
            // place.
            if ("true".equals(ZDBGlobalSettings.get("zdb.formulacol.optimized.way", "true")) && !ZDBMetaDataUtil.isRelationalTable(objId, request)) {
                String createQuery = SQLQueryAPI.getSQLString("ZDBGetCreateTableQuerySimilarToAnotherTable", new Object[][]{{"TEMPTABLENAME", tempTable}, {"TABLENAME", tableName}}, true);
                SQLQueryAPI.executeUpdate(createQuery, null);
                if (colId != -1 && vc.getCustomFormulaConfig(colId) == null) {
                    String query = SQLQueryAPI.getSQLString("DropColQuery", new Object[][]{{"TABLENAME", tempTable}, {"COLUMN", dbColName}});
                    SQLQueryAPI.executeUpdate(query, null);
                }

                String alterColDataType = ZDBGeneralUtil.isPGBuild() ? DDLSQLGenarator.getColDataTypeDefn_pgsql(datatype, maxSize, dbColName) : DDLSQLGenarator.getColDataTypeDefn(datatype, maxSize);
                String query = SQLQueryAPI.getSQLString("ZDBAddColQuery", new Object[][]{{"TABLENAME", tempTable}, {"COLUMN", dbColName}, {"DATATYPE", alterColDataType}});
                SQLQueryAPI.executeUpdate(query, null);
                String insertQuery = null;
                String columnNamesInOrigTableString = null;
                // Collects every stored column except this one, comma-joined, so only those are
                // copied. "A,B,C," becomes "A,B,C" after the trailing comma is cut.
                if (colId != -1 && vc.getCustomFormulaConfig(colId) == null) {
                    StringBuilder columnNamesInOrigTable = new StringBuilder();
                    HashMap<Long, Row> colRowMap = new HashMap<>();
                    HashMap<Long, Row> zdbColRowMap = new HashMap<>();
                    HashMap<Long, Row> zdbViewColRowMap = new HashMap<>();
                    ZDBMetaDataUtil.createColRowMap(tableDet, colRowMap, zdbColRowMap, zdbViewColRowMap);
                    Set keySet = colRowMap.keySet();
                    Iterator it = keySet.iterator();
                    while (it.hasNext()) {
                        Long columnId = (Long) it.next();
                        Row zdbcol = zdbColRowMap.get(columnId);
                        Long parentviewid = (Long) zdbcol.get("PARENTVIEWID");
                        ViewConfig parentvc = ZDBCacheAPI.getConfig(parentviewid, request);
                        // Each column's on-the-fly status is checked against its own parent view's
                        // configuration, because columns may come from different views.
                        if (parentvc.getCustomFormulaConfig(columnId) == null && !columnId.equals(colId)) {
                            Row row = colRowMap.get(columnId);
                            columnNamesInOrigTable.append((String) row.get(3) + ",");
                        }
                    }
                    columnNamesInOrigTableString = columnNamesInOrigTable.toString().substring(0, (columnNamesInOrigTable.toString().length() - 1));

                }

                String queryName = null;
                // A column that was stored before loads through the query that takes the explicit
                // column list. New or previously on-the-fly columns use the second query, which
                // takes no list.
                if (colId != -1 && vc.getCustomFormulaConfig(colId) == null) {
                    queryName = "ZDBLoadDataFromOneTableToAnother";
                } else {
                    queryName = "ZDBLoadDataFromOneTableToAnother2";

                }
                ZDBMetaDataAPI.loadDataFromOneTableToAnother(tableName, tempTable, objId, columnNamesInOrigTableString, queryName);
                QueryUpdaterUtil.renameTableAndDropTable(tempTable, tableName, null);
                logger.log(Level.INFO, "Formula column Code Flow in Optimized way " + tableName);
            } else {
                if (colId != -1 && vc.getCustomFormulaConfig(colId) == null) {
                    String query = "ALTER TABLE " + tableName + " DROP COLUMN " + dbColName;
                    SQLQueryAPI.executeUpdate(query, null);
                }

                String alterColDataType = ZDBGeneralUtil.isPGBuild() ? DDLSQLGenarator.getColDataTypeDefn_pgsql(datatype, maxSize, dbColName) : DDLSQLGenarator.getColDataTypeDefn(datatype, maxSize);
                String query = "ALTER TABLE " + tableName + " ADD COLUMN " + dbColName + " " + alterColDataType;
                SQLQueryAPI.executeUpdate(query, null);

                logger.log(Level.INFO, "Formula column Code Flow in old way " + tableName);
            }
        } finally {
            // Runs on success and on failure alike, dropping whatever remains under the temporary
            // table name.
            String dropQuery = SQLQueryAPI.getSQLString("ZDBDropUserTable", new Object[][]{{"TABLE_NAME", tempTable}});
            SQLQueryAPI.executeUpdate(dropQuery, null);
        }
    }

    /**
     * Grows the list while iterating it, so dependents of dependents are appended and then visited
     * in turn. contains keeps out duplicates. For colID 1 and list [2], where 2 feeds 3 and 3
     * feeds 1, the list becomes [2,3,1] and the visit to 1 fails as circular.
     */
    public static void findDependentColumns(Long colID, List dependentColumns) throws Exception {
        for (int i = 0; i < dependentColumns.size(); i++) {
            Long column = (Long) dependentColumns.get(i);
            Long depCol = null;
            if (colID.equals(column)) {
                throw new ZDBException(EXISTING_FORMULA_WITH_CIRCULAR_DEPENDENCY, null, null);
            } else {
                String query = SQLQueryAPI.getSQLString("ZDBGetDependentColumns", new Object[][]{{"COLID", column}});
                ArrayList list = SQLQueryAPI.getAsList(query, 1, null);
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    depCol = (Long) it.next();
                    if (!(dependentColumns.contains(depCol))) {
                        dependentColumns.add(depCol);
                    }
                }
            }
        }
    }

    /**
     * Fails when colID is among its own dependents or when any dependent is referenced by the new
     * formula. If B uses A and A is edited to use B, then B is both a dependent and referenced, so
     * the save fails.
     */
    public static void checkforDependencies(Long colID, List involvedColumns, List dependentColumns) throws Exception {
        for (int i = 0; i < dependentColumns.size(); i++) {
            Long column = (Long) dependentColumns.get(i);
            if (column.equals(colID)) {
                throw new ZDBException(FORMULA_INVOLVES_CIRCULAR_DEPENDENCY, null, null);
            } else {
                for (int j = 0; j < involvedColumns.size(); j++) {
                    if (column.equals(involvedColumns.get(j))) {
                        throw new ZDBException(FORMULA_INVOLVES_CIRCULAR_DEPENDENCY, null, null);
                    }
                }
            }
        }
    }

    /**
     * Each dependent with a lower index than colIndex gets the next number past maxIndex. The
     * index query results are matched to dependentColumns by position, so both must come back in
     * the same order. For example, colIndex 8, maxIndex 8 and dependent indexes [4,9] move only
     * the first dependent, to 9.
     */
    public static void updateDependentColumnIndex(Long colID, int colIndex, int maxIndex, List dependentColumns) throws Exception {
        ArrayList dependentFormulaCols = new ArrayList();
        for (int i = 0; i < dependentColumns.size(); i++) {
            Long depCol = (Long) dependentColumns.get(i);
            dependentFormulaCols.add(depCol);
        }
        String sql = SQLQueryAPI.getSQLString("ZDBGetIndexOfDependentCols", new Object[][]{{"DependentCols", dependentFormulaCols}});
        ArrayList dependentcolumnIndex = SQLQueryAPI.getAsList(sql, 1, null);
        for (int i = 0; i < dependentColumns.size(); i++) {
            Long column = (Long) dependentColumns.get(i);
            if (colIndex > (Integer) dependentcolumnIndex.get(i)) {
                maxIndex = Integer.valueOf(maxIndex);
                maxIndex = maxIndex + 1;
                SQLQueryAPI.executeUpdate("ZDBUpdateIndex", new Object[][]{{"NEWINDEX", maxIndex}, {"COLID", column}}, null);
            }
        }
    }

    /**
     * Next view column position: the highest existing position plus one, or 1 when the object has
     * none.
     */
    public static Integer getNewColIndex(Long objId) throws Exception {
        int index = 1;
        String sql = SQLQueryAPI.getSQLString("ZDBGetMaxViewIndex", new Object[][]{{"OBJID", objId}}, true);
        Object val = SQLQueryAPI.getFirstValue(sql, null);
        if (val != null) {
            index = ((Integer) val) + 1;
        }
        return index;
    }

    /**
     * Return The Display Epression By replacing column names of refComp with
     * updColName
     *
     * @param dispFormula
     * @param modColsMap
     * @param tblObjId
     * @param request
     * @return
     * @throws Exception
     */
    public static String changeDispFormula(String dispFormula, HashMap modColsMap, Long tblObjId, ZDBRequest request) throws Exception {
        // Column-rename mode: only modColsMap, whose keys are column ids, is used.
        return changeDispFormula(false, null, null, dispFormula, modColsMap, tblObjId, request);
    }

    /**
     * Renames the TableName or ColumnName or Both in Formula Expression
     *
     * @param isTableNameRenameOnly
     * @param oldTableName
     * @param newTableName
     * @param dispFormula
     * @param modColsMap
     * @param tblObjId
     * @param request
     * @return
     * @throws Exception
     */
    public static String changeDispFormula(boolean isTableNameRenameOnly, String oldTableName, String newTableName, String dispFormula, HashMap modColsMap, Long tblObjId, ZDBRequest request) throws Exception {
        // Resolves tokens through both plain and table-qualified keys. In table-rename mode, a
        // column token containing the old table name becomes "new"."col". Otherwise a column whose
        // id is in modColsMap is replaced by its new quoted name, so {12:"Total"} turns
        // "\"Amt\"*2" into "\"Total\"*2" when Amt has id 12.
        HashMap<String, Object[]> colDetMap;
        try {
            colDetMap = getColDetails(tblObjId, request);
            colDetMap.putAll(getColDetailsWithTableName(tblObjId, request));
        } catch (Exception e) {
            throw e;
        }
        List<String> linearExprList = ZDBFormulaParserUtil.getParsedExprInString(dispFormula);
        String expression = "";
        for (int i = 0; i < linearExprList.size(); i++) {
            String exprElement = linearExprList.get(i);
            String nextElement = null;
            if (i + 1 < linearExprList.size()) {
                nextElement = linearExprList.get(i + 1);
            }
            String quote = "";
            String fnElement = exprElement;
            String colName = (ZDBParseUtil.removeTableColQuotes(exprElement.toLowerCase()));
            quote = "\"";
            if (colDetMap.containsKey(colName)) {
                // A token followed by "(" is a function call and is copied unchanged even if it
                // matches a column name.
                if (nextElement == null || (nextElement != null && !(nextElement.equals("(")))) {
                    Object[] arr = colDetMap.get(colName);
                    Long col_Id = (Long) arr[0];
                    if (isTableNameRenameOnly) {
                        if (exprElement.toLowerCase().contains(oldTableName.toLowerCase())) {
                            String colDispName = (String) arr[7];
                            // The display name is quoted unless it already starts or ends with a
                            // double quote, so the rebuilt reference stays one token.
                            if (!colDispName.startsWith("\"") && !colDispName.endsWith("\"")) {
                                colDispName = quote + colDispName + quote;
                            }
                            fnElement = quote + newTableName + quote + "." + colDispName;
                            expression = expression + fnElement;
                            continue;
                        }
                    } else {
                        if (modColsMap.containsKey(col_Id)) {
                            String modStr = (String) modColsMap.get(col_Id);
                            expression = expression + quote + modStr + quote;
                            continue;
                        }
                    }
                }
            }
            expression = expression + exprElement;
        }
        return expression;
    }

    public static boolean getIsFormulaDynamicFromOBJID(long objId, ZDBRequest request) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, request);
        Object[] viewDet = vc.viewDet;
        long dbId = (Long) viewDet[6];
        return getIsFormulaDynamic(dbId, request);
    }

    public static boolean getIsFormulaDynamic(long dbId, ZDBRequest request) throws Exception {
        // PostgreSQL builds always compute formulas on the fly. Elsewhere the database property
        // USE_CUS_FORM_EXPR decides, and a missing property means false.
        if (ZDBGeneralUtil.isPGBuild()) {
            return true;
        }
        String dbCustomPropValue = ZDBCacheAPI.getDBConfig(dbId, request).getDBProp("USE_CUS_FORM_EXPR");
        return dbCustomPropValue == null ? false : Boolean.parseBoolean(dbCustomPropValue);
    }

    public static boolean isDynamicFormulaDefaultEnable() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.dynamic.formula.default.enable", "false"));
    }

    public static void addDynamicFormulaForVWDB(long zuId, long dbId, ZDBRequest req) throws Exception {
        boolean createNewDBinColDB = ColDBAdminUtil.getControllerIdsIfConfigured(zuId) != null;
        // The property is written only when on-the-fly formulas are on by default and the owner
        // uses columnar storage or has controllers configured for new databases.
        if (isDynamicFormulaDefaultEnable() && ((ColDBAdminUtil.isVWUser(zuId, dbId, req)) || createNewDBinColDB)) {
            String sqlName = "ZDBDBPropsAdd";
            String key = "USE_CUS_FORM_EXPR";
            String value = "true";

            String sql = SQLQueryAPI.getSQLString(sqlName, new String[][]{{"KEY", key}, {"VALUE", value}, {"DBID", dbId + ""}}, true);
            SQLQueryAPI.executeUpdate(sql, new RptSQLAdapter(dbId));
        }
    }

    /**
     * Keeps only stored columns, those without a CustomFormulaConfig on their id in slot 0, in
     * their original order.
     */
    public static ArrayList removeDynamicFormulaFromColDetails(ArrayList colInfo, ViewConfig vc) throws Exception {
        ArrayList newcolInfo = new ArrayList<>();
        for (int i = 0; i < colInfo.size(); i++) {
            Object[] temp = (Object[]) colInfo.get(i);
            CustomFormulaConfig cfc = vc.getCustomFormulaConfig((Long) temp[0]);
            if (cfc == null) {
                newcolInfo.add(temp);
            }

        }
        return newcolInfo;
    }

    /**
     * When exactly one date-part function appears at top level, folds the arithmetic around it
     * into the function's first argument, turning month(d) plus an amount into month(addmonth(d,
     * amount)). It returns [canFormat, list]. With no single date function, the original list is
     * returned with canFormat true.
     */
    public static Object[] addDateForDateFunc(ArrayList exprList) throws Exception {
        Object[] returnVal = new Object[2];
        ArrayList exprListNoCore = (ArrayList) exprList.clone();
        returnVal = containsSingleDateFunc(exprListNoCore);
        Boolean canFormat = true;
        if ((Boolean) returnVal[0] == true) {
            ArrayList addDateParam = new ArrayList();
            ArrayList coreParam = new ArrayList();
            ArrayList validatorList = new ArrayList();
            validatorList.add("(");
            validatorList.addAll((ArrayList) exprList.clone());
            validatorList.add(")");
            FunctionCalls core = (FunctionCalls) returnVal[1];
            FunctionCalls addDate = new FunctionCalls();
            if ("monthandyear".equalsIgnoreCase(core.getFunctionName()) || "month".equalsIgnoreCase(core.getFunctionName())) {
                addDate.setFunctionName("addmonth");
            } else if ("weekandyear".equalsIgnoreCase(core.getFunctionName()) || "weekofyear".equalsIgnoreCase(core.getFunctionName())) {
                addDate.setFunctionName("addweek");
            } else if ("quarterandyear".equalsIgnoreCase(core.getFunctionName()) || "quarter".equalsIgnoreCase(core.getFunctionName())) {
                addDate.setFunctionName("addquarter");
            } else if ("year".equalsIgnoreCase(core.getFunctionName())) {
                addDate.setFunctionName("addyear");
            }
            ArrayList index = new ArrayList();
            index.add(0);
            try {
                // The first pass only validates the original list wrapped in parentheses: the date
                // function must be bordered by +, -, ( or ). month(d)*2 fails here, leaving
                // canFormat false and the list unchanged.
                addDateForDateFuncAAddendumComputer(validatorList, index, 0);
                index.set(0, 0);
                // The second pass works on the copy where the date function is replaced by 0, so
                // only the surrounding terms make up the addendum.
                Object addendum = addDateForDateFuncAAddendumComputer(exprListNoCore, index, 1);
                index.set(0, 0);
                addDateParam.add(core.getFunctionArgs().get(0));
                addDateParam.add(addendum);
                addDate.replaceFunctionArg(addDateParam);
                coreParam = core.getFunctionArgs();
                coreParam.remove(0);
                // The core function's first argument becomes the add function, and its remaining
                // original arguments are appended after it.
                core.replaceFunctionArg(new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(addDate)))));
                core.addFunctionArgList(coreParam);
                exprList = new ArrayList<>(Arrays.asList(core));
            } catch (Exception e) {
                canFormat = false;
            }
        }
        return new Object[]{canFormat, exprList};
    }

    public static Boolean checkIfDateFunction(String func) {
        // The seven date-part function names that addDateForDateFunc can fold, compared without
        // regard to case.
        return ("year".equalsIgnoreCase(func) || "weekofyear".equalsIgnoreCase(func) || "month".equalsIgnoreCase(func) || "quarter".equalsIgnoreCase(func) || "weekandyear".equalsIgnoreCase(func) || "monthandyear".equalsIgnoreCase(func) || "quarterandyear".equalsIgnoreCase(func));
    }

    /**
     * Recursive scan in which index is a one-element list used as a cursor shared by all levels.
     * "(" opens a nested call, and ")" ends a group, which returns the bordered date function, the
     * token list when another function is present, or the JavaScript-evaluated sum of its text
     * (for example "1+2" gives 3). A top-level list with no closing parenthesis returns its token
     * list.
     */
    public static Object addDateForDateFuncAAddendumComputer(ArrayList exprList, ArrayList<Integer> index, int mode) throws Exception {
        List<String> allowedOperators = new ArrayList<>(Arrays.asList("+", "-", ")", "("));
        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("JavaScript");
        ArrayList resultant = new ArrayList();
        String x = "";
        FunctionCalls primaryDateFunc = null;
        Boolean isPrimaryDateFunc = false;
        Boolean isOtherFunc = false;
        int primaryDateFuncIndex = 0;
        while (index.get(0) < exprList.size()) {
            resultant.add(exprList.get(index.get(0)));
            if ("(".equals(exprList.get(index.get(0)))) {
                index.set(0, index.get(0) + 1);
                Object cur = addDateForDateFuncAAddendumComputer(exprList, index, mode);
                if (cur instanceof FunctionCalls) {
                    FunctionCalls func = (FunctionCalls) cur;
                    resultant.add(cur);
                    if (checkIfDateFunction(func.getFunctionName())) {
                        primaryDateFunc = func;
                        isPrimaryDateFunc = true;
                        primaryDateFuncIndex = resultant.size() - 1;
                    }
                } else if (cur instanceof ArrayList) {
                    resultant.addAll(((ArrayList) cur));
                    isOtherFunc = true;
                } else {
                    // A nested group that returned a plain value replaces the "(" token just
                    // added, so the value sits in the group's place.
                    resultant.remove(resultant.size() - 1);
                    resultant.add(cur);
                }
                x += cur;
            } else if (")".equals(exprList.get(index.get(0)))) {
                try {
                    if (isPrimaryDateFunc) {
                        int n = 1;
                        // When the date function is the first token of its group, only the token
                        // after it is checked; otherwise the token before it, or the one before a
                        // "(", must be an allowed operator.
                        if (primaryDateFuncIndex == 0) {
                            if (!allowedOperators.contains(resultant.get(primaryDateFuncIndex + 1))) {
                                throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{""}, null);

                            }
                            return primaryDateFunc;

                        }
                        if ("(".equals(resultant.get(primaryDateFuncIndex - 1))) {
                            n++;
                        }

                        if (allowedOperators.contains(resultant.get(primaryDateFuncIndex - n)) && allowedOperators.contains(resultant.get(primaryDateFuncIndex + 1))) {
                            return primaryDateFunc;
                        } else {
                            throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{""}, null);
                        }
                    }
                    if (isOtherFunc) {
                        return resultant;
                    }
                    return engine.eval(x);
                } catch (Exception e) {
                    throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA, new Object[]{""}, null);
                }
            } else {
                Object cur = exprList.get(index.get(0));
                if (exprList.get(index.get(0)) instanceof FunctionCalls) {
                    FunctionCalls func = (FunctionCalls) exprList.get(index.get(0));
                    if (checkIfDateFunction(func.getFunctionName())) {
                        primaryDateFunc = func;
                        isPrimaryDateFunc = true;
                        primaryDateFuncIndex = resultant.size() - 1;
                    }
                }

                if (exprList.get(index.get(0)) instanceof FunctionCalls) {
                    FunctionCalls func = (FunctionCalls) exprList.get(index.get(0));
                    if (!checkIfDateFunction(func.getFunctionName())) {
                        // Other functions count as 0 in the validation pass. In the addendum pass
                        // they become "func", which cannot be evaluated, so a group holding one
                        // fails unless it is returned as a token list.
                        if (mode == 0) {
                            cur = "0";
                        } else {
                            cur = "func";
                        }
                        isOtherFunc = true;
                    }
                }

                x += cur;
            }
            index.set(0, index.get(0) + 1);
        }
        return resultant;
    }

    /**
     * Changes the list it is given: each date-part function is replaced by the Integer 0. Returns
     * [true, function] only when there is exactly one; with two or more, slot 0 is false and slot
     * 1 holds the last one found.
     */
    public static Object[] containsSingleDateFunc(ArrayList exprList) {
        Object[] returnVal = new Object[2];
        returnVal[0] = false;
        int flag = 0;
        for (int i = 0; i < exprList.size(); i++) {
            if (exprList.get(i) instanceof FunctionCalls) {
                FunctionCalls func = (FunctionCalls) exprList.get(i);
                if ("year".equalsIgnoreCase(func.getFunctionName()) || "weekofyear".equalsIgnoreCase(func.getFunctionName()) || "month".equalsIgnoreCase(func.getFunctionName()) || "quarter".equalsIgnoreCase(func.getFunctionName()) || "weekandyear".equalsIgnoreCase(func.getFunctionName()) || "monthandyear".equalsIgnoreCase(func.getFunctionName()) || "quarterandyear".equalsIgnoreCase(func.getFunctionName())) {
                    returnVal[1] = func;
                    exprList.set(i, 0);
                    flag++;
                }
            }
        }
        if (flag == 1) {
            returnVal[0] = true;
            return returnVal;
        }
        return returnVal;
    }

    public static String resaveFormula(long colId, long objId, long zuId, String displayExpression) throws Exception {
        try {
            // Re-saves as an internal system request tied to the owner's id, reading the current
            // name (slot 1) and formula (slot 2) of the column. A non-null displayExpression
            // replaces the stored formula.
            ZDBRequest request = new ZDBRequestInternalThreadImpl("System Schedule", "scheduler@service.example", "DERIVEDFIELD", zuId);
            String getFormula = SQLQueryAPI.getSQLString("ZDBGetDervFieldRefColForQTDetails", new Object[][]{{"REFCOLS", colId}});
            ArrayList<Object[]> result = SQLQueryAPI.getAsListOfArray(getFormula, new RptSQLAdapter(objId));
            String displayName = result.get(0)[1].toString();
            String displayFormula = result.get(0)[2].toString();
            displayFormula = (displayExpression != null) ? displayExpression : displayFormula;
            addDerivedField(objId, displayName, displayFormula, colId, request, null, false);
            return "SUCCESS";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while resaving custom formula ", ex);
            // Never throws: returns "SUCCESS", or the cause's text, or the exception message when
            // there is no cause.
            return ex.getCause() != null ? ex.getCause().toString() : ex.getMessage();
        }
    }

    public static boolean isValidMeanMedianModeUser(Long zuid, Long colId) throws Exception {
        // The first setting must enable the owner. New columns (colId -1) also need the second
        // setting, while existing columns are allowed once the first holds.
        if (ZDBGlobalSettings.isNewImplmn(zuid, "zr.mean.median.mode.enabled.mysql.zuid")) {
            if (colId == -1) {
                return ZDBGlobalSettings.isNewImplmn(zuid, "zr.mean.median.mode.new.mysql.zuid");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces double-quoted tokens whose lower-cased, unquoted name is a key of the map, so keys
     * must be lower case. A token directly followed by "(" is kept. {"amount":"Net Amount"} turns
     * "\"Amount\"+1" into "\"Net Amount\"+1".
     */
    public static String changeDispFormulaForTabularView(String dispFormula, HashMap oldVsNewColNameMap) throws Exception {
        List<String> linearExprList = ZDBFormulaParserUtil.getParsedExprInString(dispFormula);
        String expression = "";
        for (int i = 0; i < linearExprList.size(); i++) {
            String exprElement = linearExprList.get(i);
            String nextElement = null;
            if (i + 1 < linearExprList.size()) {
                nextElement = linearExprList.get(i + 1);
            }
            boolean isColumnName = exprElement.toLowerCase().startsWith("\"") && exprElement.toLowerCase().endsWith("\"") ? true : false;
            String oldColName = ZDBParseUtil.removeEnclosedChars(exprElement.toLowerCase(), "\"");
            if (!(nextElement != null && (nextElement == null || nextElement.equals("("))) && oldVsNewColNameMap.containsKey(oldColName) && isColumnName) {
                String quote = "\"";
                String newColName = (String) oldVsNewColNameMap.get(oldColName);
                expression = expression + quote + newColName + quote;
            } else {
                expression += exprElement;
            }
        }
        return expression;
    }
}

/*
 * Shared metadata codes: object type numbers, data type codes and fixed positions in arrays used
 * by other classes. Several arrays are parallel and indexed by the TYPE_ codes, and
 * REPORT_TYPE_MAP is derived from TYPES when the interface is initialized. Classes such as
 * ZDBDesignGrid implement the interface to use these names directly.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.util.ZDBCommonMaps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface ZDBMetaDataConstants {

	public static final int INUSE = 1;
	public static final int DELETED = 0;
	
	/**
	 * Type codes double as indexes into TYPES, TYPE_DISPLAY_NAMES, TYPES_LIST and CSS_NAMES; for
	 * example TYPE_PIVOT (3) gives "Pivot", "Pivot View" and "Pivots".
	 */
	public static final int TYPE_TABLE = 0;
	public static final int TYPE_REPORT = 1;
	public static final int TYPE_ANALYSISVIEW = 2;
	public static final int TYPE_PIVOT = 3;
	public static final int TYPE_SUMMARY = 4;
    public static final int TYPE_TABLEVIEW = 5;
    public static final int TYPE_QUERYTABLE = 6;
	public static final int TYPE_DASHBOARD = 7;
	/**
	 * Shares the value 0 with TYPE_TABLE, so the two cannot be told apart by value.
	 */
	public static final int TYPE_REMOTE_TABLE = 0; //represents the type of remote table to be displayed along with table 
	public static final int TYPE_WIDGET = 8;

    public static final int SAMPLE_VIEWS_DEFAULT = 0;
    public static final int SAMPLE_VIEWS_NO = 1;
    public static final int SAMPLE_VIEWS_YES = 2;
    public static final int SAMPLE_VIEWS_NOTPOSSIBLE = 3;
    
    public static final int FORMULA_AGGREGATE = 0;
    public static final int FORMULA_NUMERIC = 1;
    public static final int FORMULA_CHAR = 2;
    public static final int FOR_DEF_COLUMN = 100;
    
    public static final int LEFT_JOIN = 1;
    public static final int RIGHT_JOIN = 2;
    
    /**
     * The char and String separator arrays are parallel: entries 1 to 4 hold the same symbols,
     * while entry 0 is the NUL character in one and an empty string in the other.
     */
    public static final char THOUSAND_SEP_SYMBOL[] = new char[]{0,',','.', ' ','\''};
    public static final String JS_THOUSAND_SEP_SYMBOL[] = new String[]{"",",", ".", " ","'"};
    public static final char DECIMAL_SEP_SYMBOL[] = new char[]{'.', ','};
	/**
	 * TYPES and TYPE_DISPLAY_NAMES have ten entries, index 9 being the map chart, while TYPES_LIST
	 * and CSS_NAMES have nine, so index 9 is out of range for those two.
	 */
	public static final String TYPES[] =  {"Table","Report","AnalysisView","Pivot","SummaryView","TableView","QueryTable","Dashboard","WIDGET", "MapChart"};
	public static final String TYPE_DISPLAY_NAMES[] =  {"Table","Tabular View","Chart View","Pivot View","Summary View","Table View","Query Table","Dashboard","WIDGET", "Map Chart"};
	public static final String DEFAULT_OPT = "DEFAULT";
	public static final String ABORT_OPT = "ABORT";
	public static final String GROUPCELL = "groupCell";
	public static final String TIMEOUT_ERROR_MSG = "zrpt.javaerr.metadata.timeexceed";
	public static final Long ROW_COUNT = -1L; //represents row count of remote table
	
	public static final String TYPES_LIST[] = {"zrpt.common.share.tbls", "zrpt.metadata.constant.js.tabular_reports", "zrpt.metadata.constant.js.chart", "zrpt.metadata.constant.js.pivots","zrpt.metadata.constant.js.summary_views","zrpt.metadata.constant.editdesign", "zrpt.metadata.constant.js.qry_tbl", "zrpt.metadata.constant.js.dashboards", "zrpt.metadata.constant.widget"};
	public static final String[] CSS_NAMES = {"Tables","TabularReports","Charts","Pivots","SummaryViews","EditDesign","QueryTables", "Dashboards", "KPI Widgets"};
	/**
	 * Keys and values are listed in the same order; the codes match ZDBALL_TYPE_ARR, which leaves
	 * out 5 (TableView) and 8 (WIDGET).
	 */
	public static final Map ZDBALL_TYPE_MAP = ZDBCommonMaps.getUnmodifiableMap(new String[]{"Tables","Tabular Reports","Charts","Pivots","Summary Views","Query Tables", "Dashboards"}, new Object[]{0,1,2,3,4,6,7});
	public static final Map ZDBTABLE_TYPE_MAP = ZDBCommonMaps.getUnmodifiableMap(new String[]{"Tables"}, new Object[]{0});
	public static final Map ZDBVIEW_TYPE_MAP = ZDBCommonMaps.getUnmodifiableMap(new String[]{"Query Tables"}, new Object[]{6});
	public static final Map ZDBREPORT_TYPE_MAP = ZDBCommonMaps.getUnmodifiableMap(new String[]{"Tabular Reports","Charts","Pivots","Summary Views", "Dashboards"}, new Object[]{1, 2, 3, 4, 7});
    /**
     * The snapshot map holds only report types 2, 3 and 4.
     */
    public static final Map ZDBREPORT_SNAPSHOTTYPE_MAP = ZDBCommonMaps.getUnmodifiableMap(new String[]{"Charts","Pivots","Summary Views"}, new Object[]{2, 3, 4});
	public static final Integer[] ZDBALL_TYPE_ARR = new Integer[]{0, 1, 2, 3, 4, 6, 7};
	
	/**
	 * Both FK arrays are indexed by ON_DELETE_CASCADE_CONSTRAINT (0) and
	 * ON_DELETE_SET_NULL_CONSTRAINT (1); the hyphenated forms put a hyphen in place of each space.
	 */
	public static final String[]  FK_CONSTRAINT_WITH_HYPHEN = {"ON-DELETE-CASCADE","ON-DELETE-SET-NULL"};
    public static final String[]  FK_CONSTRAINT = {"ON DELETE CASCADE","ON DELETE SET NULL"};
	public static final int ON_DELETE_CASCADE_CONSTRAINT = 0;
    public static final int ON_DELETE_SET_NULL_CONSTRAINT = 1;
	public static final String[] FETCH_CHILD_OBJ_QUERIES = {"ZDBGetChildQueryTablesIdsForMultiParents","ZDBRelReportIdsForMultiParents","ZDBRelAnalysisViewIdsForMultiParents"};
	
    public static final String DYNAMIC_COLUMN_NAME = "C_DUMMY";
	/**
	 * SYS_FORMULA_COLUMN_NAME and ZDBID_COLUMN_NAME hold the same string, which ZDBDesignGrid's
	 * FIELDID row uses as GEN_0.__ZDBID.
	 */
	public static final String SYS_FORMULA_COLUMN_NAME = "__ZDBID";
	public static final String ZDBID_COLUMN_NAME = "__ZDBID";
	
	/**
	 * Codes for the design grid's attribute rows, equal to the last value of each row in
	 * ZDBDesignGrid; there is no 16, so SYNONYMS to COLUMN_PRIORITY are 17 to 19 while they sit at
	 * list positions 16 to 18.
	 */
	public static final int FIELDID_INDEX = 0;
	public static final int FIELDNAME_INDEX = 1;
	public static final int DATATYPE_INDEX = 2;
	public static final int MANDATORY_INDEX = 3;
	public static final int DEFAULT_INDEX = 4;
	public static final int REFERREDCOLUMN_INDEX = 5;
	public static final int DRILLDOWN_INDEX = 6;
	public static final int FORMULACOLUMN_INDEX = 7;
	public static final int PII_INDEX = 8;
	public static final int DESCRIPTION_INDEX = 9;
	public static final int DATATYPEOPT_INDEX = 10;
	public static final int MANDATORYOPT_INDEX = 11;
	public static final int REFERREDCOLUMNOPT_INDEX = 12;
	public static final int DBCOLNAME_INDEX = 13;
	public static final int DRILLDOWNOPT_INDEX = 14;
	public static final int GEOOPT_INDEX = 15;
	public static final int SYNONYMS_INDEX = 17;
	public static final int DEFAULT_FUNCTION_INDEX = 18;
	public static final int COLUMN_PRIORITY_INDEX = 19;
	
	/**
	 * Positions in a formula detail array; FORM_PARSE_LENGTH (18) equals the count of positions 0
	 * to 17 listed before it.
	 */
	public static final int ORIG_EXPR = 0;
	public static final int DERV_JS_FN = 1;
	public static final int REF_LIST = 2;
	public static final int AGG_FUNC = 3;
	public static final int SPLIT_FUNC = 4;
	public static final int FORM_DISP_EXPR_PERS = 5;
	public static final int AGG_REF_LIST = 6;
	public static final int EXE_EXPR = 7;
	public static final int CONVERT_DATATYPE = 8;
	public static final int INV_TABLES = 9;
    public static final int INV_RELATIONS = 10;
    public static final int ASSOC_TABLE_OBJ_ID = 11;
    public static final int CUS_JOIN_INV_TABLES = 12;
    public static final int FORMULA_TYPE = 13;
    public static final int ORIG_DISP_EXPR = 14;
    public static final int ISPIICOL_COND = 15;
    public static final int ADDPARANTHESIS = 16;
    public static final int INV_VARIABLES = 17; 
	public static final int FORM_PARSE_LENGTH = 18;
    
    
    /**
     * Positions 0 to 7 in a column detail array.
     */
    public static final int COL_ID = 0;
    public static final int COL_NAME = 1;
    public static final int SUBTYPE_ID = 2;
    public static final int TABLE_OBJID = 3;
    public static final int TABLE_ID = 4;
    public static final int TABLE_NAME = 5;
    public static final int ISPIICOL = 6;
    public static final int COL_DISP_NAME = 7;
    
    
    public static final int NORMAL_COLUMN = 1;
    public static final int AGG_COL_EDIT_FRM_TABLE = 2;
    public static final int AGG_COL_EDIT_FRM_REPORTS = 3;
    
	public static final int PARSED_OBJ_LENGTH = 2;
	/**
	 * Built once when the interface is initialized: an anonymous HashMap filled from TYPES in its
	 * initializer block, then wrapped so writes throw UnsupportedOperationException. It maps each
	 * type name to its index, for example "Pivot" to 3 and "MapChart" to 9; TYPES is declared
	 * above, so it is already set when this runs.
	 */
	public static final Map<String,Integer> REPORT_TYPE_MAP = Collections.unmodifiableMap(new HashMap<String, Integer>(){{
		for(int i=0;i<TYPES.length;i++){
			put(TYPES[i], i);
		}
	}});
	/**
	 * Data type codes; ZDBDesignGrid's rows store several of them, for example AUTO (13) for
	 * FIELDID, BOOLEAN (10) for MANDATORY and PII, and PLAINTEXT (1) for plain text rows. No code
	 * is defined for 20.
	 */
	public static final Long PLAINTEXT = 1L;
	public static final Long MULTI_LINE = 2L;
	public static final Long EMAIL = 3L;
	public static final Long NUMBER = 4L;
	public static final Long POSITIVE_NUMBER = 5L;
	public static final Long DECIMAL_NUMBER = 6L;
	public static final Long CURRENCY = 7L;
	public static final Long PERCENT = 8L;
    public static final Long DATETYPE = 9L;
	public static final Long BOOLEAN = 10L;
	public static final Long FKCOL = 11L;
	public static final Long DATATYPE = 12L;
    public static final Long AUTO = 13L;
	public static final Long REFCOL = 14L;
	public static final Long FORMULACOL = 15L;
	public static final Long DEFAULTVAL = 16L;
	public static final Long NAVIG = 17L;
       
    public static final Long AUTO_NUMBER = 18L;
	public static final Long URL = 19L;
	public static final Long GEO = 21L;
    public static final Long DATE_AS_DATE = 22L;
    public static final Long GEO_NUM = 23L;
    
    public static final String GEOROLE_INFO = "GEOR";
	public static final String RANKING_FILTER_CACHE = "RANKINGFILTERCACHE";
    public static final String USE_SWIS_PARSER_FOR_FORMULAS = "za.use.swissql.parser.for.formulas";
	public static final String USE_CONV_FORMULA_FOR_ONTHEFLY_CUSTOM_FORMULAS = "za.use.conv.formula.for.onthefly.custom.formulas";
	public static final String CAN_SKIP_SWISSQL_PARSING_FOR_INTEG_SETUPS = "za.can.skip.swissqlparsing.for.integration.setups";
	public static final String CAN_ALLOW_UPDATE_QUERY_IN_DISPFORMULA_MIGRATION = "za.can.update.dispFormula.in.migration";
	public static final String CAN_UPDATE_TABLENAME_RENAME_FIX_QUERY = "za.can.update.tablename.rename.fix.query";
	public static final String CAN_UPDATE_COUNTIF_FN_ARGS_CHANGE_QUERY = "za.can.update.countif.fn.args.changes.query";
	
	public static final int RELDATE_NORELDATE = 0;
	public static final int RELDATE_DATEALONE = 1;
    public static final int RELDATE_TIMESTAMP = 2;
    
    /**
     * Positions 0 to 6 in a path record array.
     */
    public static final int ZA_PATH_ID = 0;
    public static final int ZA_PATH_FROM_TABLE = 1;
    public static final int ZA_PATH_TO_TABLE = 2;
    public static final int ZA_PATH_REL = 3;
    public static final int ZA_PATH_ORDER = 4;
    public static final int ZA_PATH_STATUS = 5;
    public static final int ZA_PATH_DATE_OPERATION = 6;
	
}

/*
 * Creates, edits, renames, lists and deletes aggregate formula columns of a view, and registers
 * system derived fields. An add request goes from addAggregateFormula through expression parsing
 * and permission checks into addAggregateColumn. That method checks the expression by running a
 * probe SELECT through checkAggregate and executeExpr and requires a numeric result type. It then
 * either rewrites an existing formula's rows and dependency tables or builds a fresh set of rows
 * in addFormulaColumn. checkAggLoop and getModifiedViews recurse through formulas that reference
 * other aggregate formulas, and every write path ends by marking the cached view config modified.
 */
package com.adventnet.zoho.db.metadata.formula;

import com.adventnet.client.util.web.JavaScriptConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBErrorCode;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ImportDataController;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.DesignViewController;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBSubDataTypes;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.parser.FunctionCallExpList;
import com.adventnet.zoho.db.parser.FunctionCalls;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.za.AnalysisConfigUtil;
import com.adventnet.zoho.za.rel.ZRRelationConstants;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.columnardb.ColDBAdminUtil;
import com.zoho.reports.columnardb.ColDBQueryAPI;
import com.zoho.reports.framework.formula.ZDBFormulaConfig;
import com.zoho.reports.framework.formula.ZDBFormulaParserUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.integ.RptRemoteDBAdapter;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.reports.variable.ZRVariableUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZDBAggregateFormula implements ZDBMetaDataConstants, SQLQueryColConstants,ZDBMetaDataErrorCodes,JavaScriptConstants
{
	private static Logger logger = Logger.getLogger(ZDBAggregateFormula.class.getName());

	/**
	 * Registers a system formula tied to colId, probing parsedExp[0] for its result type and
	 * persisting parsedExp[1] as the formula text. Only DOUBLE and BIGINT (exact case) or int8,
	 * float8 and numeric (any case) are accepted; anything else raises
	 * DERIVED_FIELD_INVALID_FORMULA. The column is named "__ZDBID", which
	 * generateFormulaDetailsResponse skips when listing aggregates. isSysFormula is true, so a
	 * ZDBSysFormulaColumn row links the new column to colId, and an empty set is passed for
	 * aggregate references.
	 */
	public static void addSysDerivedField( Long colId, Long tableObjId, String[] parsedExp,String dispExp, List<Long> invColList,int formulaType,ZDBRequest request) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(tableObjId, request);
		Long dbId = vc.getDBID();
		Object[] viewDet = vc.viewDet;
		String tableName = (String)viewDet[0];
		// Dynamic formulas are expanded first so the type probe sees the full SQL expression, not
		// formula references.
		String expr = ZDBCustomFormula.getExpressionWithDynamicFormula(vc,parsedExp[0],request);
		String datatype = ZDBCustomFormula.getExprTargetType(expr,tableName,dispExp, request,dbId);
		if(datatype.equals("DOUBLE") || datatype.equals("BIGINT") || datatype.equalsIgnoreCase("int8") || datatype.equalsIgnoreCase("float8") || datatype.equalsIgnoreCase("numeric"))
		{
			Long subtype = ZDBUserDefinedTypeAPI.getDefaultSubType(datatype);
			addFormulaColumn(tableObjId,colId,parsedExp[1],"__ZDBID",null,subtype,formulaType, null,invColList,null,null,true, request,new HashSet<>());
		}
		else
		{
			throw new ZDBException(DERIVED_FIELD_INVALID_FORMULA,new Object[]{""},null);
		}
	}

	/**
	 * Runs the probe SQL and returns the type name of its first result column, turning SQL errors
	 * and warnings into formula errors that carry dispExpr. For a local DB a persistence
	 * connection is used and the SQL is converted only on PG builds; for a remote DB the adapter
	 * supplies both the connection and the conversion.
	 */
	private static String executeExpr(String sql, String dispExpr, ZDBRequest request, Long dbId) throws Exception{
		boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbId, request);
		Connection con ;
		if(!isRemoteDB){
			con = ZDBPersistenceUtil.getConnection();
			try{
				if(ZDBGeneralUtil.isPGBuild()){
					RptSQLAdapter adpt=new RptSQLAdapter(dbId);
					adpt.convNeeded=true;
					sql = adpt.getConvertedSql(sql);
				}
			}catch(Exception e){
				// The try/finally below has not started yet, so the connection must be closed here
				// before rethrowing or it would leak.
				try{con.close();}catch(Exception ce){logger.log(Level.WARNING,"Exception while closing the connection",ce);}
				throw e;
			}
		}else{
			RptSQLAdapter adpt=new RptRemoteDBAdapter(dbId);
			con = adpt.getConnection();
			try{
				sql = adpt.getConvertedSql(sql);
			}catch(Exception e){
				try{con.close();}catch(Exception ce){logger.log(Level.WARNING,"Exception while closing the connection",ce);}
				throw e;
			}
		}
		Statement st=null;
		ResultSet rs=null;
		String oldSqlMode = "";
		try
		{
			st = con.createStatement();
			// The session sql mode gets ONLY_FULL_GROUP_BY appended, e.g. "STRICT_TRANS_TABLES"
			// becomes "STRICT_TRANS_TABLES,ONLY_FULL_GROUP_BY" and "" becomes just
			// "ONLY_FULL_GROUP_BY". Mixing bare columns with aggregates then fails at execution
			// instead of passing. The finally block restores oldSqlMode on the same statement.
			oldSqlMode = ImportDataController.getSqlMode(st);
			String newSqlMode = oldSqlMode.equals("") ? "ONLY_FULL_GROUP_BY" : oldSqlMode + ",ONLY_FULL_GROUP_BY";
			ImportDataController.setSqlMode(st , newSqlMode);
			rs = st.executeQuery(sql);
			// Any warning rejects the formula even though the query ran; warning code 1292 gets a
			// localized invalid-argument message and every other code an empty message.
			SQLWarning warn = st.getWarnings();
			if(warn != null) {
				String message = "";
				int errCode = warn.getErrorCode();
				if(errCode == 1292) {
					message = I18NAPI.getValForRequest(request, "zrpt.metadata.api.invalid_arg");
				}
				throw new ZDBException(DERIVED_FIELD_INVALID_FORMULA,new Object[]{message},null,dispExpr);
			}
			ResultSetMetaData rsMetaData = rs.getMetaData();
			// For users flagged by isVWUser, the same SQL also goes through the columnar
			// validator, which may reject formulas the row store accepted.
			if(ColDBAdminUtil.isVWUser(dbId, request)) {
				ColDBQueryAPI.validateCustomAndAggregateFormulas(dbId,request,sql,true);
			}
			// Remote drivers report a JDBC int type, which is mapped to a type name; local drivers
			// report the name directly. Callers compare the result against names such as DOUBLE or
			// BIGINT.
			if(isRemoteDB){
				logger.log(Level.INFO, "SQL Type :: "+rsMetaData.getColumnType(1));
				return ZDBUserDefinedTypeAPI.getMySqlTypeFromJavaSqlType(rsMetaData.getColumnType(1));
			}else{
				return rsMetaData.getColumnTypeName(1);
			}
		}
		catch(SQLException se)
		{
			String message="";
			int errCode = se.getErrorCode();
			// Error 1054 with "C_DUMMY" in the message gets an empty message; other 1054 errors
			// carry the driver message with single quotes stripped. Error 1140 maps to the
			// NON_AGG_COL_USED code and 1111 to an empty message, and all other codes fall through
			// with an empty message.
			if(errCode == 1054)
			{
				message=se.getMessage().replaceAll("'", "");
				if(message.contains("C_DUMMY"))
				{
					throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA,new Object[]{""},se,dispExpr);
				}
			}
			else if(errCode == 1140)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA_NON_AGG_COL_USED,new Object[]{""},se,dispExpr);
			}
			else if(errCode == 1111)
			{
				throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA,new Object[]{""},se,dispExpr);
			}
			throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA,new Object[]{message},se,dispExpr);

		}
		finally	{
			// Each close is wrapped on its own so a failure on one resource still lets the others
			// close; the sql mode is reset before the statement is closed because it needs that
			// statement.
			if(rs!=null){
				try{rs.close();}catch(Exception e){logger.log(Level.WARNING,"Exception while closing the resultset",e);}
			}
			if(st!=null){
				try{
					ImportDataController.setSqlMode(st , oldSqlMode);
					st.close();
				}catch(Exception e){logger.log(Level.WARNING,"Exception while closing the statement",e);}
			}
			if(con!=null){
				try{con.close();}catch(Exception e){logger.log(Level.WARNING,"Exception while closing the connection",e);}
			}
		}
	}

	/**
	 * Rejects cyclic aggregate formulas. Each map entry goes from a referenced formula ID to the
	 * view whose config holds it; that formula's involved names (buildConfig[2]) are scanned, and
	 * a name equal to formulaId throws. The walk then recurses into those names. Example: editing
	 * F_42, which uses formula 10; if formula 10's involved names contain "F_42", the first level
	 * throws. If formula 10 instead uses 7, the check repeats against formula 7's names.
	 */
	public static void checkAggLoop(Map<Long, Long> aggRelColIDsTableMap, String formulaId, ZDBRequest req) throws Exception {
		if(!aggRelColIDsTableMap.isEmpty())
		{
			Iterator<Long> it = aggRelColIDsTableMap.keySet().iterator();
			while(it.hasNext())
			{
				Long formulaID = it.next();
				ZDBFormulaConfig zfc = ZDBCacheAPI.getConfig(aggRelColIDsTableMap.get(formulaID),req).getFormulaConfig(formulaID, req);
				Map<String,Object[]> formMetaDataByFormulaName = zfc.getFormulaMetaDataNameMap();
				Map<Long,Long> childMap = new HashMap<>();
				Object[] config = zfc.buildConfig;
				Set<String> invColList = (Set<String>)config[2];
				Iterator<String> ite =invColList.iterator();
				while(ite.hasNext())
				{
					String invAggCol = ite.next();
					Object[] formulaMetaData = formMetaDataByFormulaName.get(invAggCol);
					// Metadata position 0 becomes the next-level key and position 5 the view ID
					// used for its config lookup on the next level.
					childMap.put((Long)formulaMetaData[0],(Long)formulaMetaData[5]);
					if(invAggCol.equalsIgnoreCase(formulaId))
					{
						throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA,new Object[]{""},null);
					}
				}
				checkAggLoop(childMap,formulaId, req);
			}
		}
	}

	/**
	 * Checks an aggregate expression by flattening it into a comma-separated SELECT list and
	 * running it against the referenced tables. checkingArguments keeps aggregate calls whole in
	 * aggregateList, opens up other calls into their operands, and drops operator tokens. Example:
	 * for SUM(a)+b the walk yields "b" and collects SUM(a), giving "select b,SUM(a) from T limit
	 * 0". Under ONLY_FULL_GROUP_BY the bare b next to an aggregate makes that probe fail.
	 */
	public static void checkAggregate(String expr, String tableName, String dispExpr, ZDBRequest request, ViewConfig vc, Long dbId) throws Exception {
		ArrayList<FunctionCalls> aggregateList = new ArrayList<>();
		StringBuilder splitExpr = new StringBuilder();
		boolean isRemoteDB = RemoteDBAPI.isRemoteDB(dbId, request);
		FunctionCallExpList.FormulaExpr forExpr = FunctionCallExpList.getFormulaExprList(expr);
		ArrayList exprList = forExpr.getExprList();
		ArrayList operators = forExpr.getOperList();
		checkingArguments(splitExpr, operators, aggregateList, exprList);
		if(!aggregateList.isEmpty()) {
			// Only the first collected aggregate call is appended; its text is rebuilt from the
			// parsed function elements.
			FunctionCalls fc = aggregateList.get(0);
			ArrayList els = (ArrayList) ZDBFormulaParserUtil.getFuncElementsInString(fc);
			StringBuilder value = new StringBuilder();
			for(int i=0; i<els.size(); i++) {
				value.append((String) els.get(i));
			}
			// The aggregate text is appended after a comma unless the list is empty or already
			// equal to it, in which case the aggregate text alone becomes the list.
			splitExpr = !splitExpr.toString().equals("") && !splitExpr.toString().equals(value.toString()) ? splitExpr.append(",").append(value) : value;
		}
		String splitExprStr = ZDBCustomFormula.getExpressionWithDynamicFormula(vc,splitExpr.toString(),request);
		// Locally, limit 0 still compiles and type-checks the query without returning rows; remote
		// sources get limit 1.
		int limit = isRemoteDB ? 1 : 0;
		String sql = "select "+splitExprStr+" from "+tableName+" limit "+limit;
		executeExpr(sql, dispExpr, request, dbId);
	}

	/**
	 * Mutually recursive with checkingArguments. A call that isAggreateFuncPresent (with false)
	 * recognizes is added whole to aggregateList. For any other call the name is dropped and each
	 * argument is handled: nested lists go back through checkingArguments and plain tokens through
	 * checkAndAddString. Returns the same builder it was given.
	 */
	public static StringBuilder splitArguments(FunctionCalls fc, StringBuilder splitExpr, ArrayList operators, ArrayList aggregateList) {
		String fnName = fc.getFunctionName();
		boolean isAggregateFn = ZDBCustomFormula.isAggreateFuncPresent(fnName,false);
		if(isAggregateFn) {
			aggregateList.add(fc);
		} else {
			ArrayList els = fc.getFunctionArgs();
			for (int i = 0; i< els.size(); i++) {
				Object element = els.get(i);
				if (element instanceof ArrayList) {
					ArrayList args = (ArrayList) element;
					checkingArguments(splitExpr, operators, aggregateList, args);
				} else {
					checkAndAddString(splitExpr,element.toString(),operators);
				}
			}
		}
		return splitExpr;
	}

	/**
	 * Dispatches each element: function calls go to splitArguments, and everything else is
	 * appended as text unless it is an operator.
	 */
	private static void checkingArguments(StringBuilder splitExpr, ArrayList operators, ArrayList aggregateList, ArrayList args) {
		for(int j=0; j< args.size(); j++) {
			Object obj1 = args.get(j);
			if (obj1 instanceof FunctionCalls) {
				splitArguments((FunctionCalls) obj1,splitExpr,operators,aggregateList);
			} else {
				checkAndAddString(splitExpr,obj1.toString(),operators);
			}
		}
	}

	/**
	 * Appends strToAdd with a leading comma unless the builder is empty, skipping tokens whose
	 * lowercased, trimmed form is in operators. Example: builder "a", tokens "+" and " b" with "+"
	 * listed give "a, b". Matching only works against lowercase entries in operators.
	 */
	public static StringBuilder checkAndAddString(StringBuilder expr, String strToAdd, ArrayList operators) {
		if(!operators.contains(strToAdd.toLowerCase().trim())) {
			if(!expr.toString().equals("")) {
				expr.append(",");
			}
			expr.append(strToAdd);
		}
		return expr;
	}

	public static void addAggregateFormula(Long viewId, String fieldName,String dispExpr,Long formulaId, ZDBRequest request, boolean assocInChild) throws Exception {
		// -1 means no subtype was chosen; addAggregateColumn then derives the default subtype from
		// the expression's result type.
		addAggregateFormula(viewId, fieldName, dispExpr, formulaId, request, assocInChild, -1L);
	}

	/**
	 * Entry point for creating or editing an aggregate formula. ONLYRENAME short-circuits to
	 * renameAggFormula with no expression checks. Otherwise the expression passes the
	 * sudo-function rules, optional variable rewriting and parsing. An associated view requires DB
	 * ownership, and the field name is validated against that view. The expression must contain an
	 * aggregate, and views with viewDet[8] equal to 1 are refused before addAggregateColumn
	 * persists anything.
	 */
	public static void addAggregateFormula(Long viewId, String fieldName, String dispExpr, Long formulaId, ZDBRequest request, boolean assocInChild, Long subType) throws Exception {
		boolean isOnlyRename = request.getBooleanParam("ONLYRENAME",false);
		if(isOnlyRename) {
			renameAggFormula(viewId, formulaId, request);
			return;
		}
		ViewConfig vc = ZDBCacheAPI.getConfig(viewId,request);
		// Set on the request before the parsing and validation calls below, which receive this
		// same request.
		request.setAttribute("IS_VECTORWISE_USER",ColDBAdminUtil.isVectorwiseUser(vc.getDBID(), request));
		Object[] viewDet = vc.viewDet;
		if(ZDBCustomFormula.isSudoFunctionInvolvedwithOther(dispExpr)) {
			throw new ZDBException(ZDBMetaDataErrorCodes.SUDO_FORMULA_ALONG_WITH_OTHERS,null,null);
		}
		if(ZDBCustomFormula.isSudoFunctionSecondTime(dispExpr, vc, formulaId))
		{
			throw new ZDBException(ZDBMetaDataErrorCodes.SUDO_FORMULA_ALREADY_PERSIST,null,null);
		}

		/* Logic for parsing variable in to VARID for creation of QUERY for aggregate formula */
		DBConfig dbConf = ZDBCacheAPI.getDBConfig(vc.getDBID(),request);
		// ${name} placeholders are rewritten only for DB owners enabled under this global setting
		// key; for others they stay in the text handed to the parser.
		if(ZDBGlobalSettings.isNewImplmn(dbConf.getDBOwnerZuId(),"variableinformula.enabled.users")) {
			dispExpr = parseAndReplaceVariables(dispExpr);
		}

		/*
		 * get Original Expression for Custom Formula/Aggregate Formula which request for Creating Custom/Aggregate Formula.
		 */
		Object[] parsedDet = ZDBCustomFormula.getOriginalExpression(viewId,formulaId,dispExpr, request, assocInChild, true);
		// Parse results are positional: [11] is the associated view ID or null, [14] the
		// normalized display expression that replaces the caller's, and [3] whether an aggregate
		// function is present.
		Long assocViewID = (Long)parsedDet[11];
		ViewConfig assoVC = vc;
		dispExpr = (String)parsedDet[14];
		if(assocViewID!=null) {
			boolean isDBOwner = ZDBSecurityAPI.isDBOwnerOnViewId(assocViewID,request);
			if(!isDBOwner){
				throw new ZDBException(ZDBMetaDataErrorCodes.ZR_FORMULA_NOT_ALLOWED,null,null);
			}
			assoVC = ZDBCacheAPI.getConfig(assocViewID,request);
		}
		ZDBMetaDataUtil.validateColumn(assoVC,formulaId,fieldName);
		boolean isAggFunc = (Boolean)parsedDet[3];
		if(!isAggFunc){
			// A viewDet[8] value of 6 selects the in-QT variant of the error; any other view type
			// gets the generic aggregate-only error.
			ZDBErrorCode errCode = (6==(Integer)viewDet[8])? DERIVED_FIELD_AGG_ONLY_IN_QT:DERIVED_FIELD_AGG_ONLY;
			throw new ZDBException(errCode,null,null);
		}
		if((Integer)viewDet[8] == 1) {
			throw new ZDBException(DERIVED_FIELD_AGG_NOT_SUP_IN_TABULAR_VIEW,null,null);
		}
		addAggregateColumn(parsedDet,dispExpr,viewId,request,fieldName,formulaId,subType);
	}

	public static void addAggregateColumn(Object[] parsedExp,String expr,Long parentViewId,ZDBRequest request,String colName,Long colId,Long subType) throws Exception {
		ViewConfig vc = ZDBCacheAPI.getConfig(parentViewId,request);
		// Positions used: [7] is the expression for validation and typing, [5] the text stored as
		// the formula, [9] the referenced table IDs, [11] the associated view.
		String originalExpr = (String)parsedExp[7];
		String aggFormToPers = (String)parsedExp[5];
		List<Long> refTablesList = (List<Long>)parsedExp[9];
		Long assocViewID = (Long)parsedExp[11];

		ZRGraphModel graphModel = vc.getGraphModel(request);
		StringBuilder tableStr = new StringBuilder();
		Object[] colInfo = null;
		// Table names from the graph model are joined with commas, e.g. IDs resolving to T1 and T2
		// give "T1,T2", which becomes the FROM list of both the probe and the type query.
		Iterator<Long> ite = refTablesList.iterator();
		if(ite.hasNext())
		{
			Object[] tabDet = graphModel.getTabDetById(ite.next());
			tableStr.append(tabDet[0]);
		}
		while(ite.hasNext())
		{
			Object[] tabDet = graphModel.getTabDetById(ite.next());
			tableStr.append(",").append(tabDet[0]);
		}
		String tableNames = tableStr.toString();
		Long dbId = vc.getDBID();
		// Variable IDs are replaced by their values before any SQL is built, so the probe runs
		// with concrete values.
		originalExpr = ZRVariableUtil.replaceVarIdWithItsValue(originalExpr, request, dbId);
		String exprWithDynamicFormula = ZDBCustomFormula.getExpressionWithDynamicFormula(vc,originalExpr,request);
		// checkAggregate runs first so invalid aggregate mixes fail with its mapped errors before
		// type detection runs the expression again.
		checkAggregate(originalExpr, tableStr.toString(), expr, request, vc, dbId);
		String datatype = ZDBCustomFormula.getExprTargetType(exprWithDynamicFormula,tableNames,expr, request,dbId);

		// repalce the datatpe with PG equivalent type
		if(ZDBGeneralUtil.isPGBuild())
		{
			if(datatype.toUpperCase().startsWith("FLOAT"))
			{
				datatype = "DOUBLE";
			}else if(datatype.toUpperCase().startsWith("INT")||datatype.toUpperCase().startsWith("NUMERIC")){
				datatype = "INTEGER";
			}
		}

		// Only numeric result types may back an aggregate column; for example a VARCHAR result is
		// rejected.
		if(!datatype.equals("DOUBLE") && !datatype.equalsIgnoreCase("FLOAT") && !datatype.equals("BIGINT") && !datatype.equals("INTEGER") && !datatype.equals("int") && !datatype.equals("DECIMAL")){
			throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA,new Object[]{""},null);
		}
		if(subType == -1){
			subType = ZDBUserDefinedTypeAPI.getDefaultSubType(datatype);
		}
		// A DATATYPE parameter overrides the derived subtype only when ZDBSubDataTypes allows that
		// conversion; otherwise DERIVED_FIELD_DATATYPE_MISSMATCH is raised.
		Long userSubtype = request.getOptionalLongParam("DATATYPE");
		if(userSubtype!=null && !subType.equals(userSubtype)){
			boolean allowUserSubtype = ZDBSubDataTypes.isConversionAllowedEvenIfUsedInViews(subType,userSubtype);
			if(!allowUserSubtype){
				throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_DATATYPE_MISSMATCH,new Object[]{""},null);
			}
			subType = userSubtype;
		}
		ArrayList<Long> refColIds = (ArrayList<Long>)parsedExp[2];
		ArrayList<ZAPathRelInfo> invRelIDs = (ArrayList<ZAPathRelInfo>)parsedExp[10];
		Set<Long> invVarIDs = (Set)parsedExp[17];
		Map<Long, Long> aggRelColIDsTableMap = (HashMap)parsedExp[6];
		Set<Long> aggRefColIds = aggRelColIDsTableMap.keySet();
		Integer formulaType = (Integer)parsedExp[13];
		// The formula must reference at least one base column or another aggregate formula.
		if(refColIds.isEmpty() && aggRefColIds.isEmpty()) {
			throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA,new Object[]{""},null);
		}
		// A real colId (neither null nor -1) means edit: the existing rows are updated in place.
		// Otherwise the else branch creates a new formula column.
		if(colId!=null && colId != -1) {
			// Formula names in involved-column sets have the form "F_<id>", so this string is what
			// checkAggLoop matches against.
			checkAggLoop(aggRelColIDsTableMap, "F_"+colId, request);
			colInfo = vc.allViewColsMap.get(colId);
			// The formula is not among this view's columns. If a related table's view holds it,
			// the error names that view; otherwise the formula is treated as invalid.
			if(colInfo==null){
				Set<Long> relatedTablesSet = AnalysisConfigUtil.getRelatedTablesSet(vc.viewId,vc.getGraphModel(request));
				Iterator<Long> tableIte = relatedTablesSet.iterator();
				ViewConfig tVC = null;
				boolean found = false;
				while(tableIte.hasNext()){
					Long vcId = tableIte.next();
					tVC = ZDBCacheAPI.getConfig(vcId,request);
					if(tVC.allViewColsMap.get(colId)!=null){
						found = true;
						break;
					}
				}
				if(found){
					throw new ZDBException(ZRRelationConstants.ZR_FORMULA_EDIT_CANNOT_ASSC_ERROR,new Object[]{tVC.getDisplayName()},null);
				}else{
					throw new ZDBException(ZDBMetaDataErrorCodes.DERIVED_FIELD_INVALID_FORMULA,new Object[]{""},null);
				}
			}
			// Format settings: thousand separator 0..4 (default 1 for currency, else 0), decimal
			// separator 0..1, decimal places -1..10 (default 2 for currency, else -1). Currency
			// with country "None" falls back to "en;US;" with the symbol hidden, and PERCENT takes
			// its symbol flag from ShowPercent.
			String align = request.getParam("ALIGNLIST","Right");
			int defaultThouSep = (subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) ? 1 : 0;
			int thouSep = request.getValidIntParam("THOUSEPARATOR",defaultThouSep,0,4);
			int deciSep = request.getValidIntParam("DECISEPARATOR",0,0,1);
			String userLocaleValue = request.getParam("LOCALE","false");
			boolean userLocale = userLocaleValue.equals("true");
			String unitsList = request.getParam("UnitsList","None");
			int defDeciPlaces = (subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) ? 2 : -1;
			int deciPlaces = request.getValidIntParam("DECIPLACES",defDeciPlaces,-1,10);
			Boolean showSymbol = true;
			String countryName = request.getParam("CountryNameList","en;US;");
			if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)){
				if(countryName.equals("None")) {
					countryName = "en;US;";
					showSymbol = false;
				}
			}
			Boolean negative = request.getBooleanParam("Negative",ZDBSheetFormat.DEFAULT_SHOW_NEGATIVE);
			String showPercent = request.getParam("ShowPercent","true");
			showSymbol = (subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) ? showPercent.equals("true") : showSymbol;
			String desc = request.getParam("DESCRIPTION");
			// NULL_OBJECT is passed when DESCRIPTION is absent so the template receives an
			// explicit null for the description.
			Object col_desc = (desc!=null)?desc:TemplateAPI.NULL_OBJECT;
			String sql = SQLQueryAPI.getSQLString("ZDBUpdateAggForCols",new Object[][]{{"ID",colId},{"ALIGN",align},{"DECIPLACES",deciPlaces},{"SHOWSYMBOL",showSymbol},{"NEGATIVE",negative},{"LOCALE",userLocale},{"THOUSEPSYM",thouSep},{"DECISEPSYM",deciSep},{"CURRENCY",countryName},{"UNITS",unitsList}},true);
			SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(parentViewId));
			// Format settings are written first, then the formula text, name, subtype, description
			// and modification time on the formula column.
			sql = SQLQueryAPI.getSQLString("ZDBUpdateAggForColsFC",new Object[][]{{"ID",colId},{"FORMULA",aggFormToPers},{"COLUMNNAME",colName},{"SUBTYPE",subType},{"DESC",col_desc},{"LASTMODIFIEDTIME",System.currentTimeMillis()}});
			SQLQueryAPI.executeUpdate(sql,new RptSQLAdapter(parentViewId));
			updateZIAFormulaProperties(colId,request);

			// All four dependency tables are cleared before being rebuilt from this parse, so
			// references the edited expression dropped do not linger. The inserts below run only
			// for non-empty inputs.
			SQLQueryAPI.executeUpdate("ZDBDelInvFormulaCols",new Object[][]{{"FORMULA_ID",colId}},null);
			SQLQueryAPI.executeUpdate("ZDBDelInvAggFormulaCols",new Object[][]{{"FORMULA_ID",colId}},null);
			SQLQueryAPI.executeUpdate("ZDBDelInvFormulaRels",new Object[][]{{"FORMULA_ID",colId}},null);
			SQLQueryAPI.executeUpdate("ZDBDelInvFormulaVars",new Object[][]{{"FORMULA_ID",colId}},null);
			int refColLen = refColIds.size();
			if(refColLen > 0) {
				Object[][] formulaIdNRefColId = new Object[refColLen][2];
				for(int i=0; i<refColLen; i++) {
					formulaIdNRefColId[i][0] = colId;
					formulaIdNRefColId[i][1] = refColIds.get(i);
				}
				SQLQueryAPI.executeUpdate("ZDBInsertInvFormulaCols",new Object[][]{{"NEWREFCOLINFO",formulaIdNRefColId}},null);
			}

			// Each aggregate formula this one references becomes a (formula ID, referenced formula
			// ID) pair; checkAggLoop and checkAggInvolved read these links.
			int refForLen = aggRefColIds.size();
			if(refForLen > 0) {
				Object[][] formulaIdNRefFormulaId = new Object[refForLen][2];
				Iterator it = aggRefColIds.iterator();
				int i = 0;
				while(it.hasNext()) {
					formulaIdNRefFormulaId[i][0] = colId; //formula id
					formulaIdNRefFormulaId[i][1] = it.next(); //ref formula id
					i++;
				}
				SQLQueryAPI.executeUpdate("ZDBInsertInvAggFormulaCols",new Object[][]{{"NEWREFFORMULACOLS",formulaIdNRefFormulaId}},null);
			}
			// The formula type row is always deleted and reinserted only when the parse produced a
			// type, so an edit can also clear it.
			SQLQueryAPI.executeUpdate("ZDBDelFormulaType",new Object[][]{{"FORMULA_ID",colId}},null);
			if(formulaType!=null){
				SQLQueryAPI.executeUpdate("ZDBInsertFormulaType",new Object[][]{{"FORMULA_ID",colId},{"FORMULATYPE",formulaType}},null);
			}
			if(invVarIDs != null && invVarIDs.size() > 0) {
				Object[][] formulaIdNInvVarId = new Object[invVarIDs.size()][2];
				int i = 0;
				for(Long varId : invVarIDs) {
					formulaIdNInvVarId[i][0] = colId;
					formulaIdNInvVarId[i][1] = varId ;
					i++;
				}
				SQLQueryAPI.executeUpdate("ZDBInsertInvVariables",new Object[][]{{"NEW_REF_FORMULA_VARS",formulaIdNInvVarId}},null);
			}

			if(invRelIDs!=null) {
				int refRelLen = invRelIDs.size();
				Object[][] formulaIdNRefRelId = new Object[refRelLen][2];
				for(int i=0;i<refRelLen;i++)
				{
					formulaIdNRefRelId[i][0] = colId;
					formulaIdNRefRelId[i][1] = invRelIDs.get(i).getRelId();
				}
				SQLQueryAPI.executeUpdate("ZDBInsertInvFormulaRels",new Object[][]{{"NEWRELIDS",formulaIdNRefRelId}},null);
			}

			// A format dependency on a base column is dropped once that column is no longer among
			// the formula's references.
			Long depFormatCol = getFormulaFrmtDepColumn(colId);
			if(depFormatCol != null && !refColIds.contains(depFormatCol)){
				delFormulaFrmtDepColumn(colId);
			}
			// The parent view is invalidated first, then every view found to reference this
			// formula directly or through other aggregates.
			ZDBCacheAPI.setConfigModified(parentViewId,request);
			setModifiedForDependentViews(colId,request);
		}
		else {
			// Create path: the first referenced column, or null, is passed as colId, and the
			// column is added to the associated view when there is one. colInfo is still null
			// here, so addFormulaColumn assigns the next view index.
			Long sysRefColId = refColIds.isEmpty() ? null:refColIds.get(0);
			Long viewId = (assocViewID!=null)?assocViewID:parentViewId;
			addFormulaColumn(viewId,sysRefColId,aggFormToPers,colName,request.getParam("DESCRIPTION"),subType,(Integer)parsedExp[13],colInfo,refColIds,invRelIDs,invVarIDs,false, request,aggRefColIds);
		}
	}

	/**
	 * Changes only the name (FIELDNAME, required, with 100 passed as its limit), description and
	 * modification time, then refreshes ZIA properties and the view cache; the expression is not
	 * re-parsed or checked.
	 */
	public static void renameAggFormula(Long viewId, Long formulaId, ZDBRequest req) throws Exception {
		String colName = req.getRequiredParam("FIELDNAME",100);
		String desc = req.getParam("DESCRIPTION");
		Object col_desc = (desc!=null)?desc:TemplateAPI.NULL_OBJECT;

		String sql = SQLQueryAPI.getSQLString("ZDBUpdateAggForColName",new Object[][]{{"COLUMNNAME",colName},{"DESC",col_desc},{"ID",formulaId},{"LASTMODIFIEDTIME",System.currentTimeMillis()}});
		SQLQueryAPI.execute(sql,null);
		updateZIAFormulaProperties(formulaId,req);
		ZDBCacheAPI.setConfigModified(viewId,req);
	}

	/**
	 * Rewrites each ${name} to a double-quoted "VAR_name", e.g. SUM(x)*${rate} becomes
	 * SUM(x)*"VAR_rate". The lookaheads reject occurrences that the pattern places inside quoted
	 * text.
	 */
	public static String parseAndReplaceVariables(String expression) {
		// regex pattern to match the variableName to be replaced.
		String varPatternString = "(?!\\B\"[^\"]*)(?!\\B'[^']*)\\$\\{([^}]+)\\}(?![^']*'\\B)(?![^\"]*\"\\B)";
		Pattern varPattern = Pattern.compile(varPatternString);
		Matcher varMatcher = varPattern.matcher(expression);
		while(varMatcher.find()) {
			String varName = varMatcher.group(1);
			String repString = "\"VAR_"+varName+"\"";
			String toBeReplaced = "${"+varName+"}";
			// replace swaps every copy of the placeholder and shifts positions, so the matcher is
			// rebuilt on the new string. The loop ends because each pass removes at least one
			// "${".
			expression = expression.replace(toBeReplaced,repString);
			varMatcher = varPattern.matcher(expression);
		}
		return expression;
	}

	/**
	 * SYNONYMS must be a JSON array string, taken from the parameter or else the attribute.
	 * Entries are trimmed and blanks dropped, e.g. ["  rev ", "", "sales"] becomes
	 * ["rev","sales"], and ["", " "] becomes null. COLUMN_PRIORITY is kept only within 0..2, so 3
	 * or -1 becomes null.
	 */
	public static void updateZIAFormulaProperties(Long formulaId, ZDBRequest req) throws Exception{
		String synonyms = getSynonymsStr(req);
		if(synonyms!=null) {
			JSONArray jsonSynonyms = new JSONArray(synonyms);
			JSONArray newJsonSynonyms = new JSONArray();
			for (int i = 0; i < jsonSynonyms.length(); i++) {
				String synonym = jsonSynonyms.getString(i).trim();
				if (synonym.length() > 0) {
					newJsonSynonyms.put(synonym);
				}
			}
			synonyms = newJsonSynonyms.length() > 0 ? newJsonSynonyms.toString() : null;
		}
		Integer colPriority = getPriorityVal(req);
		if(colPriority!=null) {
			colPriority = ((colPriority >= 0) && (colPriority <= 2)) ? colPriority : null;
		}
		updateZIAFormulaProperties(formulaId, synonyms, colPriority);
	}

	/**
	 * Looks up the row whose column 2 matches formulaId. An existing row is rewritten only when
	 * synonyms or priority actually differ; a missing row is created only if at least one value is
	 * non-null. DataAccess.update runs in every case with whatever the data object holds.
	 */
	private static void updateZIAFormulaProperties(Long formulaId, String synonyms, Integer columnPriority) throws DataAccessException {
		Criteria condition = new Criteria(new Column("ZAZIAFormulaProperties", 2), formulaId, 0);
		DataObject formulaZIAPropDao = DataAccess.get("ZAZIAFormulaProperties", condition);
		Row formulaPropRow = formulaZIAPropDao.getRow("ZAZIAFormulaProperties");

		if(formulaPropRow!=null){
			String prevSynonyms = (String) formulaPropRow.get(3);
			Integer prevColPriority = (Integer) formulaPropRow.get(4);
			if(!Objects.equals(prevSynonyms,synonyms)||!Objects.equals(prevColPriority,columnPriority)){
				formulaPropRow.set(3, synonyms);
				formulaPropRow.set(4, columnPriority);
				// Column 5 is reset to FALSE on every change of synonyms or priority; new rows
				// leave it unset.
				formulaPropRow.set(5, Boolean.FALSE);
				formulaZIAPropDao.updateRow(formulaPropRow);
			}
		}else if(columnPriority!=null||synonyms!=null){
			formulaPropRow = new Row("ZAZIAFormulaProperties");
			formulaPropRow.set(2, formulaId);
			formulaPropRow.set(3, synonyms);
			formulaPropRow.set(4, columnPriority);
			formulaZIAPropDao.addRow(formulaPropRow);
		}
		DataAccess.update(formulaZIAPropDao);
	}

	private static String getSynonymsStr(ZDBRequest req) {
		String synonyms = req.getParam("SYNONYMS");
			// Request parameters win; the request attribute is the fallback, for callers that set
			// values internally rather than as parameters.
			if(synonyms ==null) {
				synonyms = req.getAttribute("SYNONYMS") == null ? null : (String) req.getAttribute("SYNONYMS");
			}
		return synonyms;
	}

	private static Integer getPriorityVal(ZDBRequest req) {
		Integer colPriority = req.getOptionalIntParam("COLUMN_PRIORITY");
		if(colPriority == null) {
			// The attribute fallback is cast directly to Integer, so callers must store it as one.
			colPriority = req.getAttribute("COLUMN_PRIORITY") == null? null: (Integer) req.getAttribute("COLUMN_PRIORITY");
		}
		return colPriority;
	}

	/**
	 * Collects the IDs of views that reference colId, including through aggregate formulas built
	 * on it, and marks them all modified in one batch. Failures are only logged, so a successful
	 * add or edit is never undone by this refresh. The ID list may contain duplicates.
	 */
	public static void setModifiedForDependentViews(Long colId,ZDBRequest request)
	{
		try{
			List result = new ArrayList();
			getModifiedViews(colId,result,false);
			if(result.size()>0)
			{
				Long[] objIds = new Long[result.size()];
				int i=0;
				for(Object objId: result)
				{
					objIds[i]=(Long)objId;
					i++;
				}
				ZDBCacheAPI.setConfigModified(objIds,request);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Aggregate formula updating config mod time for dependent views",e);
		}
	}

	/**
	 * With viewNamesInclDeleted true the "All" query variants run and each row contributes
	 * position 1; with false, position 3. Afterwards checkAggInvolved repeats the walk for each
	 * formula linked to colId, adding their referencing views to the same result.
	 */
	public static void getModifiedViews(Long colId,List result,boolean viewNamesInclDeleted){
		if(viewNamesInclDeleted){
			checkReferences("ZDBGetAllGraphRefDetails",result,colId,true);
			checkReferences("ZDBGetAllAnalysisCriteriaInfo",result,colId,true);
			checkReferences("ZDBGetAllVMFilterCriteriaInfo",result,colId,true);
		}else{
			checkReferences("ZDBGetGraphRefDetails",result,colId,false);
			checkReferences("ZDBGetAnalysisCriteriaInfo",result,colId,false);
			checkReferences("ZDBGetVMFilterCriteriaInfo",result,colId,false);
		}

		checkAggInvolved(colId,result,viewNamesInclDeleted);
	}

	/**
	 * Recurses through getModifiedViews for each formula ID that ZDBGetInvAggFormulaCols returns
	 * for colId; an exception is logged and stops only this level, keeping what was already
	 * collected.
	 */
	private static void checkAggInvolved(Long colId,List result,boolean viewNamesInclDeleted)
	{
		try{
			String sql = SQLQueryAPI.getSQLString("ZDBGetInvAggFormulaCols",new Object[][]{{"FORMULA_ID",colId}});
			List list = SQLQueryAPI.getAsListOfArray(sql,null);
			for(int i=0;i<list.size();i++)
			{
				Object[] arr =(Object[]) list.get(i);
				getModifiedViews((Long)arr[0],result,viewNamesInclDeleted);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Aggregate formula checking references for update ",e);
		}
	}

	/**
	 * Runs one named reference query for colId and appends one ID per row to result; errors are
	 * logged so the other queries still run.
	 */
	private static void checkReferences(String queryName, List result,Long colId,boolean viewNamesInclDeleted)
	{
		try{
			String sql = SQLQueryAPI.getSQLString(queryName,new Object[][]{{"COLIDS",colId}});
			List list = SQLQueryAPI.getAsListOfArray(sql,null);
			for(int i=0;i<list.size();i++){
				Object[] arr =(Object[]) list.get(i);
				if(viewNamesInclDeleted){
					result.add(arr[1]);
				}else{
					result.add(arr[3]);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Aggregate formula checking references for update ",e);
		}
	}

	/**
	 * Builds every row for a new formula column in one WritableDataObject and persists it with a
	 * single ZDBPersistenceUtil.add. The rows are the formula, its view link, each column,
	 * relation, variable and aggregate reference, a format row, and a system-formula or
	 * formula-type row. ZIA properties and the view cache are updated only after that add
	 * succeeds.
	 */
	private static void addFormulaColumn(long parentViewId, Long colId,String displayOriginalAggExpr,String colName,String colDesc,Long subType,Integer formulaType,Object[] colInfo,List refColIds,List invRelIDs,Set invVarIDs, boolean isSysFormula, ZDBRequest req, Set aggRefColIds) throws Exception{
		DataObject curDo = new WritableDataObject();
		Row formulaRow = new Row("ZDBFormulaColumn");

		// A fresh row holds a UniqueValueHolder in column 1; generateValue fills it so the new ID
		// is known before the dependent rows, which all carry it, are built.
		UniqueValueHolder uvh = (UniqueValueHolder)formulaRow.get(1);
		ZDBPackageAccessUtil.generateValue("ZDBFormulaColumn",uvh);
		Long newColId = (Long)uvh.getValue();

		formulaRow.set(1,newColId);
		formulaRow.set(2, Integer.valueOf(0));
		formulaRow.set(3, subType);
		formulaRow.set(4, displayOriginalAggExpr);
		formulaRow.set(5, colName);
		formulaRow.set("USER_ZUID", ZDBSecurityAPI.getZUID());
		formulaRow.set(7, colDesc);
		curDo.addRow(formulaRow);

		Row fcRefRow = new Row("ZDBFCRef");
		fcRefRow.set(1,newColId);
		fcRefRow.set(2, parentViewId);
		curDo.addRow(fcRefRow);

		Iterator<Long> ite = refColIds.iterator();
		while(ite.hasNext()) {
			Row refRow = new Row("ZDBInvFormulaCols");
			refRow.set(1,newColId);//Formula Col id
			refRow.set(2,ite.next());//Ref Col id
			curDo.addRow(refRow);
		}

		if(invRelIDs!= null) {
			Iterator<ZAPathRelInfo> relIte = invRelIDs.iterator();
			while(relIte.hasNext()) {
				Row refRow = new Row("ZDBInvFormulaRels");
				refRow.set(1,newColId);//Formula Col id
				refRow.set(2, relIte.next().getRelId());//Ref relation id
				curDo.addRow(refRow);
			}
		}

		if(invVarIDs != null) {
			ite = invVarIDs.iterator();
			while(ite.hasNext()) {
				Row refRow = new Row("ZDBInvVariablesInAggFormula");
				refRow.set(1,newColId);//Formula Col id
				refRow.set(2, ite.next());//Ref variable id
				curDo.addRow(refRow);
			}
		}

		Iterator<Long> ite1 = aggRefColIds.iterator();
		while(ite1.hasNext()) {
			Row refRow = new Row("ZDBInvAggFormulaCols");
			refRow.set(1,newColId);//Formula Col id
			refRow.set(2, ite1.next());//Ref Agg Formula cols
			curDo.addRow(refRow);
		}
		
		String align = req.getParam("ALIGNLIST","Right");
		int defaultThouSep = (subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) ? 1 : 0;
		int thouSep = req.getValidIntParam("THOUSEPARATOR",defaultThouSep,0,4);
		int deciSep = req.getValidIntParam("DECISEPARATOR",0,0,1);
		String userLocaleValue = req.getParam("LOCALE","false");
		String unitsList = req.getParam("UnitsList","None");
		int defDeciPlaces = (subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) ? 2 : -1;
		int deciPlaces = req.getValidIntParam("DECIPLACES",defDeciPlaces,-1,10);
		Boolean showSymbol = true;
		// Unlike the edit path, the country defaults to "None". A currency column without a
		// country hides its symbol, and any "None" is then stored as "en;US;".
		String countryName = req.getParam("CountryNameList","None");
		if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)){
			if(countryName.equals("None"))
			{
				showSymbol = false;
			}
		}
		if(countryName.equals("None"))
		{
			countryName = "en;US;";
		}
		Boolean negative = req.getBooleanParam("Negative",ZDBSheetFormat.DEFAULT_SHOW_NEGATIVE);
		String showPercent = req.getParam("ShowPercent","true");
		showSymbol = (subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) ? showPercent.equals("true") : showSymbol;

		Row formatRow = new Row("ZDBFormatColumn");
		formatRow.set(1,newColId);
		formatRow.set(2, parentViewId);
		formatRow.set(10, align);
		formatRow.set(17, thouSep);
		formatRow.set(18, deciSep);
		formatRow.set(16, userLocaleValue);
		formatRow.set(11, deciPlaces);
		formatRow.set(19, countryName);
		formatRow.set(14, negative);
		formatRow.set(13, showSymbol);
		formatRow.set(20, unitsList);

		// An existing column keeps its view index; otherwise the new one goes after the current
		// maximum, e.g. max 7 gives 8.
		if(colInfo!=null) {
			formatRow.set(4,colInfo[0]);
		}
		else {
			String sql = SQLQueryAPI.getSQLString("ZDBGetMaxViewIndex",new Object[][]{{"OBJID",parentViewId}},true);
			int viewIndex = (Integer)SQLQueryAPI.getFirstValue(sql,null);
			viewIndex = viewIndex + 1;
			formatRow.set(4,viewIndex);
		}
		curDo.addRow(formatRow);

		// A system formula records its source colId and formulaType in ZDBSysFormulaColumn; a user
		// formula gets a ZDBFormulaType row only when a type exists.
		if(isSysFormula) {
			Row sysFormulaRow = new Row("ZDBSysFormulaColumn");
			sysFormulaRow.set(1,newColId);
			sysFormulaRow.set(3, formulaType);
			sysFormulaRow.set(2, colId);
			curDo.addRow(sysFormulaRow);
		}
		else if(formulaType!=null){
			Row formulaTypeRow = new Row("ZDBFormulaType");
			formulaTypeRow.set(1,newColId);
			formulaTypeRow.set(2, formulaType);
			curDo.addRow(formulaTypeRow);
		}
		ZDBPersistenceUtil.add(curDo);
		updateZIAFormulaProperties(newColId,req);
		ZDBCacheAPI.setConfigModified(parentViewId,req);
	}


	/**
	 * Writes a JSON object with MODTIME and FORMULA_ARRAY for the view to out; with CHECKEMPTY
	 * set, a view with no formulas raises NO_FORMULA_COLUMNS instead.
	 */
	public static void formulaDetails(Long objId,Appendable out,ZDBRequest req)throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
		JSONObject formulaDetails = new JSONObject();
		appendModTime(formulaDetails, vc);
		boolean checkEmpty =req.getBooleanParam("CHECKEMPTY",false);
		generateFormulaDetailsResponse(vc, formulaDetails,checkEmpty,req);
		out.append(formulaDetails.toString());
	}

	public static void appendModTime(JSONObject fd, ViewConfig vc) throws JSONException {
		// viewDet[2] holds the design modification time, sent as a string.
		Long designModTime = (Long)vc.viewDet[2];
		fd.put("MODTIME", designModTime.toString());
	}

	/**
	 * Column formulas come from view columns with a non-null display formula at position 19 and
	 * are tagged "Column". Aggregates come from virtual columns other than "__ZDBID", with their
	 * display formula taken from the view config, and are tagged "Aggregate". The empty check runs
	 * after FORMULA_ARRAY is put, so the object already holds an empty array when it throws.
	 */
	public static void generateFormulaDetailsResponse(ViewConfig vc,JSONObject formulaDetails,boolean checkEmpty,ZDBRequest req) throws Exception {
		JSONArray colDetails = new JSONArray();
		String formulaType = "Column";
		ArrayList<Object[]> viewCols = vc.viewCols;
		for (int i = 0,j=viewCols.size(); i < j ; i++) {
			Object[] viewCol = viewCols.get(i);
			String dispFormula = (String) viewCol[19];
			if(dispFormula!=null){
				constructFormulaDetails(colDetails,viewCol,dispFormula,formulaType);
			}
		}

		formulaType = "Aggregate";
		ArrayList<Object[]> virtualCols = vc.virtualCols;
		for (int i = 0,j=virtualCols.size(); i < j ; i++) {
			Object[] viewCol = virtualCols.get(i);
			String colName = (String) viewCol[2];
			if("__ZDBID".equals(colName)) continue;
			String dispFormula = vc.getDisplayFormula((Long)viewCol[0], req);
			constructFormulaDetails(colDetails,viewCol, dispFormula,formulaType);
		}
		formulaDetails.put("FORMULA_ARRAY",colDetails);
		if(checkEmpty && colDetails.length() == 0){
			throw new ZDBException(NO_FORMULA_COLUMNS,null,null);
		}
	}

	/**
	 * Appends one fixed 20-entry array per column. The position order is what consumers index by,
	 * so reordering or inserting entries breaks them; only the ID at position 0 is converted to a
	 * string.
	 */
	public static void constructFormulaDetails(JSONArray colDetails,Object[] viewCol, String dispFormula,String formulaType)throws IOException
	{
		JSONArray columnArray = new JSONArray();
		columnArray.put(viewCol[0].toString());
		columnArray.put(viewCol[1]);
		columnArray.put(viewCol[2]);
		columnArray.put(dispFormula);
		columnArray.put(viewCol[6]);
		columnArray.put(viewCol[17]);
		columnArray.put(viewCol[27]);
		columnArray.put(viewCol[31]);
		columnArray.put(viewCol[33]);
		columnArray.put(viewCol[44]);
		columnArray.put(viewCol[32]);
		columnArray.put(viewCol[34]);
		columnArray.put(viewCol[36]);
		columnArray.put(viewCol[35]);
		columnArray.put(viewCol[45]);
		columnArray.put(viewCol[57]);
		columnArray.put(formulaType);
		columnArray.put(viewCol[26]);
		columnArray.put(viewCol[64]);
		columnArray.put(viewCol[66]);
		colDetails.put(columnArray);
	}

	/**
	 * Refuses to delete a formula still referenced elsewhere, raising FORMULA_USED with its name
	 * and the reference text. Otherwise its rows are marked through a status update rather than
	 * removed. The view config, design time (except DDL) and DB config caches are then
	 * invalidated, and when an activity log object is present the formula name is recorded on it.
	 */
	public static void deleteAggregateFormula(Long formulaId, Long objId,ZDBRequest req) throws Exception
	{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
		ZDBFormulaConfig fc = vc.getFormulaConfig(formulaId, req);
		String displayName = fc.getDisplayColName();
		
		HashMap<String,ArrayList> refData = new HashMap<>();
		String ref = DesignViewController.checkReferences(formulaId,req,refData,true);
		if(ref!=null && !ref.isEmpty()){
			throw new ZDBException(FORMULA_USED,new Object[]{displayName,ref},null);
		}
		statusUpdateAggregateFormulaByID(new Object[]{formulaId},0,0,System.currentTimeMillis());
		ZDBCacheAPI.setConfigModified(objId,req);
		ZDBCacheAPI.setDesignModifiedExceptDDL(objId,req,System.currentTimeMillis());
		ZDBCacheAPI.setDBConfigModified(vc.getDBID(),req);
		if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null){
			ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
			ZRAuditRule auditRule = (ZRAuditRule)req.getAttribute("AUDITRULEOBJ");
			activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(),"FORMULANAME",displayName);
		}
	}

	/**
	 * One update covers every ID in formulaIds, setting status, system-deleted flag and
	 * modification time together.
	 */
	public static void statusUpdateAggregateFormulaByID(Object[] formulaIds, int status, int systemDeleted, Long lastModifiedTime) throws Exception
	{
		SQLQueryAPI.executeUpdate("ZDBUpdateStatusForFormulaCols",
					new Object[][]{{"STATUS",status},{"SYSTEMDELETED",systemDeleted},{"LASTMODIFIEDTIME",lastModifiedTime},
						{"FORMULAIDS",formulaIds}},null);
	} 

	/**
	 * Returns every formula format dependency row for the view, queried through an adapter for
	 * that object ID.
	 */
	public static ArrayList<Object[]> getAllFormulaFrmtDepColumn(Long objID) throws Exception {
		String sql = SQLQueryAPI.getSQLString("ZDBGetAllFormulaFrmDepCol",new Object[][]{{"OBJID",objID}});
		ArrayList colInfo = SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(objID));
		return colInfo;
	}
	
	/**
	 * Returns the base column a formula's format depends on; addAggregateColumn compares it with
	 * the new references to drop a stale link.
	 */
	public static Long getFormulaFrmtDepColumn(Long formulaId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBGetFormulaFrmtDepColForId",new Object[][]{{"FORMULA_ID",formulaId}});
		return (Long) SQLQueryAPI.getFirstValue(sql,null);
	}
	
	public static void delFormulaFrmtDepColumn(Long formulaId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBDelFormulaFrmtDepCol",new Object[][]{{"FORMULA_ID",formulaId}});
		SQLQueryAPI.executeUpdate(sql,null);
	}
	
	/**
	 * Records which base column the formula's format follows, through the ZDBUptFormulaFrmtDepCol
	 * query.
	 */
	public static void updFormulaFrmtDepColumn(Long formulaId, Long colId) throws Exception{
		String sql = SQLQueryAPI.getSQLString("ZDBUptFormulaFrmtDepCol",new Object[][]{{"FORMULA_ID",formulaId},{"BASECOLUMNID",colId}},true);
		SQLQueryAPI.executeUpdate(sql,null);
	}
	
}

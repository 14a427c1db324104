/*
 * Keeps process-wide lookup tables that map integer operation codes to shared operation instances,
 * and builds SQL column fragments, axis labels and Y-series groupings from them. initialize fills
 * three static HashMaps and then swaps each for an unmodifiable view, so it must run before any
 * lookup, and a second run throws UnsupportedOperationException at its first put. Lookups return
 * null for unregistered codes. The query-column builders read the first select and group column
 * from an input object and return a ZAQueryCol with group and order expressions set.
 * getDisplayBarList thins axis labels to fit the chart, and splitYIndexes groups Y indexes by
 * merge key or forecast companions.
 */
package com.adventnet.zoho.za.operation;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ChartWebModel;
import com.adventnet.zoho.za.IndexHashList;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZAQueryFormats;
import com.adventnet.zoho.za.ZAQueryUtil;
import com.adventnet.zoho.za.ZAUIUtil;
import com.adventnet.zoho.za.ZAUtil;
import com.adventnet.zoho.za.expr.ZAExprAggrOperation;
import com.adventnet.zoho.za.rel.model.ZRForecaster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class should be used to access the ZAOperation and FixedXYSymbol Instances. Note: This class doesnot provide any thread
 * safeties.
 */
public class OperationUtil implements ZAConstants,SQLQueryColConstants
{
	
	/**
	 * Holds only the month, weekday, quarter, week, day and hour operations, each the same
	 * instance also stored in operation_Inst_Map under the same code, so both lookups return one
	 * shared object.
	 */
	private static Map<Integer , NumericFixedXYSymbol> symbol_Inst_Map = new HashMap<Integer , NumericFixedXYSymbol>();
	private static Map<Integer , ZAOperation> operation_Inst_Map = new HashMap<Integer , ZAOperation>();
	/**
	 * Aggregate subset of operation_Inst_Map sharing the same instances; MEDIAN_OPR, MODE_OPR and
	 * the non-aggregate codes are not registered here, so getNumericOperation returns null for
	 * them.
	 */
	private static Map<Integer , NumericOperation> num_Operation_Inst_Map  = new HashMap<Integer,NumericOperation>();
	
	/**
	 * Wraps initialize in a callback run in a new transaction; the callback ignores its data
	 * argument, which is passed as null, and returns true once initialize completes without
	 * throwing.
	 */
	public static void intializeInNewTxn() throws Exception{
		ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction() {
			public boolean executeCode(Object callBackData) throws Exception {
				initialize();
				return true;
			}
		};
		ZDBPackageAccessUtil.invokeInNewTransaction( iit, null);
	}
	

	
	public static void initialize() throws Exception{
		
		operation_Inst_Map.put( ABSMONTH , new AbsMonthOperation("ABSMONTH") );
		operation_Inst_Map.put( ABSWEEK , new AbsWeekOperation("ABSWEEK") );
		operation_Inst_Map.put( ABSQUARTER , new AbsQuarterOperation("ABSQUARTER") );
		operation_Inst_Map.put( YEAR , new YearOperation("YEAR") );
		operation_Inst_Map.put( DATE , new DateOperation("DATE") );
		operation_Inst_Map.put( TIMESTAMP , new DateTimeOperation("TIMESTAMP") );
		operation_Inst_Map.put( AGG_FORMULA, new FormulaAggregateOperation() );
		GeoOperation geoOperation = new GeoOperation("GEO");
		operation_Inst_Map.put( GEO , geoOperation );
		
		// Each MONTH_n code gets its own MonthOperation built with n from 1 to 12; the weekday and
		// week variants below follow the same pattern with 1 to 7 and 1 to 2.
		MonthOperation mthOperation = new MonthOperation("MONTH", 1);
		operation_Inst_Map.put( MONTH , mthOperation );
		symbol_Inst_Map.put(MONTH ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 2);
		operation_Inst_Map.put( MONTH_2 , mthOperation );
		symbol_Inst_Map.put(MONTH_2 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 3);
		operation_Inst_Map.put( MONTH_3 , mthOperation );
		symbol_Inst_Map.put(MONTH_3 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 4);
		operation_Inst_Map.put( MONTH_4 , mthOperation );
		symbol_Inst_Map.put(MONTH_4 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 5);
		operation_Inst_Map.put( MONTH_5 , mthOperation );
		symbol_Inst_Map.put(MONTH_5 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 6);
		operation_Inst_Map.put( MONTH_6 , mthOperation );
		symbol_Inst_Map.put(MONTH_6 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 7);
		operation_Inst_Map.put( MONTH_7 , mthOperation );
		symbol_Inst_Map.put(MONTH_7 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 8);
		operation_Inst_Map.put( MONTH_8 , mthOperation );
		symbol_Inst_Map.put(MONTH_8 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 9);
		operation_Inst_Map.put( MONTH_9 , mthOperation );
		symbol_Inst_Map.put(MONTH_9 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 10);
		operation_Inst_Map.put( MONTH_10 , mthOperation );
		symbol_Inst_Map.put(MONTH_10 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 11);
		operation_Inst_Map.put( MONTH_11 , mthOperation );
		symbol_Inst_Map.put(MONTH_11 ,mthOperation );
		
		mthOperation = new MonthOperation("MONTH", 12);
		operation_Inst_Map.put( MONTH_12 , mthOperation );
		symbol_Inst_Map.put(MONTH_12 ,mthOperation );
		
		
		WeekDayOperation wkDayOpr = new WeekDayOperation("WEEKDAY", 1);
		operation_Inst_Map.put( WEEKDAY , wkDayOpr ); 
		symbol_Inst_Map.put( WEEKDAY  ,wkDayOpr );
		
		wkDayOpr = new WeekDayOperation("WEEKDAY", 2);
		operation_Inst_Map.put( WEEKDAY_2 , wkDayOpr ); 
		symbol_Inst_Map.put( WEEKDAY_2  ,wkDayOpr );

		wkDayOpr = new WeekDayOperation("WEEKDAY", 3);
		operation_Inst_Map.put( WEEKDAY_3 , wkDayOpr ); 
		symbol_Inst_Map.put( WEEKDAY_3  ,wkDayOpr );

		wkDayOpr = new WeekDayOperation("WEEKDAY", 4);
		operation_Inst_Map.put( WEEKDAY_4 , wkDayOpr ); 
		symbol_Inst_Map.put( WEEKDAY_4  ,wkDayOpr );

		wkDayOpr = new WeekDayOperation("WEEKDAY", 5);
		operation_Inst_Map.put( WEEKDAY_5 , wkDayOpr ); 
		symbol_Inst_Map.put( WEEKDAY_5  ,wkDayOpr );

		wkDayOpr = new WeekDayOperation("WEEKDAY", 6);
		operation_Inst_Map.put( WEEKDAY_6 , wkDayOpr ); 
		symbol_Inst_Map.put( WEEKDAY_6  ,wkDayOpr );

		wkDayOpr = new WeekDayOperation("WEEKDAY", 7);
		operation_Inst_Map.put( WEEKDAY_7 , wkDayOpr ); 
		symbol_Inst_Map.put( WEEKDAY_7  ,wkDayOpr );
		
		QuarterOperation qtrOpr = new QuarterOperation("QUARTER");
		operation_Inst_Map.put( QUARTER , qtrOpr ); 
		symbol_Inst_Map.put( QUARTER  ,qtrOpr );

		WeekOperation wkOpr = new WeekOperation("WEEK" , 1);
		operation_Inst_Map.put( WEEK , wkOpr ); 
		symbol_Inst_Map.put( WEEK  ,wkOpr );

		wkOpr = new WeekOperation("WEEK" ,2);
		operation_Inst_Map.put( WEEK_2 , wkOpr ); 
		symbol_Inst_Map.put( WEEK_2  ,wkOpr );

		DayOperation dtOpr = new DayOperation("DAY");
		operation_Inst_Map.put( DAY , dtOpr ); 
		symbol_Inst_Map.put( DAY  ,dtOpr );
		
		HourOperation hrOpr = new HourOperation("HOUR");
		operation_Inst_Map.put( HOUR , hrOpr ); 
		symbol_Inst_Map.put( HOUR  ,hrOpr );
		
		AggregateOperation sumOpr = new AggregateOperation("SUM");
		ModeOperation modeOpr = new ModeOperation("STATS_MODE");
		AggregateOperation medianOpr = new AggregateOperation("MEDIAN");
		AggregateOperation maxOpr =  new MinMaxOperation("MAX");
		AggregateOperation minOpr =  new MinMaxOperation("MIN");
		AvgOperation avgOpr  = new AvgOperation("AVG");
		STDOperation stdOpr = new STDOperation("STD");
		CountOperation countOpr = new CountOperation("COUNT");
		DiscreteOperation discOpr = new DiscreteOperation("DISCRETE");
		ContinuousOperation cntusOpr = new ContinuousOperation("CONTINUOUS");
		// Date MIN and MAX use MinMaxDateOpr instances distinct from the numeric MinMaxOperation
		// ones, and are keyed under MI_DATE and MX_DATE rather than MIN and MAX.
		DateAggregateOperation minDateOpr = new MinMaxDateOpr("MIN");
		DateAggregateOperation maxDateOpr = new MinMaxDateOpr("MAX");
		AggregateOperation exprOpr = new ZAExprAggrOperation("EXPR_FORMULA");
		
		operation_Inst_Map.put( SUM , sumOpr );
		operation_Inst_Map.put( MAX , maxOpr);
		operation_Inst_Map.put( MIN , minOpr);
		operation_Inst_Map.put( AVG , avgOpr);
		operation_Inst_Map.put( STD , stdOpr);
		operation_Inst_Map.put( COUNT , countOpr);
		operation_Inst_Map.put( DISCRETE , discOpr);
		operation_Inst_Map.put( CONTINUOUS , cntusOpr);
		operation_Inst_Map.put( MI_DATE , minDateOpr);
		operation_Inst_Map.put( MX_DATE, maxDateOpr);
		operation_Inst_Map.put( MEDIAN_OPR, medianOpr);
		operation_Inst_Map.put(MODE_OPR, modeOpr );
		operation_Inst_Map.put( VIEWFORMULA , exprOpr );
		
		num_Operation_Inst_Map.put( SUM , sumOpr );
		num_Operation_Inst_Map.put( MAX , maxOpr);
		num_Operation_Inst_Map.put( MIN , minOpr);
		num_Operation_Inst_Map.put( AVG , avgOpr);
		num_Operation_Inst_Map.put( STD , stdOpr);
		num_Operation_Inst_Map.put( COUNT , countOpr);
		num_Operation_Inst_Map.put( DISCRETE , discOpr);
		num_Operation_Inst_Map.put( CONTINUOUS , cntusOpr);
		num_Operation_Inst_Map.put( MI_DATE , minDateOpr);
		num_Operation_Inst_Map.put( MX_DATE, maxDateOpr);
		num_Operation_Inst_Map.put( VIEWFORMULA , exprOpr );
		
		
		operation_Inst_Map.put( MEACATEGORY , new MeaCategoryOperation("MEACATEGORY") );
		operation_Inst_Map.put( GROUPBY , new GroupByOperation("GROUPBY") );
		operation_Inst_Map.put( GROUPBY_BOOLEAN , new GroupByBooleanOperation("GROUPBY_BOOLEAN") );
		
		// From here the fields point at read-only views, so any later put, including one from a
		// repeated initialize, throws UnsupportedOperationException.
		symbol_Inst_Map = Collections.unmodifiableMap(symbol_Inst_Map);
		operation_Inst_Map = Collections.unmodifiableMap(operation_Inst_Map);
		num_Operation_Inst_Map = Collections.unmodifiableMap(num_Operation_Inst_Map);
	}
	
	/**
	 * The int code is autoboxed as the key; an unknown code, or any call before initialize, yields
	 * null.
	 */
	public static ZAOperation getZAOperation( int opCode ){ 
		return operation_Inst_Map.get(opCode);
	}
	
	/**
	 * Element 6 of viewColDet is compared to "BOOLEAN" by calling equals on it, so a null element
	 * throws NullPointerException. Any code except MEACATEGORY on a BOOLEAN column resolves to the
	 * GROUPBY_BOOLEAN operation; for example SUM on a BOOLEAN column returns it too.
	 */
	public static ZAOperation getZAOperation( int opCode, Object[] viewColDet){
		if(viewColDet[6].equals("BOOLEAN")  && opCode != MEACATEGORY)
			return operation_Inst_Map.get(GROUPBY_BOOLEAN);
		else 
			return operation_Inst_Map.get(opCode);
	}
	
	/**
	 * Reads elements 12 and 13 as the column and referenced column data types; comparing from the
	 * constant side tolerates nulls. Only GROUPBY is swapped for GROUPBY_BOOLEAN when either type
	 * is BOOLEAN.
	 */
	public static ZAOperation getZAOperation_ctx( int opCode, Object[] viewColDet){
		String colDataType =(String)viewColDet[12];
		String refColDataType = (String) viewColDet[13];
		if (opCode == GROUPBY && (("BOOLEAN").equals(colDataType) || ("BOOLEAN").equals(refColDataType))) {
			return getZAOperation(GROUPBY_BOOLEAN);
		}
		else {
			return getZAOperation(opCode);
		}
	}
	
	
	public static ZAOperation getAggFormulaOperation(){
		return operation_Inst_Map.get(AGG_FORMULA);
	}
	
	public static Collection<ZAOperation> getAllOperations(){
		return Collections.unmodifiableCollection(operation_Inst_Map.values()) ;
	}
	
	public static NumericOperation getNumericOperation(int opCode ){
		return num_Operation_Inst_Map.get(opCode);
	}
	
	public static boolean isBoolean(int opCode) {
		return (opCode == GROUPBY_BOOLEAN);
	}
	/**
	 * Both symbol getters read the same map; values are typed NumericFixedXYSymbol, which is
	 * assignable to FixedXYSymbol, so either getter returns the same instance or null.
	 */
	public static FixedXYSymbol getFixedXYSymbol( int opCode){
		return symbol_Inst_Map.get(opCode);
	}
	
	public static NumericFixedXYSymbol getNumericFixedXYSymbol( int opCode){
		return symbol_Inst_Map.get(opCode);
	}
	
	/**
	 * Parsed once at class load into the form ZAQueryFormats.format takes, with placeholders for
	 * join table, alias, join column and source column.
	 */
	static final Object[] JOIN_DT_FORMAT = ZAQueryFormats.parse("left join ${JTABLE} as ${JTABALIAS} on ${JTABALIAS}.${JTCOL}=${COL} ");
	
	/**
	 * Wraps the first select column in the operation name; operation "SUM" and column "t.amt" give
	 * "SUM(t.amt)".
	 */
	public static ZAQueryCol getAggreagteCol(ZAQueryIP ip) throws Exception {
		String selCol = ip.getFirstSelCol();
		String functionCol = ip.operation + "(" + selCol + ")";
		return new ZAQueryCol(functionCol);
	}

	/**
	 * Label modes passed to getDisplayString; 0 falls to its default branch.
	 */
	private static final int CAT_GROUPBY_TYPE =1;
	private static final int CAT_DATE_TYPE =2;
	
	/**
	 * When groupByBaseId is false the group column is wrapped in the binary format chosen by
	 * remCastOrBinaryZUID, using the PGSQL variant on PG builds; the order column is always
	 * wrapped that way. On PG builds the selected column is also cast to TEXT.
	 */
	public static ZAQueryCol getBinaryGroupCol(ZAQueryIP ip) throws Exception {
		String selCol = ip.getFirstSelCol();
		String groupCol = ip.getFirstGroupCol();
		groupCol = ip.groupByBaseId ? groupCol : ZAQueryFormats.format(ZAQueryUtil.remCastOrBinaryZUID(ip.getZDBRequest(), ZDBGeneralUtil.isPGBuild() ? ZAQueryFormats.BINARY_FORMAT_PGSQL : ZAQueryFormats.BINARY_FORMAT, ZAQueryFormats.BINARY_FORMAT_REM, ip.getDbId()), new String[][] { { "COLUMN", groupCol } });
		String orderCol = ZAQueryFormats.format(ZAQueryUtil.remCastOrBinaryZUID(ip.getZDBRequest(), ZDBGeneralUtil.isPGBuild() ? ZAQueryFormats.BINARY_FORMAT_PGSQL : ZAQueryFormats.BINARY_FORMAT, ZAQueryFormats.BINARY_FORMAT_REM, ip.getDbId()), new String[][] { { "COLUMN", selCol } });
		String functionCol = ZDBGeneralUtil.isPGBuild() ? " CAST( " + selCol + " AS TEXT) " : selCol;	
		ZAQueryCol zaQc = new ZAQueryCol(functionCol);
		zaQc.groupCols = new String[] { groupCol };
		zaQc.orderCols = new String[] { orderCol };
		zaQc.groupByBaseId = ip.groupByBaseId;
		return zaQc;
	}

	/**
	 * Copies the select and group columns through unchanged, ordering by the select column itself.
	 */
	public static ZAQueryCol getBooleanGroupCol(ZAQueryIP ip) throws Exception {
		String functionCol = ip.getFirstSelCol();
		ZAQueryCol zaQc = new ZAQueryCol(functionCol);
		zaQc.groupCols = new String[] { ip.getFirstGroupCol() };
		zaQc.orderCols = new String[] { ip.getFirstSelCol() };
		zaQc.groupByBaseId = ip.groupByBaseId;
		return zaQc;
	}
	
	/**
	 * When appOprn is true both the select and group expressions are wrapped in the operation
	 * name; no order columns are set.
	 */
	public static ZAQueryCol getGroupCol(ZAQueryIP ip, boolean appOprn) throws Exception {
		String selCol = ip.getFirstSelCol();
		String groupCol = ip.getFirstGroupCol();
		String apCol = appOprn ? ip.operation + "(" + selCol + ")" : selCol;
		ZAQueryCol zaQc = new ZAQueryCol(apCol);
		apCol = appOprn ? ip.operation + "(" + groupCol + ")" : groupCol;
		zaQc.groupCols = new String[] { apCol };
		zaQc.groupByBaseId = ip.groupByBaseId;
		return zaQc;
	}

	/**
	 * Overload for ZASelColIP: always uses the non-PG binary format and applies no TEXT cast.
	 */
	public static ZAQueryCol getBinaryGroupCol(ZASelColIP ip) throws Exception {
		String selCol = ip.getFirstSelCol();
		String groupCol = ip.getFirstGroupCol();
		groupCol = ip.groupByBaseId ? groupCol : ZAQueryFormats.format(ZAQueryUtil.remCastOrBinaryZUID(ip.getZDBRequest(), ZAQueryFormats.BINARY_FORMAT, ZAQueryFormats.BINARY_FORMAT_REM, ip.getDbId()), new String[][] { { "COLUMN", selCol } });
		String orderCol = ZAQueryFormats.format(ZAQueryUtil.remCastOrBinaryZUID(ip.getZDBRequest(), ZAQueryFormats.BINARY_FORMAT, ZAQueryFormats.BINARY_FORMAT_REM, ip.getDbId()), new String[][] { { "COLUMN", selCol } });
		String functionCol = selCol;
		ZAQueryCol zaQc = new ZAQueryCol(functionCol);
		zaQc.groupCols = new String[] { groupCol };
		zaQc.orderCols = new String[] { orderCol };
		zaQc.groupByBaseId = ip.groupByBaseId;
		return zaQc;
	}

	/**
	 * Group expression is identical to the select expression, wrapped in the operation when
	 * appOprn is true.
	 */
	public static ZAQueryCol getGroupCol(ZASelColIP ip, boolean appOprn) throws Exception {
		String selCol = ip.getFirstSelCol();
		String apCol = appOprn ? ip.operation + "(" + selCol + ")" : selCol;
		ZAQueryCol zaQc = new ZAQueryCol(apCol);
		zaQc.groupCols = new String[] { apCol };
		zaQc.groupByBaseId = ip.groupByBaseId;
		return zaQc;
	}
	
	/**
	 * With genGroupCol set, CATEGORICAL and STRINGCONTINUOUS columns get the binary group and
	 * order form and other types get the plain group form; otherwise a select-only column with no
	 * group or order columns is returned.
	 */
	public static ZAQueryCol getOpCol( ZASelColIP ip, boolean appOprn) throws Exception
	{
		String selCol =  ip.getFirstSelCol();
		if( ip.genGroupCol ){
			if( ip.addOnTypeCode == CATEGORICAL || ip.addOnTypeCode == STRINGCONTINUOUS ){
				return getBinaryGroupCol(ip);
			}else{
				return getGroupCol(ip, appOprn);
			}
		}
		
		String apCol=  appOprn ? ip.operation + "(" + selCol + ")" : selCol;
		ZAQueryCol zaQc = new ZAQueryCol(apCol);
		zaQc.groupByBaseId = ip.groupByBaseId;
		return zaQc;
	}
	
	
	/**
	 * Returns formatted labels that fit the axis, blanking all but one label per interval when
	 * there are too many. type records what the first element is: 0 for empty or other, 1 for
	 * Date, 2 for PosComparable, 3 for PosComparable wrapping a Date; types 2 and 3 are unwrapped
	 * to their source before formatting.
	 */
	public static IndexHashList<ZAUtil.PosComparable>  getDisplayBarList( ChartContext ctx, IndexHashList  modelList, int idx) throws Exception
	{
		int  addOnType = ctx.getAddOnTypeCode(idx);
		int opCode  = ctx.getOpCode(idx);
		
		int type = 0;
		if( modelList.size() > 0){
			Object val = modelList.get(0);
			if( val instanceof Date ){
				type = 1;
			}
			else if( val instanceof ZAUtil.PosComparable ){
				type = 2;
				ZAUtil.PosComparable c = (ZAUtil.PosComparable)val;
				if( c.getSource() instanceof Date){
					type = 3;
				}
			}
		}
		// An opCode missing from the registry gives null here and the next line throws
		// NullPointerException.
		ZAOperation opInst = OperationUtil.getZAOperation(opCode);
		boolean isDate = opInst.isDateAxis(); 
		
		boolean isGroupBy =  opCode == GROUPBY;
		
		int opType = 0;
		String dispDtFormat = null;
		if( isGroupBy ){
			opType = CAT_GROUPBY_TYPE;
		}else if( isDate ){
			opType = CAT_DATE_TYPE;
			if( dispDtFormat == null){
				// Context key 502 holds the view column detail arrays indexed by idx; element 35
				// is the date-time format, used only for TIMESTAMP, while other date codes derive
				// a date-only pattern with the chart date format as the default.
				ArrayList<Object[]> viewCols = (ArrayList<Object[]>)ctx.getFromContext(502);
				Object[] viewColDet = viewCols.get(idx);
				String dateTimeFormat = (String)viewColDet[35];
				String colFormat = opCode == TIMESTAMP ? dateTimeFormat : ZDBSheetFormat.getDateOnlyPattern(viewColDet,ZDBSheetFormat.CHART_DATE_FORMAT.get().toPattern());
				dispDtFormat = ZAUIUtil.getAbrDateFormat(colFormat, opCode);
			}
		}
		
		IndexHashList<ZAUtil.PosComparable> displayList = new IndexHashList<ZAUtil.PosComparable>();
		// Each label is budgeted 14 units of the axis length; a width of 700 allows 50 labels.
		int labelWidth  = 14;
		Row row = ctx.getInstanceByIndex(idx);
		String axisType = row.get("VIEWTYPE").toString();
		// Only VIEWTYPE "XAXIS" uses the chart width; any other type uses the height.
		int chartDimension = axisType.equals("XAXIS") ? ctx.getChartDimension().getChartWidth():ctx.getChartDimension().getChartHeight();
		int labelCount = (chartDimension / labelWidth);
		int size = modelList.size();
		// When everything fits, group-by, date, numeric and the listed codes get freshly formatted
		// labels at their positions; other types return modelList itself unchanged.
		if( size <= labelCount  ){
			if( isGroupBy || isDate || addOnType == NUMBER || opCode == DISCRETE
					|| opCode == ABSWEEK || opCode == ABSQUARTER || opCode == ABSMONTH || opCode == YEAR ){
				
				for( int i = 0; i < size; i++ ){
					Object source = modelList.get(i);
					switch(type){
						case 2:
						case 3:
							source = ((ZAUtil.PosComparable) source).getSource(); 
							break;
						default:
							break;
					}
					String str = getDisplayString(ctx, source,idx,opType,dispDtFormat);
					displayList.add(new ZAUtil.PosComparable(i, source, str));
				}
				return displayList;
			}
			return modelList;
		}
		
		// Too many labels to fit: label only the first entry of each interval
		labelCount = labelCount > 1 ? (labelCount / 2) : 1;
		// labelCount is at least 1 here, so the division is safe even when the axis is under 14
		// units. interval is size divided by labelCount rounded up: width 700 gives 50, halved to
		// 25, and 60 items give interval 3; modInterval becomes 4 and midPos 2.
		int interval = ((size / labelCount) + (size % labelCount > 0 ? 1:0));
		int modInterval = interval;
		int midPos = 0;
		if( modInterval % 2 == 1 ){
			modInterval = modInterval + 1;
		}
		
		midPos = modInterval/2;
		for( int i = 0; i < size; i++ ){
			int pos = (i % interval);
			Object source = modelList.get(i);
			switch(type){
				case 2:
				case 3:
					source = ((ZAUtil.PosComparable) source).getSource(); 
					break;
				default:
					break;
			}
			// midPos is at least 1, so only position 0 of each interval gets text; with interval 3
			// items 0, 3, 6 are labelled and the rest get empty strings.
			if(  pos == midPos ){
				displayList.add( new ZAUtil.PosComparable(i,source,""));
			}else{
				String str = "";
				if( pos == 0){
					str = getDisplayString(ctx, source,idx,opType,dispDtFormat);
				}
				displayList.add( new ZAUtil.PosComparable(i,source,str));
			}
		}
		return displayList;
	}
	
	
	/**
	 * A null source reaches each branch as null text; the group-by branch formats the string form,
	 * while the date and default branches receive the raw source object.
	 */
	static String getDisplayString(ChartContext ctx, Object source,int idx,int opType, String dtFormat) throws Exception{
		String str = source == null ? null : source.toString();
		switch( opType ){
		case CAT_GROUPBY_TYPE:
			str  = ZAUtil.getDisplayString(ctx, str, new int[]{idx});
			break;
		case CAT_DATE_TYPE:
			str = ZAUIUtil.formatByCustomFormat(source,ctx,idx,dtFormat);
			break;
		default:
			str = ZAUIUtil.formatByType(source,ctx,idx);
			break;
		}
		return str;
	}
	
	
	
	/**
	 * Format 0 labels with yearVal-1: 2024 gives "FY 2023", or "FY 23" for halfYear, but 2001
	 * gives "FY 2000" in full because 2000 ends in 00. Format 1 uses yearVal itself: "FY 2024" or
	 * "FY 24". Format 2 gives a span: 2024 gives "2023-24", 2100 gives "2099-100", 2000 gives
	 * "1999-2000". A null fYear or any other format returns the plain year; a null yearVal throws
	 * NullPointerException.
	 */
	static String formatFYear(Integer yearVal, FiscalYear fYear, boolean halfYear)
	{
		if(fYear!=null){
			switch (fYear.getYearFormat()){
			case 0:
				return halfYear ? ("FY " + (((yearVal.intValue()-1) % 100) == 0 ? (Object) (yearVal.intValue()-1) : (String.format("%02d", (yearVal.intValue()-1) % 100)))) : ("FY "+ (yearVal.intValue()-1));

			case 1:
				return halfYear ? ("FY "+ (yearVal.intValue() % 100 == 0 ? yearVal :(String.format("%02d", (yearVal.intValue()) % 100)))) :("FY "+yearVal) ;

			case 2: 
				return (String.format("%04d",yearVal.intValue()-1) + '-'+(yearVal.intValue()%1000==0 ? String.format("%04d",yearVal) : ((yearVal.intValue() % 100 == 0) ? String.format("%03d",yearVal.intValue() % 1000) : String.format("%02d", yearVal.intValue()%100))));
			}
		}
		return yearVal.toString();
	}
	
	/**
	 * Turns legend text into a prefixed filter value; checks run in order and the first match
	 * wins. "--NULL--" passes through; "10 to 20" gives "B 10.0:20.0"; "5 and below" gives "I
	 * 5.0"; "above 100" and "Other than 7" give "G 100.0" and "G 7.0"; a bare "42" gives "I 42.0".
	 * Non-numeric parts throw NumberFormatException.
	 */
	static String getCntusClrTypeLegFilterValue(Object legendVal){
		String val = legendVal.toString();
		if(val.equals("--NULL--"))
			return val;
		if( val.contains(" to ")){
			double val1 = Double.parseDouble(val.substring(0, val.indexOf(" to ")).trim());
			double val2 = Double.parseDouble(val.substring(val.indexOf(" to ")+" to ".length(), val.length()).trim());
			return "B "+val1+":"+val2;
		}
		if( val.contains("below")){
			String str1 = val.substring(0, val.indexOf("and")).trim();
			double val1 = Double.parseDouble(str1);
			return "I "+val1;
		}
		if( val.contains("above")){
			String str1 = val.substring(val.indexOf("above")+"above".length(), val.length());
			double val1 = Double.parseDouble(str1);
			return "G "+val1;
		}
		if( val.contains("Other than ")){
			String str1 = val.substring(val.indexOf("Other than ")+"Other than ".length(), val.length());
			double val1 = Double.parseDouble(str1);
			return "G "+val1;
		}
		double val1 = Double.parseDouble(val);
		return "I "+val1;
	}
	
	/**
	 * yList starts with every Y index plus the lat-long index when it is not -1; each returned
	 * array is one series group.
	 */
	public static List<int[]> splitYIndexes(ChartContext ctx) throws Exception {
		Map<String, int[]> resultMap = new HashMap<String, int[]>();
		int[] yIdxs = ctx.getYIndexes();
		int latLng = ctx.getLatLngIdx();
		ArrayList<Integer> yList = new ArrayList<Integer>();
		int length = yIdxs.length;
		for (int i = 0; i < length; i++) {
			yList.add(new Integer(yIdxs[i]));
		}
		if (latLng != -1) {
			yList.add(new Integer(latLng));
		}
		List<int[]> resultList = new ArrayList<int[]>();
		// In any merge mode, Y indexes other than MEACATEGORY are grouped by their operation's
		// merge key, in first-seen key order.
		if (ctx.isMergeNumAndDT() || ctx.isMergeSymbols() || ChartWebModel.isMerged(ctx)) {
			Map splitMap = new LinkedHashMap();
			for (int i = 0; i < length; i++) {
				int opCode = ctx.getOpCode(yIdxs[i]);
				if (opCode == MEACATEGORY) {
					continue;
				}
				ZAOperation opInst = ctx.getZAOperation(yIdxs[i]);
				String key = opInst.getMultiYMergeKey();
				ArrayList<Integer> vals = (ArrayList<Integer>) splitMap.get(key);
				if (vals == null) {
					vals = new ArrayList<Integer>();
					splitMap.put(key, vals);
				}
				Integer value = new Integer(yIdxs[i]);
				// value is an Integer, so remove(Object) drops the matching element rather than
				// removing by position; what stays in yList is only MEACATEGORY indexes and the
				// lat-long index.
				yList.remove(value);
				vals.add(value);
			}

			for (Iterator<ArrayList> iterator = splitMap.values().iterator(); iterator.hasNext();) {
				resultList.add(ZAUtil.getAsIntArray(iterator.next()));
			}
		}

		int size = yList.size();
		ZRForecaster.ForecastMetaResult forecastMetaResult = ctx.getDataProvider().getForecastMetaResult();
		// Forecast grouping applies only when no merge mode is on. Indexes that are themselves
		// forecast or confidence outputs are skipped; each remaining measure becomes [measure,
		// forecast, lower limit], [measure, forecast] or [measure] depending on which mappings
		// exist.
		if (forecastMetaResult.hasForecast() && !ctx.isMergeNumAndDT() && !ctx.isMergeSymbols() && !ChartWebModel.isMerged(ctx)) {
			Set<Integer> forecastIdxs = new HashSet<Integer>(forecastMetaResult.getMeasureIdxToForecastIdx().values());
			Set<Integer> lowerLimitConfidenceIdxs = new HashSet<Integer>(forecastMetaResult.getMeasureIdxToLowerLimitConfidenceIdx().values());
			Set<Integer> upperLimitConfidenceIdx = new HashSet<Integer>(forecastMetaResult.getMeasureIdxToUpperLimitConfidenceIdx().values());
			for (Integer yIdx : yList) {
				if (!forecastIdxs.contains(yIdx) && !lowerLimitConfidenceIdxs.contains(yIdx) && !upperLimitConfidenceIdx.contains(yIdx)) {
					Integer forecastIdx = forecastMetaResult.getMeasureIdxToForecastIdx().get(yIdx);
					Integer confidenceIdx = forecastMetaResult.getMeasureIdxToLowerLimitConfidenceIdx().get(yIdx);
					if (forecastIdx != null && confidenceIdx != null) {
						resultList.add(new int[] {yIdx,forecastIdx,confidenceIdx});
					}
					else if(forecastIdx != null){
						resultList.add(new int[] {yIdx,forecastIdx});
					}
					else {
						resultList.add(new int[] {yIdx});
					}
				}
			}
		}
		else {
			// Reached when there is no forecast or a merge mode is on; each index left in yList
			// becomes its own single-element group after any merged groups.
			for(int i =0;i< size; i++){
				resultList.add(new int[] {yList.get(i)});
			}
		}


		return resultList;
	}
	
}

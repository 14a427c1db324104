/*
 * Handles the year level of date grouping for charts. When the database config returns a
 * FiscalYear, the methods build, label, parse and bound fiscal years through ZR_fYearDt; otherwise
 * they use plain calendar years. Most methods look up that FiscalYear from ZDBCacheAPI on every
 * call, so the fiscal setting is read fresh each time rather than held in the object. The SQL
 * label formats built by getSearchCol are the ones that getDrillCrValFromString parses back into
 * year numbers, and filter values carry an "A" prefix.
 */
package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.ZAUIUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.windowfun.WindowUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearOperation extends BaseDTOperation implements ZAOperation, DisplayOperation, Timeline
{
	public YearOperation(String operation){
		super(operation);
	}

	public String getSubType(boolean dateAsStr){
		return "POSITIVE_NUMBER";
	}

	public String getLegendFilterVal(Object val){
		return "A"+val;
	}

	public ZAQueryCol getZASelCol(ZASelColIP ip) throws Exception
	{
		boolean isRemoteDB = RemoteDBAPI.isRemoteDB(ip.getDbId(), ip.getZDBRequest());
		boolean dateAsDate = false;
		// Metadata slot 10 marks a column stored as a date; that flag or a remote database tells
		// getFromUnixTimeSQL the value is not in milliseconds.
		if(ip.fieldIns.getColMetaList().get(0)[10].equals("DATE_AS_DATE")){
			dateAsDate = true;
		}
		boolean dateIsNotMillisecond = isRemoteDB || dateAsDate;
		FiscalYear fYear =  ZDBCacheAPI.getDBConfig(ip.getDbId(), ip.getZDBRequest()).getFiscalYear();
		String functionCol = null;
		if(fYear != null)
		{
			// With a fiscal year set, the operation name is ignored and the converted column is
			// wrapped in the fiscal query and ZR_fYearDt.
			functionCol = "ZR_fYearDt("+fYear.getFiscalQuery(ZDBGeneralUtil.getFromUnixTimeSQL(ip.getFirstSelCol(), dateIsNotMillisecond))+")";
			return new ZAQueryCol(functionCol);
		}
		String operation = ip.operation.trim();
		// Without a fiscal year, the trimmed operation name becomes the SQL function applied to
		// the converted column.
		functionCol =  operation+"("+ZDBGeneralUtil.getFromUnixTimeSQL(ip.getFirstSelCol(), dateIsNotMillisecond)+")";
		return new ZAQueryCol(functionCol);
	}

	public List formatTickLbl(List modelList, ChartContext ctx, int[] idx) throws Exception
	{
		List displayList = new ArrayList();
		int size = modelList.size();

		for(int i=0;i<size;i++)
		{
			Object obj = modelList.get(i);
			// Column id and op code come from the instance at idx[0], so every tick label is
			// formatted with the same view column details.
			Object colId  = ctx.getInstanceByIndex(idx[0]).get(3);
			int opCode = ctx.getZAFieldInstance(ctx.getInstanceByIndex(idx[0])).getZAOperation().getOpCode();
			Object[] viewColDet =  ZAUIUtil.getViewColRow(colId,opCode,ctx);
			String str = ZDBSheetFormat.formatChartData(obj,viewColDet,ctx.getOpCode(idx[0]),ctx);
			displayList.add(str);
		}

		return displayList;
	}

	public String getDisplayVal(Object originalVal, Object[] viewColDet, ChartContext ctx)
	{
		FiscalYear fYear =null;
		if(ctx != null){
			try{
				fYear = ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getFiscalYear();
			}catch(Exception e){
				// If the config lookup fails, the raw value is shown without fiscal formatting.
				return originalVal.toString();
			}
		}
		
		if(fYear != null)
		{
			if(originalVal != null)
			{
				// Slot 71 of the view column details holds the default null label; both "--NULL--"
				// and that label come back as it.
				String defNullVal = (String)viewColDet[71];
				if( "--NULL--".equals(originalVal) || originalVal.equals(defNullVal))
					return defNullVal;
				else
				{
					String origStrVal = String.valueOf(originalVal).trim();
					Integer orgVal= null;
					try
					{
						// Values that are not integers are returned trimmed and unformatted; for
						// example " 2021 " parses to 2021 and goes to formatFYear.
						orgVal = Integer.parseInt(origStrVal);
					}catch(NumberFormatException ex){ return origStrVal; }
					origStrVal = String.valueOf(orgVal).trim();
					return OperationUtil.formatFYear(Integer.parseInt(origStrVal), fYear, false);
				}
			}
			else
			{
				return null;
			}
		}else{
			return originalVal == null ? null : originalVal.toString();
		}
	}

	public Object getDrillCrValFromString(String value, ChartContext ctx) throws Exception
	{
		value=value.trim();
		FiscalYear fYear =  ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getFiscalYear();
		if(fYear != null)
		{
			// This reverses the labels built by getSearchCol. Format 0 turns "FY 2020" into
			// "2021", format 1 turns "FY 2021" into "2021", and format 2 turns "2020-21" into
			// "2021".
			switch(fYear.getYearFormat())
			{
			case 0:

				return ""+(Integer.parseInt(value.split(" ")[1]) + 1);

			case 1:

				return value.split(" ")[1];

			case 2:

				return ""+(Integer.parseInt(value.split("-")[0]) + 1);

			default: 
				return value;
			}
		}
		else
		{
			return value;
		}
	}

	public String getSearchCol(String colname, ChartContext ctx, boolean dateIsNotMillisecond) throws Exception {
		String fromUnixColName = ZDBGeneralUtil.getFromUnixTimeSQL(colname, dateIsNotMillisecond);
		FiscalYear fYear =  ZDBCacheAPI.getDBConfig(ZRGraphUtil.getDBID(ctx.getGraphModel()), ctx.getZDBRequest()).getFiscalYear();
		if(fYear != null)
		{
			fromUnixColName = fYear.getFiscalQuery(fromUnixColName);
			// Format 0 labels a fiscal year as "FY " plus the year before it, format 1 as "FY "
			// plus the year itself, and format 2 as a range ending in that year.
			switch(fYear.getYearFormat())
			{
			case 0:

				return "concat('FY ' , (ZR_fYearDt("+fromUnixColName+")-1))";

			case 1:

				return "concat('FY ' , ZR_fYearDt("+fromUnixColName+"))";

			case 2:

				// If the fiscal year is 2021, MOD 1000 gives 21 and MOD 100 gives 21, so the label
				// is "2020-21". If it is 2000, MOD 1000 is 0, so the full year is used and the
				// label is "1999-2000".
				return "concat( (ZR_fYearDt("+fromUnixColName+")-1),'-'," +
				" if(MOD(ZR_fYearDt("+fromUnixColName+"),1000)=0 ," +
				" ZR_fYearDt("+fromUnixColName+") , " +
				"(if(MOD(ZR_fYearDt("+fromUnixColName+"),100)=0 ," +
				" (MOD(ZR_fYearDt("+fromUnixColName+"),1000)) , (MOD(ZR_fYearDt("+fromUnixColName+"),100))))))";

			default :
				return "ZR_fYearDt("+fromUnixColName+")";
			}
		}else{
			return "year("+fromUnixColName+")";
		}
	}

	public Object getConvertedValue(Object value, ChartContext ctx){
		String val = value.toString();
		// Only numeric strings of at most four characters are treated as years; any other value is
		// returned unchanged.
		if((ZDBDataValidator.isNumber(val)) && (val.length()<=4))
		{
			int year = Integer.parseInt(val);
			Calendar cal[] = ZAUIConstants.CALENDAR_COMP.get();
			FiscalYear fYear = null;
			try{
				fYear =  ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getFiscalYear();
			}catch(Exception ex){
				throw new RuntimeException(ex.getMessage(), ex);
			}
			
			int startMonth = 0;
			if(fYear != null){
				// The fiscal month is 1-based and Calendar months are 0-based. The start falls in
				// the prior calendar year, so with fiscal month 4 the value 2021 becomes 1 April
				// 2020, 00:00:00.000.
				startMonth = fYear.getFiscalMonth() - 1;
				year = year - 1;
			}
			cal[0].set(year, startMonth, 1, 0, 0, 0);
			cal[0].set(Calendar.MILLISECOND, 0);
			return new Long(cal[0].getTimeInMillis());
		}else{
			return value;
		}
	}

	public String getDummyFilterOriginalValue()
	{
		return "A2010,";
	}

	public String getFilterCriteria(Object val)
	{
		return "A"+(String)val;
	}

	/**
	 * If insertNull is set, the list starts with null, followed by every integer from min to max
	 * inclusive, each cast to the class of dataTypeRefVal. For example, 2018 to 2020 gives 2018,
	 * 2019, 2020, and when min exceeds max only the optional null is added.
	 */
	public List<Number> getMissingValueList(Long min, Long max, boolean insertNull, Object dataTypeRefVal, FiscalYear fYear, int weekStartDay, int weekMode){
		List<Number> missList = new ArrayList<>();
		if(insertNull){
			missList.add(null);
		}

		WindowUtil.ArithmeticOpPerformer op1 = WindowUtil.dataTypeMap.get(dataTypeRefVal.getClass());

		int start = min.intValue();
		int end = max.intValue();

		while(start <= end)
		{
			missList.add(op1.cast(Integer.valueOf(start)));
			start += 1;
		}
		return missList;
	}

	public Long getNthTime(int n, long today, FiscalYear fiscalYear, int weekStartDay, int weekMode) {
		return ContinuousOperation.getNthValue(n, today);
	}

	public long getDifference(long start, long end, FiscalYear fiscalYear, int weekStartDay, int weekMode) {
		// Year values are plain numbers, so the distance is simply the number of years between
		// them.
		return Math.abs(end-start);
	}

	/**
	 * Fills interval[0] and interval[1] with the first and last instant of the year. For a fiscal
	 * year, the start is 1 January moved back by getAddMonth months; with addMonth 9, year 2021
	 * spans 1 April 2020 to 31 March 2021 23:59:59.999.
	 */
	public void getMinMaxInterval(Object object, Calendar[] interval, Calendar[] reference, FiscalYear fYear, int weekStartDay, int weekMode) {
		int year = Integer.parseInt(String.valueOf(object));
		if(fYear == null){
			interval[0].set(year, 0, 1, 0, 0, 0);
			interval[0].set(Calendar.MILLISECOND, 0);
			interval[1].set(year, 11, 31, 23, 59, 59);
			interval[1].set(Calendar.MILLISECOND, 999);
		}else{
			interval[0].set(year, 0, 1, 0, 0, 0);
			interval[0].set(Calendar.MILLISECOND, 0);
			interval[0].add(Calendar.MONTH, fYear.getAddMonth()*-1);
			// The end starts on the same day-1 date as the start, so adding 11 months cannot roll
			// over the month before the day is set to that month's last date.
			interval[1].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE), 23, 59, 59);
			interval[1].set(Calendar.MILLISECOND, 999);
			interval[1].add(Calendar.MONTH, 11);
			interval[1].set(Calendar.DATE, interval[1].getActualMaximum(Calendar.DATE));
		}
	}
	
	public int getDateType(){
		return 1;
	}
	
	public boolean isExprCol(){
		return false;
	}
}

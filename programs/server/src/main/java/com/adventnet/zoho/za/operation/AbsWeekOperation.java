/*
 * Buckets date values into absolute weeks, each keyed as an integer year*100+week such as 201405,
 * and supplies the SQL, labels, filter values and date ranges for that bucket. The query builders
 * read the week start day, WEEK_MODE and fiscal year from the database config, wrap the column
 * according to how its dates are stored, and pass everything to getFunctionCol, which picks the
 * key expression. getWeekYearFormat chooses between short, 'Week n' and long date-range labels.
 * getDisplayVal renders a key in that format in Java, getSearchCol does the same in SQL, and
 * getDrillCrValFromString parses a label back into a key. getMissingValueList, getNthTime and
 * getDifference walk keys year by year, using getMaxNoOfWeekInYear to tell 52-week years from
 * 53-week years, while convertToLongVal maps a key to the first millisecond of its week through
 * the calendar pair from CALENDAR_COMP.
 */
package com.adventnet.zoho.za.operation;

import com.adventnet.zoho.db.data.ZDBDataValidator;
import com.adventnet.zoho.db.data.ZDBSheetFormat;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.rdb.RemoteDBAPI;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZAFilterUtil;
import com.adventnet.zoho.za.ZAQueryFormats;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.ZAUIUtil;
import com.zoho.reports.analytics.query.graph.ZRGraphUtil;
import com.zoho.reports.framework.windowfun.WindowUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AbsWeekOperation extends AbstractAbsDTOperation implements ZAOperation ,ZAConstants,DisplayOperation,ZAUIConstants,Timeline
{
    public AbsWeekOperation(String operation)
    {
        super(operation);
    }
    
    @Override
    public ZAQueryCol getQueryCol(ZAQueryIP ip) throws Exception {
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(ip.getDbId(), ip.getZDBRequest());
        String useWeekModeProp=dbConfig.getDBProp("USE_WEEK_MODE"); //get weekstartday
        FiscalYear fYear = dbConfig.getFiscalYear();
        String weekModeProp=dbConfig.getDBProp("WEEK_MODE");
        
        // When the DB properties are absent, the week starts on day 1 in week mode 1.
        // USE_WEEK_MODE supplies the start day and WEEK_MODE the mode, and both are parsed as
        // ints, so a non-numeric property throws NumberFormatException.
        int weekStartDay=1;
        int weekMode=1; // 1-> week mode 1 2-> week mode 2
        
        if(useWeekModeProp!=null) {
            weekStartDay=Integer.parseInt(useWeekModeProp);
        }

        if(weekModeProp!=null) {
            weekMode=Integer.parseInt(weekModeProp);
        }
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(ip.getDbId(), ip.getZDBRequest());
        boolean dateAsDate = false;
        // index 10 of the column metadata holds the data type name
        if( ip.fieldIns.getColMetaList().get(0)[10].equals("DATE_AS_DATE") )
        {
            dateAsDate = true;
        }
        // The flag is set for remote databases or DATE_AS_DATE columns and is passed to
        // getFromUnixTimeSQL, which chooses how the raw column is wrapped before the week
        // expression uses it.
        boolean dateIsNotMillisecond = isRemoteDB || dateAsDate;

        String fromUnixColName = ZDBGeneralUtil.getFromUnixTimeSQL(ip.getFirstSelCol(), dateIsNotMillisecond);
        String functionCol = getFunctionCol(weekStartDay, weekMode, fYear, fromUnixColName);
       
         // Grouping and ordering both use the one key expression. On PG builds both arrays are
         // rebuilt from the query column's own function column instead of sharing groupCols.
         String[] groupCols = new String[]{functionCol};
         ZAQueryCol zaqc = new ZAQueryCol(functionCol);

        String[] orderCols = groupCols;
        zaqc.groupCols = ZDBGeneralUtil.isPGBuild() ? new String[]{zaqc.getFunctionCol()} : groupCols;
        zaqc.orderCols = ZDBGeneralUtil.isPGBuild() ? new String[]{zaqc.getFunctionCol()} : orderCols;
        return zaqc;
    }

    @Override
    public boolean isString(int graphType,int addOnType){
        // Week keys are reported as strings for every graph and add-on type.
        return true;
    }

    @Override
    public ZACompUtil.ZAComparator getComparator(){
        return new ZACompUtil.AbsWeekComparator();
    }

    @Override
    public boolean isXYSymbol(){
        return true;
    }

    @Override
     public String getSubType( boolean dateAsStr ){
        return "PLAIN";
    }

    @Override
    public String getLegendFilterVal( Object val ){
        return String.valueOf( val );
    }
    
    @Override
    public List formatTickLbl(List modelList,ChartContext ctx,int[] idx) throws Exception{
        List displayList = new ArrayList();
        int size = modelList.size();
        for(int i=0;i<size;i++){
            Object obj = modelList.get(i);
            Object colId = ctx.getInstanceByIndex(idx[0]).get(3);
            Object[] viewColDet = ZAUIUtil.getViewColRow(colId, ABSWEEK, ctx);
            String str = ZDBSheetFormat.formatChartData(obj, viewColDet, ctx.getOpCode(idx[0]), ctx);
             displayList.add(str);
        }
        return displayList;
    }

    /**
     * Resolves the label format: 0 gives 'W05 2014', 2 gives the long date-range form, and
     * getDisplayVal renders any other value as 'Week 5 2014'. A numeric value in viewColDet[35]
     * wins; otherwise the chart.weekYearFormat property applies, then the DB's WEEK_YEAR_FORMAT,
     * then 0.
     */
    public static int getWeekYearFormat(ChartContext ctx, Object[] viewColDet) throws Exception{
        int format=0;
        String weekNYrFmt = null;
   
        if(viewColDet != null ) {
            weekNYrFmt = (String)viewColDet[35];
        }

            
        // StringUtils.isNumeric returns false for null and empty strings, so a missing view row or
        // an unset stored format falls through to the property lookup.
        if( weekNYrFmt == "dd MMM, yyyy HH:mm:ss" || !(StringUtils.isNumeric(weekNYrFmt))){

            // The chart-level property takes priority over the database-level WEEK_YEAR_FORMAT
            // setting.
            String weekYrFormat = (String) ctx.getPropContext().getProperty("chart.weekYearFormat", "static", "zdbs", null);
            DBConfig dbConfig = ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest());
                
            if(weekYrFormat == null){ 
                String defaultFormat=dbConfig.getDBProp("WEEK_YEAR_FORMAT");
                    if(defaultFormat==null) {
                        format=0;
                    }
                    else {
                        format=Integer.parseInt(defaultFormat);
                    }
                 //default format is 0 (short week format)
            }
            else {  
              format=Integer.parseInt(weekYrFormat);
            }
        }
        else{ // format is pre set
            format=Integer.parseInt(weekNYrFmt);
        }
        return format;
    }
    
    
    @Override
    public String getDisplayVal(Object originalVal,Object[] viewColDet, ChartContext ctx){
        String val = String.valueOf(originalVal);
        int format = 0;
        FiscalYear fYear=null;
        String useWeekModeProp = null;
        String weekModeProp=null;
        int weekStartDay=1;
        int weekMode=1; // 1-> week mode 1 2-> week mode 2
        if(ctx != null){
            try {
                DBConfig dbConfig = ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest());
                format = getWeekYearFormat(ctx,viewColDet);
                
                fYear = dbConfig.getFiscalYear();
                useWeekModeProp=dbConfig.getDBProp("USE_WEEK_MODE"); //get weekstartday                 
                weekModeProp=dbConfig.getDBProp("WEEK_MODE");

                if(useWeekModeProp!=null) {
                    weekStartDay=Integer.parseInt(useWeekModeProp);
                }

                if(weekModeProp!=null) {
                    weekMode=Integer.parseInt(weekModeProp);
                }
            } catch (Exception exp) {
                throw new RuntimeException(exp);
            }
        }
        
        // viewColDet is read even when ctx is null, so it must be non-null here. Index 71 holds
        // the null display text, and both the literal --NULL-- marker and that text map back to
        // it.
        String defNullVal = (String)viewColDet[71];
            if("--NULL--".equals(originalVal) || originalVal == defNullVal || (defNullVal != null && defNullVal.equals(originalVal))) {
                return defNullVal ;
            }
            if(format == 2){
                return ZDBSheetFormat.getLongWeekFormatForWeekAndYear(val,fYear,weekStartDay,weekMode);
            }
            else{
                // The last two characters are the week and the rest is the year, so '201405' gives
                // year '2014' and week '05'. Format 0 keeps the zero-padded week, while the other
                // branch parses it to 5.
                int idx = val.length() - 2;
                String year = val.substring(0,idx);
                String week = val.substring(idx, idx + 2);
                StringBuilder sb = new StringBuilder();
                if(format == 0){
                    sb.append("W").append(week).append(" ");
                }
                else{
                    int w = Integer.parseInt(week);
                    sb.append("Week ").append(w).append(" ");
                }
                // With a fiscal year, OperationUtil.formatFYear renders the year part instead of
                // printing the raw year.
                if(fYear != null){
                    sb.append(OperationUtil.formatFYear(Integer.parseInt(year),fYear,false));
                }
                else{
                    sb.append(year);
                }
                return sb.toString();
            }
    }

    /**
     * Splits a key the same way getDisplayVal does and returns {week, year}, so '201452' gives
     * {52, 2014}. The year part must be a non-empty number, so the string needs at least three
     * digits.
     */
    public static int[] getWeekAndYear(String val){
        int idx = val.length() - 2;
        int year = Integer.parseInt(val.substring(0,idx));
        int week = Integer.parseInt(val.substring(idx));
        return new int[]{week,year};
    }

    @Override
    public String getFormatSelCol(String colname, ChartContext ctx, Object dataTypeName) throws Exception
    {
        Long dbID = ZRGraphUtil.getDBID(ctx.getGraphModel());
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbID,ctx.getZDBRequest());
        FiscalYear fYear=dbConfig.getFiscalYear();
        String weekModeProp=dbConfig.getDBProp("WEEK_MODE");
        int weekStartDay = ctx.getWeekStartDayPropVal();
        int weekMode=1; // 1-> week mode 1 2-> week mode 2
        boolean isRemoteDB = RemoteDBAPI.isRemoteDB(ctx.getDBID(), ctx.getZDBRequest());
        boolean dateAsDate = false;
        if(dataTypeName.equals("DATE_AS_DATE"))
        {
            dateAsDate = true;
        }
        boolean dateIsNotMillisecond = isRemoteDB || dateAsDate;

        String fromUnixColName = ZDBGeneralUtil.getFromUnixTimeSQL(colname, dateIsNotMillisecond);
        if(weekModeProp!=null)
        {
            weekMode = Integer.parseInt(weekModeProp);
        }
        return getFunctionCol(weekStartDay, weekMode, fYear, fromUnixColName);
    }

    @Override
    public String getSearchCol( String colname, ChartContext ctx, boolean dateIsNotMillisecond ) throws Exception{
        Long dbID = ZRGraphUtil.getDBID(ctx.getGraphModel());
        DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbID,ctx.getZDBRequest());
        FiscalYear fYear=dbConfig.getFiscalYear();
        int startMonth=1;
        if(fYear != null){
            startMonth=fYear.getFiscalMonth(); //startmonth;
        }

        //get weekmode
        int weekMode=1; // 1-> week mode 1 2-> week mode 2
        String weekModeProp=dbConfig.getDBProp("WEEK_MODE");      
        if(weekModeProp!=null) {
            weekMode=Integer.parseInt(weekModeProp);
        }
        
        int weekStartDay = ctx.getWeekStartDayPropVal();
        String fromUnixColName = ZDBGeneralUtil.getFromUnixTimeSQL(colname, dateIsNotMillisecond);
        int format = getWeekYearFormat(ctx,null);
        String functionCol;
        if(format == 2){
            // In mode 2 the long label comes from the January-1-week-1 search templates, with the
            // start month added when a fiscal year is set.
            if(weekMode == 2){ // in case of jan 1 week 1 mode
                HashMap keyMap=new HashMap();
                keyMap.put("FROMUNIXCOLNAME",fromUnixColName);
                keyMap.put("WEEKSTARTDAY",String.valueOf(weekStartDay));
                if(fYear == null) {
                    functionCol = ZAQueryFormats.format(ZAQueryFormats.JAN1WEEK1MODE_WEEKANDYEAR_LONGWEEK_SEARCH_QUERY, keyMap);
                }
                else {
                    keyMap.put("STARTMONTH",String.valueOf(startMonth)); 
                    functionCol = ZAQueryFormats.format(ZAQueryFormats.JAN1WEEK1MODE_WEEKANDYEAR_LONGWEEK_SEARCH_FISCAL_QUERY, keyMap);
                }
            }
            else{ // query to format : 26 May - 01 Jun 2014
            // The week start is the date shifted by (weekStartDay-7-DAYOFWEEK)%7 days. That value
            // is never positive, so MySQL's % yields 0 to -6; the week end is six days later. For
            // a Monday start (2) and Thursday 29 May 2014 (DAYOFWEEK 5), -10%7 = -3 gives 26 May
            // and the end is 01 Jun. The month or year is printed once when both ends share it.
            functionCol =  "concat(if(Month(date_add("+fromUnixColName+", INTERVAL (("+weekStartDay+"-7- DAYOFWEEK("+fromUnixColName+" ))%7) DAY))=Month(date_add("+fromUnixColName+", INTERVAL (((" + weekStartDay +"-7- DAYOFWEEK(" + fromUnixColName + " ))%7)+6) DAY))," +
                    "Concat((LPAD(day(date_add("+fromUnixColName+", INTERVAL (("+weekStartDay+"-7- DAYOFWEEK("+fromUnixColName+" ))%7) DAY)) , 2 ,'0')),' ','-',' ',date_format((date_add("+fromUnixColName+", INTERVAL (((" + weekStartDay +"-7- DAYOFWEEK(" + fromUnixColName + " ))%7)+6) DAY)),'%d %b %Y'))," +
                    "if(year(date_add("+fromUnixColName+", INTERVAL (("+weekStartDay+"-7- DAYOFWEEK("+fromUnixColName+" ))%7) DAY))=year(date_add("+fromUnixColName+", INTERVAL (((" + weekStartDay +"-7- DAYOFWEEK(" + fromUnixColName + " ))%7)+6) DAY))," +
                    "Concat(date_format((date_add(" + fromUnixColName +  ", INTERVAL (("+weekStartDay+"-7- DAYOFWEEK("+fromUnixColName+" ))%7) DAY)),'%d %b'),' ','-',' ',date_format((date_add("+fromUnixColName+", INTERVAL (((" + weekStartDay +"-7- DAYOFWEEK(" + fromUnixColName + " ))%7)+6) DAY)),'%d %b %Y'))," +
                    "Concat(date_format((date_add("+fromUnixColName+", INTERVAL (("+weekStartDay+"-7- DAYOFWEEK("+fromUnixColName+" ))%7) DAY)),'%d %b %Y'),' ','-',' ',date_format((date_add("+fromUnixColName+", INTERVAL (((" + weekStartDay +"-7- DAYOFWEEK(" + fromUnixColName + " ))%7)+6) DAY)),'%d %b %Y')))))" ;
            }
        }
        else{
            functionCol = getFunctionCol(weekStartDay, weekMode, fYear, fromUnixColName);
            String append,weekPart;
            // Format 0 takes the key from position 5 (1-based), so 201405 gives '05'. Format 1
            // takes MOD 100, so it gives 5.
            if(format == 0){
                append="W";
                weekPart="substring("+functionCol+",5)";
            }
            else{
                append="WEEK ";
                weekPart="(MOD("+functionCol+",100))";
            }
            // The year is key DIV 100. Year format 0 prints 'FY' with the previous year, and
            // format 1 prints 'FY' with the key's year.
            if(fYear != null){
                switch(fYear.getYearFormat()){
                    case 0 :
                        functionCol = "CONCAT('"+append+"',"+weekPart+",' "+"FY"+" ',((" +functionCol+") DIV 100)-1)";
                        break;
                    case 1 :
                        functionCol = "CONCAT('"+append+"',"+weekPart+",' "+"FY"+" ',(" +functionCol+") DIV 100)";
                        break;
                    case 2 :
                        // Year format 2 prints a span of the previous year and a short end year.
                        // 2014 gives '2013-14' because MOD 100 is 14, and 2000 gives '1999-2000'
                        // because MOD 1000 is 0.
                        functionCol = "CONCAT('"+append+"',"+weekPart+",' ',(("+functionCol+") DIV 100)-1,'-',"
                                + " if(MOD(("+functionCol+" DIV 100),1000)=0 , (" +functionCol+" DIV 100) , "
                                + "(if(MOD(("+functionCol+" DIV 100),100)=0 , (MOD(("+functionCol+" DIV 100),1000)) , (MOD((" +functionCol+" DIV 100),100))"
                                + "))))";
                        break;
                    default: 
                        functionCol = "CONCAT('"+append+"',"+weekPart+",' ',(" +functionCol+") DIV 100)";
                        break;
                }
            } else{
                functionCol = "CONCAT('"+append+"',"+weekPart+",' ',(" +functionCol+") DIV 100)";
            }            
        }
        return functionCol;
    }

    @Override
    public Object getDrillFilterVal(Object val,ChartContext ctx) throws Exception{
        if(val == null){
            return "--NULL--";
        }
        return getLegendFilterVal(val);
    }
    
    
    @Override
    public Object getTableFilterVal(Object val,ChartContext ctx) throws Exception{
       return getDrillFilterVal(val,ctx);
    }
    @Override
    public Object getDrillCrValFromString(String value,ChartContext ctx) throws Exception{
        int format = getWeekYearFormat(ctx,null);
         if( value!= null ){
            if(format == 0){
                // 'W05 2014' becomes substring(3).trim() '2014' followed by substring(1,3) '05',
                // giving '201405'. A value without a leading W is returned as it is, as an
                // existing key.
                if( Character.toUpperCase( value.charAt(0) ) == 'W' ){
                    StringBuilder sb = new StringBuilder( 5 );
                    sb.append( value.substring( 3 ).trim() ).append( value.substring( 1,3 ) );
                    return sb.toString();
                }else{
                    return value;
                }
            }
            else if(format == 2){
               // A long label is split at '-'. A start part with one token (day only) borrows the
               // month and year from the end part, and one with two tokens (day and month) borrows
               // the year.
               String[] dts = value.split("-");
               String strtDt = dts[0];
               String endDt = dts[1];
                
               String[] strtDtArr = dts[0].trim().split(" ");
               String[] endDtArr = dts[1].trim().split(" ");
               int fmtType =0;
               fmtType = strtDtArr.length == 3 ? 3: (strtDtArr.length == 2 ? 2 : 1);
               switch(fmtType){
                   case 1:
                       strtDt = strtDt + " " + endDtArr[1]+" "+endDtArr[2];
                       break;
                   case 2:
                       strtDt = strtDt + " " + endDtArr[2];
                   case 3:
                       
               }
               // Both ends are parsed with the Date(String) constructor and a default-locale
               // Calendar, so week numbers here follow the JVM's calendar rules. Each week number
               // is WEEK_OF_YEAR minus one.
               Calendar cal = Calendar.getInstance();

               cal.setTime(new java.util.Date(strtDt.toString()));
                 
               int strtweek = cal.get(Calendar.WEEK_OF_YEAR)-1;
               cal.setTime(new java.util.Date(endDt.toString()));
               
               int endweek = cal.get(Calendar.WEEK_OF_YEAR)-1;
               String cr = "";
               // The year always comes from the end part's third token, followed by the
               // zero-padded week, so '26 May - 01 Jun 2014' starts the key with 2014.
               if(strtweek == endweek){
                   cr +=  endDtArr[2].trim() + String.format("%02d", strtweek);
               }else{
                   cr +=  endDtArr[2].trim() + String.format("%02d", endweek);
               }
                   return cr;
            }else{
                //Week 35 2013
                String[] weekArr = value.split(" ");
                // Token 1 is the week and token 2 the year, so 'Week 5 2013' gives '201305'.
                return weekArr[2] + String.format("%02d", Integer.parseInt(weekArr[1]));
            }
         } else{
             return "--NULL--";
         }
         
        }

   @Override
   public String getDummyFilterOriginalValue(){
         return "201414,";
    }

    @Override
    public Object getConvertedValue(Object value,ChartContext ctx){
        String val = value.toString();
        FiscalYear fYear=null;
        String weekModeProp = null;
        
        try{
            fYear = ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getFiscalYear();
            weekModeProp=ZDBCacheAPI.getDBConfig(ctx.getDBID(), ctx.getZDBRequest()).getDBProp("WEEK_MODE");
        }catch(Exception ex){
            throw new RuntimeException(ex.getMessage(),ex);
        }   
        int weekMode=1; // 1-> week mode 1 2-> week mode 2
        if(weekModeProp!=null) {
            weekMode=Integer.parseInt(weekModeProp);
        }

        return convertToLongVal(val, ctx.getWeekStartDayPropVal(), fYear ,weekMode);

    }

    @Override
    public String getFilterCriteria(Object val){
        String valStr = (String)val;
        int year = Integer.parseInt(valStr.substring(valStr.length()-4));
        int week = Integer.parseInt(valStr.substring(4,6).trim());
        return new Integer(year*100+week).toString();
    }

    

    /**
     * Only 5- or 6-digit numeric strings are converted; anything else is returned unchanged. The
     * first four digits are the year and the rest the week, so '20145' and '201405' both mean week
     * 5 of 2014. cal[1] is left holding the week's last millisecond, 23:59:59.999 six days after
     * the start.
     */
    public Object convertToLongVal(String val, int weekStartDay, FiscalYear fYear, int weekMode){
        if(val.length() > 4 && val.length() <= 6 && ZDBDataValidator.isNumber(val)){
            
            int absWeek = Integer.parseInt(val.substring(4,val.length()));
            int year = Integer.parseInt(val.substring(0,4).trim());
            // Mode 2 makes the week containing 1 January week 1 (one day is enough), while mode 1
            // needs four days in the new year, as ISO 8601 weeks do.
            int minDaysInFirstWeek=weekMode==2?1:4; // for weekmode 2
            Calendar[] cal = CALENDAR_COMP.get();
            if(fYear == null ){        
                cal[0].setMinimalDaysInFirstWeek(minDaysInFirstWeek);
                cal[0].setFirstDayOfWeek(weekStartDay);
                cal[0].set(Calendar.MILLISECOND,0);
                cal[0].set(Calendar.HOUR_OF_DAY, 0);
                cal[0].set(Calendar.MINUTE,0);
                cal[0].set(Calendar.SECOND, 0);
                // setWeekDate applies the minimal-days and first-day rules set above, so week 1
                // can begin in the previous December.
                cal[0].setWeekDate(year,absWeek,cal[0].getFirstDayOfWeek());
                cal[1].set(cal[0].get(Calendar.YEAR),cal[0].get(Calendar.MONTH),cal[0].get(Calendar.DATE)+6,23,59,59);
                cal[1].set(Calendar.MILLISECOND,999);
                // In mode 2, week 1 is clipped to start on the 1st of the month where it ends. For
                // example, a Sunday-start week 1 of 2014 runs from 29 Dec 2013 to 4 Jan 2014, and
                // cal[0] becomes 1 Jan 2014.
                if(absWeek==1&&weekMode==2){
                    cal[0].set(cal[1].get(Calendar.YEAR), cal[1].get(Calendar.MONTH),1);
                }
            }
            else{
                // The fiscal path starts from 1 January of the key's year and steps back
                // getAddMonth months to reach the fiscal year's start.
                cal[0].set(year,0,1,0,0,0);
                cal[0].set(Calendar.MILLISECOND,0);
                cal[0].add(Calendar.MONTH, fYear.getAddMonth()*-1);

                if(weekMode == 2){
                    // weekDayDiff % 7 is the number of days the fiscal start lies after the week
                    // start. A Wednesday start (DAY_OF_WEEK 4) with Monday weeks (2) gives (3+6)%7
                    // = 2. Mode 2 moves back by that amount.
                    int weekDayDiff = (cal[0].get(Calendar.DAY_OF_WEEK) - 1) + (7 - (weekStartDay - 1));
                    cal[0].add(Calendar.DATE, (weekDayDiff % 7) * -1);
                }
                else{
                    int weekDayDiff = (cal[0].get(Calendar.DAY_OF_WEEK) - 1) + (7 - (weekStartDay - 1));
                    // In mode 1, a gap of 4 or more leaves fewer than four days of that week in
                    // the fiscal year, so the start moves forward to the next week start; a gap of
                    // 2 moves back two days to Monday.
                    cal[0].add(Calendar.DATE, ((weekDayDiff % 7) >= minDaysInFirstWeek) ? 7 - (weekDayDiff % 7) : (weekDayDiff % 7) * -1);
                }
                // From the first week's start, absWeek-1 whole weeks are added to reach the
                // requested week.
                cal[0].add(Calendar.WEEK_OF_YEAR,absWeek-1);
                cal[1].set(cal[0].get(Calendar.YEAR),cal[0].get(Calendar.MONTH),cal[0].get(Calendar.DATE)+6,23,59,59);
                cal[1].set(Calendar.MILLISECOND,999);
                if(absWeek==1&&weekMode==2){
                    cal[0].set(cal[1].get(Calendar.YEAR), cal[1].get(Calendar.MONTH),1);
                }
            }
            return new Long( cal[0].getTimeInMillis() );
        }
        return val;
    }

    /**
     * Returns the number of weeks in a calendar or fiscal year. Mode 2 delegates to
     * ZAFilterUtil.getMaxWeekForJan1Week1Mode, and a plain year in mode 1 uses the calendar's
     * actual maximum WEEK_OF_YEAR with four-day first weeks.
     */
    public int getMaxNoOfWeekInYear( int year,FiscalYear fiscalYear ,int weekStartDay, int weekMode) throws Exception {
  
          Calendar calendar = new GregorianCalendar(2015, 0, 1);  
          calendar.setFirstDayOfWeek(weekStartDay);
          calendar.setMinimalDaysInFirstWeek(4);
          int maxNoOfWeekInThisYear =0;
          

          if(fiscalYear == null){
              calendar.set(Calendar.YEAR,year);
              if (weekMode == 2) {//week mode 2 jan 1st 
                    maxNoOfWeekInThisYear = ZAFilterUtil.getMaxWeekForJan1Week1Mode(calendar.get(Calendar.YEAR), calendar, weekStartDay, fiscalYear, 2);
              }
              else{
                  maxNoOfWeekInThisYear = calendar.getActualMaximum( Calendar.WEEK_OF_YEAR );
              }
          }
          
          else{
            // The fiscal start is aligned as in convertToLongVal mode 1. Stepping 52 weeks plus 3
            // days lands on the fourth day of a possible week 53; if that day is already in the
            // fiscal start month, the week belongs to the next year and the count is 52, otherwise
            // 53.
            calendar.set(year,0,1,0,0,0);
            calendar.set(Calendar.MILLISECOND,0);
            calendar.add(Calendar.MONTH, fiscalYear.getAddMonth()*-1);
            int weekDayDiff = (calendar.get(Calendar.DAY_OF_WEEK) - 1) + (7 - (weekStartDay - 1));
            calendar.add(Calendar.DATE, (weekDayDiff % 7) >= 4 ? 7 - (weekDayDiff % 7) : (weekDayDiff % 7) * -1);
            if (weekMode == 2) {//week mode 2 jan 1st 
                calendar.set(Calendar.YEAR,year);
                maxNoOfWeekInThisYear = ZAFilterUtil.getMaxWeekForJan1Week1Mode(calendar.get(Calendar.YEAR), calendar, weekStartDay, fiscalYear,2);
            }
            else{
                calendar.add(Calendar.WEEK_OF_YEAR, 52);
                calendar.add(Calendar.DATE,3);
                if(fiscalYear.getFiscalMonth() == calendar.get(Calendar.MONTH)+1){
                    maxNoOfWeekInThisYear = 52;
                    calendar.add(Calendar.DATE,-3);
                }
                else{
                    maxNoOfWeekInThisYear = 53;
                    calendar.add(Calendar.DATE,4);
                }
            }
          }
        return maxNoOfWeekInThisYear;
    }

    @Override
    public List<Number> getMissingValueList(Long min,Long max,boolean insertNull,Object dataTypeRefVal,FiscalYear fYear,int weekStartDay,int weekMode){

        List<Number> missList = new ArrayList<>();
        if(insertNull){
            missList.add(null);
        }
        WindowUtil.ArithmeticOpPerformer op1 = WindowUtil.dataTypeMap.get( dataTypeRefVal.getClass() );
        // Keys split as year = key / 100 and week = key % 100.
        int minWeek = (int)(min % 100);
        int minYear = (int)(min / 100);
        int maxWeek = (int)(max % 100);
        int maxYear = (int)(max / 100);
        
        for( int i= minYear; i<=maxYear; i++){
            
            int maxNoOfWeekInThisYear;
            try{
                // The overridden signature declares no checked exceptions, so errors from the week
                // count are rethrown as RuntimeException.
                maxNoOfWeekInThisYear = getMaxNoOfWeekInYear(i, fYear ,  weekStartDay,  weekMode);
            }catch (Exception e) {
                throw new  RuntimeException(e.getMessage() , e);
            }
             
            // Inside one year the range runs minWeek to maxWeek. Across years, the first year runs
            // to its last week, middle years are complete, and the last year starts at week 1.
            if( minYear == maxYear ){
                for(int j = minWeek ; j <= maxWeek ; j++){
                    missList.add( op1.cast( new Integer(i * 100 + j)));
                }
            }else if( i == minYear ){
                for(int j = minWeek ; j <= maxNoOfWeekInThisYear ; j++){
                    missList.add( op1.cast( new Integer(i *100 + j)));
                }
            }
            else if( i == maxYear ){
                for(int j = 1 ;  j <=  maxWeek ; j++){
                    missList.add( op1.cast( new Integer(i *100 + j)));
                }
            }
            else {
                for(int j = 1 ;  j <= maxNoOfWeekInThisYear ; j++){
                    missList.add( op1.cast( new Integer(i *100 + j)));
                }
            }
        }
        return missList;
       
    }

    @Override
    public Long getNthTime(int n,long today,FiscalYear fiscalYear,int weekStartDay,int weekMode){

        long todayWeek = today % 100;
        long todayYear = today / 100;
        // Java's % keeps the sign of n, so a negative n gives a negative week offset, and the
        // second branch borrows a year when the sum drops to zero or below.
        long addNWeeks = n % 52;
        long addNYears = (n / 52);
        
        if( addNWeeks + todayWeek >= 52 ){
            addNWeeks = ( addNWeeks + todayWeek ) % 52 ;
            todayWeek = 0;
            addNYears = addNYears + 1 ;  
        }
        else if (addNWeeks + todayWeek <= 0 ){
            addNWeeks = 52 + addNWeeks + todayWeek ;
            todayWeek = 0 ;
            addNYears = addNYears - 1 ;  
        }
         
        // For example, today 201450 and n 3 give a sum of 53, so the offset becomes 1, a year is
        // added and the target is 201501. The list is 201450, 201451, 201452, 201501, and index 3
        // returns 201501; in a 53-week year 201453 sits at index 3 instead.
        long toDate =((todayYear+addNYears) * 100) + (todayWeek+addNWeeks) ;
        
        if(today > toDate){
            List<Number> missingValues = getMissingValueList(toDate,today,false,today,fiscalYear,weekStartDay,weekMode);
            // When going back, today is the last element, so the answer lies |n| positions before
            // the end.
            int startPos = missingValues.size() - Math.abs(n) - 1 ;
            return missingValues.get(startPos).longValue();
        }else{
            List<Number> missingValues = getMissingValueList(today,toDate,false,today,fiscalYear,weekStartDay,weekMode);
            return missingValues.get(n).longValue();
        }
    }
    
    @Override
    public long getDifference(long start,long end,FiscalYear fiscalYear ,int weekStartDay, int weekMode){

        int startWeek = (int)(start % 100);
        int startYear = (int)(start / 100);
        int endWeek = (int)(end % 100);
        int endYear = (int)(end / 100 );
        long difference = 0;
        for( int year= startYear; year<=endYear; year++){
            
            int  maxNoOfWeekInThisYear;
            try{
                maxNoOfWeekInThisYear = getMaxNoOfWeekInYear(year, fiscalYear ,weekStartDay,weekMode);
            }catch (Exception e) {
                throw new  RuntimeException(e.getMessage() , e);
            }
        
        if ( startYear == endYear ){
            difference = endWeek - startWeek;
        }  else if( year == startYear ){
             maxNoOfWeekInThisYear = maxNoOfWeekInThisYear - startWeek ;
             difference += maxNoOfWeekInThisYear;
        }  
        else if( year == endYear ) {
               difference += endWeek ;
        }
        else{
             difference += maxNoOfWeekInThisYear ;
        }
    }
        // The absolute value is returned, so reversed keys within one year still give a positive
        // count.
        return Math.abs(difference) ;
    }

    @Override
    public void getMinMaxInterval(Object object,Calendar[] interval,Calendar[] reference,FiscalYear fYear,int weekStartDay,int weekMode){
        // Fills interval with the week bounds computed by ZDBSheetFormat.getAbsWeekMinMaxInterval
        // from the key and the week settings.
        ZDBSheetFormat.getAbsWeekMinMaxInterval(object,interval,false,null,fYear,weekStartDay,weekMode);
    }
    
    /**
     * Chooses the SQL that yields the year-week key. Mode 2 fills the January-1-week-1 templates
     * with the column, start day and, for fiscal years, the start month. Mode 1 without a fiscal
     * year and start day 1 or 2 uses MySQL YEARWEEK with the mode from WKPROP_TO_SQLMODE. Every
     * other case goes to FiscalWeekYearQueryGenrator, with start month 1 when no fiscal year is
     * set.
     */
    public static String getFunctionCol(int weekStartDay, int weekMode, FiscalYear fYear, String fromUnixColName) 
    {
        String functionCol = null;
        if(2 == weekMode) // 1-> week mode 1 2-> week mode 2
        {
            HashMap keyMap=new HashMap();
            keyMap.put("FROMUNIXCOLNAME",fromUnixColName);
            keyMap.put("WEEKSTARTDAY",String.valueOf(weekStartDay));
            if(fYear == null) {
                functionCol = ZAQueryFormats.format(ZAQueryFormats.JAN1WEEK1MODE_WEEKANDYEAR_QUERY, keyMap);
            }
            else{
                int startMonth = fYear.getFiscalMonth(); 
                keyMap.put("STARTMONTH",String.valueOf(startMonth));
                functionCol = ZAQueryFormats.format(ZAQueryFormats.JAN1WEEK1MODE_WEEKANDYEAR_FISCAL_QUERY, keyMap);
            }
        }
        else if (fYear == null && weekStartDay <= 2) {//week mode 1 in mysql
            functionCol = new StringBuilder("yearweek(").append(fromUnixColName).append(",").append(WKPROP_TO_SQLMODE.get(weekStartDay)).append(")").toString();
        }
        else{
            int startMonth=1;
            
            if(fYear != null){
                startMonth = fYear.getFiscalMonth(); //start month
            }  
            FiscalWeekYearQueryGenrator fisGen = new FiscalWeekYearQueryGenrator(weekStartDay,startMonth,fromUnixColName);
            functionCol =  fisGen.getAbsoluteQuery();
        }
        return functionCol;
    }
    
    /**
     * Computes the mode 2 key for cal's date in Java and resets cal to the year or fiscal start,
     * so the caller's calendar is changed. 5 Jan 2014 with a Sunday start has day 5, and 1 Jan is
     * a Wednesday (4), giving adjust 3 and ceil(8/7) = 2, so the key is 201402.
     */
    public static int computeYearWeekForWeekMode2(Calendar cal, FiscalYear fYear, int weekStartDay, int weekMode)throws Exception
    {
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int weekNumber ;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");        
        
        if(fYear == null)
        {
            int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            Date startDate = dateFormat.parse(Integer.toString(year)+"-01-01");
            cal.setTime(startDate);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // 1 -> sunday
            int weekStartAdjust = (dayOfWeek + 7 - weekStartDay) % 7; // days from the week start to the first day
            weekNumber = (int) Math.ceil((dayOfYear + weekStartAdjust) * 1.0  / 7.0); 
        }
        else
        {
            // Dates before the fiscal start month belong to the fiscal year that began the
            // previous calendar year.
            if(month+1 < fYear.getFiscalMonth())
            {
                year--;
            }
            Date startDate = dateFormat.parse(Integer.toString(year)+'-'+Integer.toString(fYear.getFiscalMonth())+"-01");
            long dateDiff = (cal.getTime().getTime() - startDate.getTime()) / (24*60*60*1000);
            cal.setTime(startDate);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // 1 -> sunday
            int weekStartAdjust = (dayOfWeek + 7 - weekStartDay) % 7; // days from the week start to the first day
            // With an April fiscal start and Sunday weeks, 10 May 2014 is 39 days after Tuesday 1
            // April, whose adjust is 2, so ceil(42/7) = 6. The year is then raised by one, giving
            // 201506.
            weekNumber = (int) Math.ceil((dateDiff + 1 + weekStartAdjust) * 1.0  / 7.0); 
            year++;
        }
        return (year*100 + weekNumber);
    }
    
    @Override
    public int getDateType()
    {
        return 1;
    }
    
    @Override
    public boolean isExprCol()
    {
        return false;
    }
}

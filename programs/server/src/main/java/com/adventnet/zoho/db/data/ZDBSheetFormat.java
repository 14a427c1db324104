/*
 * Turns raw cell values and chart labels into display text, and saves per-column format settings.
 * The caller's column-details array drives the formatting: fixed slots hold the subtype (17),
 * separator indexes (32, 44), decimal places (33), symbol and negative flags (34, 36), currency
 * key (27), units key (57) and date pattern (35). `format` and `formatChartData` pick a branch by
 * operation and subtype, then build a `NumberFormat`, `DecimalFormat` or `SimpleDateFormat`. Those
 * formatters are cached per thread in slots 72–74 of the same array. The setter methods write
 * old/new value pairs through named SQL updates and then mark the affected views modified. Static
 * blocks fill the locale lookup maps and the currency HTML option list when the class loads.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.api.ZDBReportAPIConstants;
import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.grid.ZDBGrid;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.FiscalYear;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.metadata.formula.ZDBAggregateFormula;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBParseUtil;
import com.adventnet.zoho.db.util.ZMap;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZACustomFormat;
import com.adventnet.zoho.za.ZAUIConstants;
import com.adventnet.zoho.za.ZAUtil;
import com.adventnet.zoho.za.operation.DisplayOperation;
import com.adventnet.zoho.za.operation.MonthOperation;
import com.adventnet.zoho.za.operation.OperationUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.sheet.ZASQLQueryConstants;
import com.zoho.bi.datatypeutil.FileMetaDataConfig;
import com.zoho.reports.auditlog.ZAActivityLogInfo;
import com.zoho.reports.auditlog.ZRAuditRule;
import com.zoho.reports.framework.conversion.EscapeUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TemplateAPI;
import com.zoho.reports.util.date.DatePatternUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class deals with the formatting of values in the views
 */
public class ZDBSheetFormat implements SQLQueryColConstants,ZASQLQueryConstants, ZAConstants,ZDBMetaDataConstants,ZDBReportAPIConstants,ZDBCommonErrorCodes{

    private static Logger logger = Logger.getLogger(ZDBSheetFormat.class.getName());
    /**
     * Per-thread switch, read once per thread from the global setting
     * `can.use.threadlocal.for.formatters` (default true). When it is true, the number, date and
     * currency paths keep a formatter in slot 74 of the column details and reuse it; when it is
     * false, every call builds a new one.
     */
    public static ThreadLocal<Boolean> canUseThreadLocalFormatters = new ThreadLocal<Boolean>(){
        @Override
        protected Boolean initialValue(){
            return Boolean.parseBoolean(ZDBGlobalSettings.get("can.use.threadlocal.for.formatters", "true"));
        }
    };
    /**
     * `SimpleDateFormat` instances hold mutable parse and format state, so each thread gets its
     * own instance of every shared pattern below.
     */
    public static final ThreadLocal<SimpleDateFormat> CHART_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>(){
        @Override
        protected synchronized SimpleDateFormat initialValue(){
            return new SimpleDateFormat("dd MMM yyyy");
        }
    };
    public static final ThreadLocal<SimpleDateFormat> CHART_DATETIME_FORMAT = new ThreadLocal<SimpleDateFormat>(){
        @Override
        protected synchronized SimpleDateFormat initialValue(){
            return new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        }
    };
    /**
     * Format used to parse datetime values from ZDBSQL queries, including the milliseconds value
     *
     */
    public static final ThreadLocal<SimpleDateFormat> ZDBSQL_DATETIME_FORMAT = new ThreadLocal<SimpleDateFormat>(){
        @Override
        protected synchronized SimpleDateFormat initialValue(){
            // This pattern prints exactly 24 characters, which is why `getFormattedDateValue` cuts
            // query strings to 24 characters before parsing them.
            return new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");
        }
    };
    /**
     * Used by `getFormattedDateValueByDate` when the column has no pattern in slot 35; the pattern
     * is the same as `DEFAULT_DATE`.
     */
    public static final ThreadLocal<SimpleDateFormat> DEFAULT_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>(){
        @Override
        protected synchronized SimpleDateFormat initialValue(){
            return new SimpleDateFormat("dd MMM, yyyy HH:mm:ss");
        }
    };
    /**
     * Filled by the static blocks with currency code → "language;country;variant;code" option
     * values; `updateCurrencyFormat` reads it, and unknown codes fall back to the default key.
     */
    public static final HashMap ISOCURVSZRCURMAP=new HashMap();
    public static final String DEFAULT_ALIGNMENT="Left";
    /**
     * A value of -1 means no fixed decimal places: `setUserPrefFormat` then only sets the minimum
     * fraction digits to 0 and leaves the maximum as the format had it.
     */
    public static final int DEFAULT_DECIMALPLACES=-1;
    /**
     * Separator settings are indexes into `THOUSAND_SEP_SYMBOL` and `DECIMAL_SEP_SYMBOL`, not
     * characters.
     */
    public static final int DEFAULT_THOUSAND_SEP_SYMBOL=0;
    public static final int DEFAULT_DECIMAL_SEP_SYMBOL=0;
    public static final Boolean DEFAULT_USERLOCALE=false;
    public static final Boolean DEFAULT_SHOW_SYMBOL=true;
    public static final Boolean DEFAULT_SHOW_NEGATIVE=true;
    public static final String DEFAULT_DATE="dd MMM, yyyy HH:mm:ss";
    public static final String DEFAULT_ONLY_DATE="dd MMM, yyyy";
    /**
     * Currency keys have the form "language;country;variant". Here the variant is empty; the keys
     * are split on ';' by `getCurrencyFormatByCountry` and `symbol`.
     */
    public static final String DEFAULT_CURRENCY_FORMAT="en;US;";
    public static final String DEFAULT_NUMERIC_ALIGNMENT="Right";
    public static final String DEFAULT_NUMERIC_ALIGNMENT_RTL="Left";
    public static final int DEFAULT_WIDTH=150;
    public static final int DEFAULT_CURRENCY_DECIMALPLACES=2;
    public static final int DEFAULT_CURRENCY_THOU_SEP_SYMBOL=1;
    /**
     * A char value of 0 is what `setFormat` treats as a thousand separator that turns grouping
     * off.
     */
    public static final char REMOVE_THOUSAND_SEP_SYMBOL = 0;
    /**
     * Divisors for `getRoundOffValue`; for example 2500000 with unit "M" becomes 2.5 and prints as
     * "2.5M".
     */
    public static final int BILLION = 1000000000;
    public static final int CRORE = 10000000;
    public static final int MILLION = 1000000;
    public static final int LAKH = 100000;
    public static final int THOUSAND = 1000;

    /**
     * Layout {currency key, thousand-separator index, decimal-separator index}, the same layout
     * `setCurrencySeparator` fills in its `currencyCode` array at positions 1 and 2.
     */
    public static final String[] DEFAULT_CURRENCY_INFO = {DEFAULT_CURRENCY_FORMAT, "" + DEFAULT_CURRENCY_THOU_SEP_SYMBOL, "" + DEFAULT_DECIMAL_SEP_SYMBOL};

    /**
     * Each available locale is stored under several keys: "lang;country;variant", that key plus
     * ";code", the bare currency code and, for locales with a country, the currency symbol. Later
     * locales overwrite earlier ones that share a key.
     */
    public static final ZMap<String, Locale> LOCALEINSTANCES = new ZMap();
    /**
     * Currency symbol text → locale; the last locale in iteration order that has that symbol wins.
     */
    public static final ZMap<String, Locale> LOCALE_SYMBOL_MAP = new ZMap();
    /**
     * `Locale.toString()` form → locale.
     */
    public static final ZMap<String, Locale> LOCALE_STRING_INSTANCE = new ZMap();

    /**
     * `Currency.getInstance` throws `IllegalArgumentException` for locales without a supported
     * country and can return null. Both cases map to the empty string, so callers never see null.
     */
    public static String getCurrencyCode(final Locale loc) {
        try {
            Currency currency = Currency.getInstance(loc);
            return currency == null ? "" : currency.getCurrencyCode();
        }
        catch (IllegalArgumentException iae) { return ""; }
    }

    /**
     * For example, `Locale("en","US")` gives "en;US;" without the code and "en;US;;USD" with it.
     */
    public static String getCurrencyLocaleKey(final Locale loc, final boolean codeRequired) {
        String key = loc.getLanguage() + ";" + loc.getCountry() + ";" + loc.getVariant();
        if(codeRequired) {
            return key + ";" + getCurrencyCode(loc);
        }
        return key;
    }

    /**
     * Percent format with the multiplier set to 1, so the stored value 12.5 prints as "12.5%"
     * rather than "1,250%"; it uses the JVM default locale.
     */
    private static NumberFormat getPercentInstance(int maxFracDigit) {

        DecimalFormat pFormat = (DecimalFormat) NumberFormat.getPercentInstance();
        pFormat.setMultiplier(1);
        pFormat.setMaximumFractionDigits(maxFracDigit);
        pFormat.setMinimumFractionDigits(0);
        return pFormat;
    }

    /**
     * The maximum sets the rounding and the minimum is 0, so with a maximum of 2, 3.14159 prints
     * "3.14" and 3 prints "3".
     */
    private static NumberFormat getNumberInstance(int maxFracDigit) {

        NumberFormat nFormat = NumberFormat.getInstance();
        nFormat.setMaximumFractionDigits(maxFracDigit);
        nFormat.setMinimumFractionDigits(0);
        return nFormat;
    }

  /**
   * Adapter that lets chart code use a `NumberFormat` while formatting goes through the column's
   * display operation or `chartDataFormat`. Both `format` overrides ignore the passed buffer and
   * position and return a new buffer holding only the formatted value. Parsing is handed to the
   * wrapped format.
   */
  private static class CustomFormat extends NumberFormat{

      private NumberFormat nf = null;
      private int opCode = -1;
      private Object[] viewColDet = null;
      
      long subType  = -1;      
      /**
       * Tick decimal places override the column's decimal places only when `chartAxis` is true, as
       * `chartDataFormat` applies them.
       */
      private int tickDeciPlaces ;
      private boolean chartAxis =false;  

      public CustomFormat(Object[] viewColDet,int opCode,NumberFormat nf,int tickDeciPlaces,boolean chartAxis){
          this.viewColDet = viewColDet;
          this.nf=nf;
          this.opCode=opCode;
          this.tickDeciPlaces = tickDeciPlaces;
          this.chartAxis = chartAxis;
      }

      /**
       * The operation is looked up again on every call. Date-aggregate operations format through
       * their own display text; every other operation uses `chartDataFormat` with this adapter's
       * stored settings.
       */
      private StringBuffer getFormattedValue(Number dispValue){
          StringBuffer sbf = new StringBuffer();
          ZAOperation opInst = OperationUtil.getZAOperation(opCode,viewColDet);
          // The cast relies on operations that report `isDtAggregate()` being `DisplayOperation`
          // instances.
          if(opInst!=null && opInst.isDtAggregate()){
              DisplayOperation dispOp = (DisplayOperation)opInst;
              sbf.append(dispOp.getDisplayVal(dispValue,viewColDet,null));
          }
          else{
			  sbf.append(chartDataFormat(dispValue, viewColDet, opCode, tickDeciPlaces, chartAxis));
          }
          return sbf;
      }

      /**
       * @inheritDoc
       * @see java.text.NumberFormat#format(double, StringBuffer, FieldPosition)
       */
      @Override
      public StringBuffer format(double num, StringBuffer toAppendTo,
              FieldPosition pos) {
          // Both primitive overloads box the value and share `getFormattedValue`.
          return getFormattedValue(new Double(num));
      }

      /**
       * @inheritDoc
       * @see java.text.NumberFormat#format(long, StringBuffer, FieldPosition)
       */
      @Override
      public StringBuffer format(long num, StringBuffer toAppendTo,
          FieldPosition pos) {
          return getFormattedValue(new Long(num));
      }

      /**
       * @inheritDoc
       * @see java.text.NumberFormat#parse(java.lang.String, ParsePosition)
       */
      @Override
      public Number parse(String s,ParsePosition sp){
          return nf.parse(s,sp);
      }
  }
  /** Returns the format applied to be stored in sql query
  *  @param viewColDet details of the view column
  *  @param opCode op performed on column
  *  @return format of the column
  **/
    public static String getSQLDateFormat(Object[] viewColDet, int opCode){
        int opType = OPERATION_VS_TYPE_MAP.get(opCode).intValue();
        switch(opType){
           case 1:
               return "%b %Y";
           case 2:
               return "%b %Y";
           case 11:
               return "%d %b %Y";
           case 12:
                return getTimeStampSQLDateFormat(viewColDet);
           default:
               return null;

        }
    }
     /**
      * Replaces Java date tokens with percent tokens. Longer tokens go first (yyyy before yy, MMMM
      * before MMM before MM, EEEE before EEE) so a short token never eats part of a long one.
      * Trace: "dd MMM yyyy HH:mm:ss" becomes "%d %b %Y %H:%i:%s". The " a" token includes its
      * leading space, so "hh:mm a" becomes "%h:%i%p". Slot 35 must hold a non-null pattern.
      */
     public static String getTimeStampSQLDateFormat(Object []viewColDet){
        String dateFormat=(String)viewColDet[35];
        dateFormat=dateFormat.replace("yyyy","%Y"); //No i18n
        dateFormat=dateFormat.replace("yy","%y"); //No i18n
        dateFormat=dateFormat.replace("MMMM","%M"); //No i18n
        dateFormat=dateFormat.replace("MMM","%b"); //No i18n
        dateFormat=dateFormat.replace("MM","%m"); //No i18n
        dateFormat=dateFormat.replace("EEEE","%W"); //No i18n
        dateFormat=dateFormat.replace("EEE","%a"); //No i18n
        dateFormat=dateFormat.replace("dd","%d"); //No i18n
        dateFormat=dateFormat.replace("HH","%H"); //No i18n
        dateFormat=dateFormat.replace("hh","%h"); //No i18n
        dateFormat=dateFormat.replace("mm","%i"); //No i18n
        dateFormat=dateFormat.replace("ss","%s"); //No i18n
        dateFormat=dateFormat.replace(" a","%p"); //No i18n
        dateFormat=dateFormat.replace("SSS","%f"); //No i18n
        return dateFormat;
    }


    /**        Returns formatted chart data
     *         @param dispValue unformatted chart value
     *         @param viewColDet details of the view column
     *         @param opCode op performed on the column
     *         @return String formatted chart value
     **/
    public static String formatChartData(Object dispValue,Object[] viewColDet,int opCode,ChartContext ctx) throws Exception{
        // A null value, the column's null placeholder from slot 71, or the literal "--NULL--" all
        // show the chart context's null text.
        if(dispValue==null || dispValue.equals(viewColDet[71]) || dispValue.equals("--NULL--")){
            return ctx.getNullValueForData();
        }
       // The string is taken before a `PosComparable` is unwrapped. The numeric branches below
       // parse this string, while display operations receive the unwrapped source object.
       String displayStr=dispValue.toString();
       if (dispValue instanceof ZAUtil.PosComparable) {
            ZAUtil.PosComparable zaComp = (ZAUtil.PosComparable)dispValue;
            dispValue = zaComp.getSource();
       }
       // The context may swap the opCode for custom date settings, so the operation lookup and the
       // type switch both use the adjusted code.
       opCode = ctx.setOpCodeForCustomDateSettings(opCode);
       ZAOperation opInst = OperationUtil.getZAOperation(opCode,viewColDet);
       if(opInst instanceof DisplayOperation){
            DisplayOperation dispOp = (DisplayOperation)opInst;
            return dispOp.getDisplayVal(dispValue,viewColDet,ctx);
       }

       // Types 13–20, 23 and 29 are formatted as numbers with the column's decimal places (slot
       // 33) and `chartAxis` off; type 21 is treated as a numeric range. Any failure inside the
       // `try` returns the unformatted string instead of throwing.
       int opType=OPERATION_VS_TYPE_MAP.get(opCode).intValue();
       try {
           switch(opType) {
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               case 19:
               case 20:
               case 23:
               case 29:
               {
                    // `BigDecimal` throws `NumberFormatException` on non-numeric text; the catch
                    // below turns that into the raw string.
                    Number decimalValue = new BigDecimal(displayStr);
                    displayStr = chartDataFormat(decimalValue,viewColDet,opCode,(Integer)viewColDet[33],false);
                    break;
               }
               case 21:
               {
                    displayStr = getFormattedRange(displayStr,viewColDet,-1,"HTML",false,ctx);
                    break;
               }
               default:
                    break;
           }
       }
       catch(Exception cce) {
           return displayStr;
       }
       return displayStr;
    }
    /**
     * Shared by `formatChartData` and `CustomFormat`. It reads separators, locale flag, decimal
     * places, currency key and units key from the column details, resolves REFCOL columns through
     * the subtype name in slot 24, then branches by subtype. Non-currency, non-percent numbers
     * keep their plain `toString()` unless an operation is applied (opCode not -1) or the value is
     * an axis label.
     */
    private static String chartDataFormat(Number dispValue,Object[] viewColDet,int opCode,int decimalPlaces,boolean chartAxis){
        Long subType=(Long)viewColDet[17];
        char thouSep=THOUSAND_SEP_SYMBOL[((Integer)viewColDet[32]).intValue()];
        char deciSep=DECIMAL_SEP_SYMBOL[((Integer)viewColDet[44]).intValue()];
        Boolean userLocale=(Boolean)viewColDet[45];
        int deciPlaces=((Integer)viewColDet[33]).intValue();
        String currencyInfo =(viewColDet[27]!=null)?(String)viewColDet[27]:DEFAULT_CURRENCY_FORMAT;
        // A currency key split on unescaped ':' into exactly two parts carries a units suffix.
        // Only the first part is kept here, and the units are re-attached below when a valid units
        // key is set; "en;US;:K" becomes "en;US;".
        currencyInfo=ZDBParseUtil.splitString(currencyInfo, ':', '\\').length==2?ZDBParseUtil.splitString(currencyInfo, ':', '\\')[0]:currencyInfo;
        // A units value of "None" (any case) counts as no units.
        String formatInfo = viewColDet[57] != null && !"None".equalsIgnoreCase((String) viewColDet[57]) ? (String)viewColDet[57] : null;
        Boolean isUnitsApplied = formatInfo != null && ZACustomFormat.UNITS_SYMBOL_TO_FORMAT.get(formatInfo) != null;
        // A tick decimal count only replaces the column's count on an axis, and -1 means keep the
        // column's count.
        if(decimalPlaces!=-1 && chartAxis) {
            deciPlaces=decimalPlaces;
        }
        Boolean symbol=(Boolean)viewColDet[34];
        Boolean negative=(Boolean)viewColDet[36];
        if(subType.equals(ZDBUserDefinedTypeAPI.REFCOL))   {
            subType=ZDBUserDefinedTypeAPI.getSubTypeIdForName((String)viewColDet[24]).longValue();
        }
        String formattedValue=dispValue.toString();

        if(subType.equals(ZDBUserDefinedTypeAPI.BOOLEAN))   {
            formattedValue=getFormattedBooleanValue(dispValue);
        }
        else if(subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) {
            formattedValue=getFormattedPercentValue(dispValue,opCode,thouSep,deciSep,userLocale,deciPlaces,symbol,chartAxis,viewColDet);
        }
        else if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
            // With units active the currency key becomes "key:units", and
            // `getFormattedCurrencyVal` then scales the value through `symbol` or `format`.
            Number value=new BigDecimal(dispValue.toString());
            formattedValue = value.toString();
            currencyInfo = isUnitsApplied ? currencyInfo + ":" + formatInfo : currencyInfo;
            formattedValue = getFormattedCurrencyVal(currencyInfo, value, thouSep, deciSep, userLocale, deciPlaces, symbol, negative,chartAxis,viewColDet);
        }
        else if(subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.GEO_NUM)) {
            Number value =new BigDecimal(dispValue.toString());//No I18N
            formattedValue = value.toString();
            // Raw decimal values (no operation, not an axis) are shown through
            // `BigDecimal.toString()`, so no separators or rounding are applied.
            if(opCode!=-1 || chartAxis){
                NumberFormat format = getNumberFormatForCurrentThread(subType, value, opCode, deciPlaces, viewColDet);
                format=setFormat(format,thouSep, deciSep,userLocale);
                setUserPrefFormat(format, deciPlaces, chartAxis);
                // With units, the map's value for the units key replaces the currency key and
                // `symbol` adds the scale suffix; without units the default key is assigned but
                // the plain format call is used.
                currencyInfo = isUnitsApplied ? ZACustomFormat.UNITS_SYMBOL_TO_FORMAT.get(formatInfo) : DEFAULT_CURRENCY_FORMAT;
                if (currencyInfo != null && isUnitsApplied) {
                    formattedValue = symbol(currencyInfo, value, format);
                }else 
                    formattedValue = format.format(value);
            }
        }
        else if(opCode!=-1 || chartAxis) {
            Number value =new BigDecimal(dispValue.toString());
            NumberFormat format = getNumberFormatForCurrentThread(subType, value, opCode, deciPlaces, viewColDet);
            format=setFormat(format,thouSep, deciSep,userLocale);
            currencyInfo = isUnitsApplied ? ZACustomFormat.UNITS_SYMBOL_TO_FORMAT.get(formatInfo) : DEFAULT_CURRENCY_FORMAT;
            // Whole-number subtypes get units only when the symbol flag in slot 34 is also true;
            // every other subtype in this branch is formatted plainly.
            if (currencyInfo != null && (subType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.NUMBER)) && symbol && isUnitsApplied) {
                setUserPrefFormat(format, deciPlaces, chartAxis);
                formattedValue = symbol(currencyInfo, value, format);
            } else{
                formattedValue = format.format(value);
            }
        }
       return formattedValue;
    }

    /**
     * Builds a week label from a year*100+week value. `getAbsWeekMinMaxInterval` fills the
     * thread's shared calendar pair, whose state is overwritten on each call. The label form
     * depends on whether the start and end share a month (format 1) or a year (format 2), or
     * neither (format 3). A week spans at most seven days, so equal month numbers also mean the
     * same year.
     */
    public static String getLongWeekFormatForWeekAndYear(Object val,FiscalYear fYear,int weekStartDay,int weekMode){

        int fmtType=0;
        // The pair is reused per thread, so the calendars' values are only valid until the next
        // call that uses `CALENDAR_COMP` on this thread.
        Calendar[] interval = ZAUIConstants.CALENDAR_COMP.get();
        getAbsWeekMinMaxInterval(val,interval,false,null,fYear,weekStartDay,weekMode);

        int stYr=interval[0].get(Calendar.YEAR);
        int stMnth=interval[0].get(Calendar.MONTH)+1;
        int endYr=interval[1].get(Calendar.YEAR);
        int endMnth=interval[1].get(Calendar.MONTH)+1;
        String stDtStr=String.format("%02d", interval[0].get(Calendar.DATE));
        String endrDtStr=String.format("%02d", interval[1].get(Calendar.DATE));

        if(stMnth == endMnth){
            fmtType = 1;
        }else if(stYr == endYr){
            fmtType = 2;
        }else{
            fmtType = 3;
        }

        StringBuffer sbf = new StringBuffer();
        switch(fmtType){
            case  1 : //dd - dd Mmm yyyy
                sbf.append(stDtStr).append(" - ").append(endrDtStr).append(" ").append(MonthOperation.getNum_Vs_Month().get(endMnth)).append(" ").append(endYr); //No I18N
                break;
            case  2 : //dd Mmm - dd Mmm yyyy
                sbf.append(stDtStr).append(" ").append(MonthOperation.getNum_Vs_Month().get(stMnth)).append(" - ").append(endrDtStr).append(" ").append(MonthOperation.getNum_Vs_Month().get(endMnth)).append(" ").append(endYr); //No I18N
                break;
            case  3 : //dd Mmm yyyy - dd Mmm yyyy
                sbf.append(stDtStr).append(" ").append(MonthOperation.getNum_Vs_Month().get(stMnth)).append(" ").append(stYr).append(" - ").append(endrDtStr).append(" ").append(MonthOperation.getNum_Vs_Month().get(endMnth)).append(" ").append(endYr);//No I18N
                break;
        }

        return sbf.toString();
    }

    /**
     * Fills `interval[0]` with the week start (00:00:00.000) and `interval[1]` with the week end
     * (23:59:59.999) for a year*100+week value. Week mode 2 counts the week holding the year's
     * first day as week 1. Any other mode needs at least four days in the first week. A fiscal
     * year shifts the year's start back by `fYear.getAddMonth()` months.
     */
    public static void getAbsWeekMinMaxInterval(Object object, Calendar[] interval, boolean valIsString, Calendar[] reference,FiscalYear fYear,int weekStartDay,int weekMode){
        //valIsString and reference are not used
        int yearWeek = Integer.parseInt(String.valueOf(object));
        // For example, 12345 splits into year 123 and week 45.
        int week = yearWeek % 100;
        int year = yearWeek / 100;

        interval[0].setFirstDayOfWeek(weekStartDay);
        interval[1].setFirstDayOfWeek(weekStartDay);

        // A minimum of 1 day means a week that touches the start of the year is already week 1.
        if(2 == weekMode){
        //if 2nd type taken...
            interval[0].setMinimalDaysInFirstWeek(1);
            interval[1].setMinimalDaysInFirstWeek(1);
            //Return the start and end date of the week
            if(fYear == null){
                //if fiscal year is disabled
                interval[0].setWeekDate(year, week, interval[0].getFirstDayOfWeek()); // start date of the week
                // `setWeekDate` leaves the time of day as it was, so the start is rebuilt at
                // midnight; the end is start + 6 days, and the lenient calendar rolls the day past
                // month and year ends.
                interval[0].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE), 0, 0, 0);
                interval[0].set(Calendar.MILLISECOND, 0); 

                 // end date of the week
                interval[1].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE) + 6, 23, 59, 59);
                interval[1].set(Calendar.MILLISECOND, 999);
            }else{
                //if fiscal year given
                interval[0].set(year, 0, 1, 0, 0, 0); // start date of 1st week
                interval[0].set(Calendar.MILLISECOND, 0);
                
                // The calendar now sits on the fiscal year's first day.
                interval[0].add(Calendar.MONTH, fYear.getAddMonth()*-1);
                
                // Days since the configured week-start day, equal to `(DAY_OF_WEEK - weekStartDay
                // + 7) % 7`. With Monday (2) as the start and a Wednesday (4): `(3 + 6) % 7 = 2`.
                int weekDayDiff = (interval[0].get(Calendar.DAY_OF_WEEK) - 1 + (7 - (weekStartDay - 1))) % 7;
                // Moving forward `7 - diff` days lands on the first week start strictly after the
                // fiscal start, which is the start of week 2. The `week-2` offset below therefore
                // puts week 1 on the week-start day on or before the fiscal start.
                interval[0].add(Calendar.DAY_OF_YEAR, 7 - weekDayDiff);
                
                //This is week calculation
                interval[0].add(Calendar.WEEK_OF_YEAR, week-2);
                
                interval[1].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE) + 6, 23, 59, 59);
                interval[1].set(Calendar.MILLISECOND, 999);
            }
            // Week 53 or 54 that crosses into a new month or year is cut off at the last day of
            // its start month. Setting day 1 of the end's month and stepping back one day keeps
            // the 23:59:59 time.
            if((week==53 ||week ==54)&&(interval[0].get(Calendar.YEAR)<interval[1].get(Calendar.YEAR)||interval[0].get(Calendar.MONTH)<interval[1].get(Calendar.MONTH))){
                interval[1].set(interval[1].get(Calendar.YEAR),interval[1].get(Calendar.MONTH),1);
                interval[1].add(Calendar.DAY_OF_YEAR, -1);
            }
            // Week 1 that crosses a month boundary is moved to start on the 1st of the end's
            // month, so it is clipped to the new month.
            if(week==1&&(interval[0].get(Calendar.YEAR)<interval[1].get(Calendar.YEAR)||interval[0].get(Calendar.MONTH)<interval[1].get(Calendar.MONTH))){
                interval[0].set(interval[1].get(Calendar.YEAR),interval[1].get(Calendar.MONTH),1);
            }
        }else{
            //if 1st type taken...
            interval[0].setMinimalDaysInFirstWeek(4);
            // A minimum of 4 days means week 1 is the first week with at least four days in the
            // year, the usual week-numbering rule.
            interval[1].setMinimalDaysInFirstWeek(4);
            if(fYear == null){
                interval[0].setWeekDate(year, week, interval[0].getFirstDayOfWeek());
                interval[0].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE), 0, 0, 0);
                interval[0].set(Calendar.MILLISECOND, 0);

                interval[1].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE) + 6, 23, 59, 59);
                interval[1].set(Calendar.MILLISECOND, 999);
            }else{
                //if fiscal year given
                interval[0].set(year, 0, 1, 0, 0, 0); // start date of 1st week
                interval[0].set(Calendar.MILLISECOND, 0);
                
                interval[0].add(Calendar.MONTH, fYear.getAddMonth()*-1);
                
                int weekDayDiff = (interval[0].get(Calendar.DAY_OF_WEEK) - 1 + (7 - (weekStartDay - 1))) % 7;
                // Shifts to the nearest week start so that week 1 holds at least four days of the
                // fiscal year. A diff of 4 or more moves forward `7 - diff` days; a smaller diff
                // moves back `diff` days.
                interval[0].add(Calendar.DAY_OF_YEAR, (weekDayDiff >= 4)?7 - weekDayDiff:weekDayDiff * -1);
                
                //This is week calculation
                interval[0].add(Calendar.WEEK_OF_YEAR, week-1);
                
                interval[1].set(interval[0].get(Calendar.YEAR), interval[0].get(Calendar.MONTH), interval[0].get(Calendar.DATE) + 6, 23, 59, 59);
                interval[1].set(Calendar.MILLISECOND, 999);
            }


        }

    }

    /**
     * Returns formatted value
     * @param dispValue unformatted value
     * @param viewColDet details of the view column
     * @param opCode op performed on the column
     * @param exportAs - can be CLIENT, HTML,JSON,XML,VALID_JSON
     * @return String  formatted value
     **/
    public static String format(Object dispValue, Object[] viewColDet,int opCode,String exportAs){
        // Grid formatting: no axis rules and no chart context, so units stay enabled whenever the
        // column defines them.
        return format(dispValue, viewColDet, opCode, exportAs, false, null);
    }

    /**
     * Main formatter. It resolves subtype, decimal places, symbol and sign flags and the units
     * key. Empty values and range categories are handled first, then date-type operations, then
     * the subtype branches for date, boolean, numbers, URL and escaped text. Numbers that arrive
     * as non-`Number` objects skip the numeric branches and are escaped as text.
     */
    public static String format(Object dispValue, Object[] viewColDet,int opCode,String exportAs,boolean chartAxis,ChartContext ctx) {
        Long subType=(Long)viewColDet[17];
        int deciPlaces=((Integer)viewColDet[33]).intValue();
        Boolean symbol=(Boolean)viewColDet[34];
        Boolean negative=(Boolean)viewColDet[36];
        
        String currencyInfo =(viewColDet[27]!=null)?viewColDet[27].toString():DEFAULT_CURRENCY_FORMAT;
        currencyInfo = ZDBParseUtil.splitString(currencyInfo, ':', '\\').length == 2 ? ZDBParseUtil.splitString(currencyInfo, ':', '\\')[0] : currencyInfo;
        String formatInfo = viewColDet[57] != null && !"None".equalsIgnoreCase(viewColDet[57].toString()) ? viewColDet[57].toString() : null;
        Boolean isUnitsApplied = formatInfo != null && ZACustomFormat.UNITS_SYMBOL_TO_FORMAT.get(formatInfo) != null;
        // A chart context with `needFormat` false turns units off even when the column defines
        // them.
        isUnitsApplied = ctx!=null && !ctx.needFormat ? false : isUnitsApplied;
        // An axis label with units shows at most two decimals, because `setUserPrefFormat` sets
        // only the maximum for axes.
        deciPlaces = (isUnitsApplied && chartAxis) ? 2 : deciPlaces; 
        if(subType.equals(ZDBUserDefinedTypeAPI.REFCOL)) {
            subType=ZDBUserDefinedTypeAPI.getSubTypeIdForName(viewColDet[24].toString()).longValue();
        }
        // Null and empty values return "" before any operation or subtype handling.
        if(dispValue == null || (dispValue!=null && dispValue.toString().equals("")))
		{
            return "";
        }

        if(dispValue=="")
		{
            return "";
        }
        
        String formattedValue=dispValue.toString();
        
        // Range categories are split into numbers by `getFormattedRange`, and each number is
        // formatted with opCode -1.
        if(opCode == MEACATEGORY) {
            return getFormattedRange(dispValue.toString(),viewColDet,-1,exportAs,chartAxis,ctx);
        }
        
        // `setOpCodeForCustomDateSettings` throws a checked exception, which is rethrown unchecked
        // so this method keeps its signature.
        try { opCode = ctx !=null ? ctx.setOpCodeForCustomDateSettings(opCode) : opCode;} catch(Exception ex) {throw new RuntimeException(ex); }
        
        ZAOperation opInst = OperationUtil.getZAOperation(opCode,viewColDet);
        if(opInst instanceof DisplayOperation){
            DisplayOperation dispOp = (DisplayOperation)opInst;
            return dispOp.getDisplayVal(dispValue,viewColDet,ctx);
        }
        // For operations of date type 2, the column's null placeholder from slot 71 is returned
        // unchanged; anything else goes through the operation's converter.
        if(opInst != null && opInst.getDateType() == 2) {
            String defNullVal =(String)viewColDet[71];
            if(dispValue != null && dispValue.equals(defNullVal)) {
                return defNullVal;
            }
            return opInst.getConvertedValue(dispValue, ctx).toString();
        }
        if(subType.equals(ZDBUserDefinedTypeAPI.DATE)||
                subType.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE))    {
            formattedValue =getFormattedDateValue(dispValue,viewColDet);
        }
        else if(subType.equals(ZDBUserDefinedTypeAPI.BOOLEAN))   {
            formattedValue =getFormattedBooleanValue(dispValue);
        }
        else if(dispValue instanceof Number){
            
            // Separator slots are indexes into the symbol tables, so an index outside the table
            // throws `ArrayIndexOutOfBoundsException`.
            char thouSep=THOUSAND_SEP_SYMBOL[((Integer)viewColDet[32]).intValue()];
            char deciSep=DECIMAL_SEP_SYMBOL[((Integer)viewColDet[44]).intValue()];
            Boolean userLocale=(Boolean)viewColDet[45];
            
            if(subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) {
                formattedValue =getFormattedPercentValue(dispValue,opCode,thouSep,deciSep,userLocale,deciPlaces,symbol,false,viewColDet);
            }
            else if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
                currencyInfo = isUnitsApplied  ? currencyInfo + ":" + formatInfo : currencyInfo ;
                Number value=new BigDecimal(dispValue.toString());//No I18N
                formattedValue = getFormattedCurrencyVal(currencyInfo,value,thouSep,deciSep,userLocale,deciPlaces,symbol,negative,chartAxis,viewColDet);
            }
            else if(subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.GEO_NUM)) {
                Number value=new BigDecimal(dispValue.toString());//No I18N
                NumberFormat format = getNumberFormatForCurrentThread(subType, value, opCode, deciPlaces, viewColDet);
                format=setFormat(format,thouSep, deciSep,userLocale);
                if(subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER)){
                   // HALF_UP applies only when the global setting enables it for the current user.
                   // Otherwise `DecimalFormat`'s default HALF_EVEN holds: 2.345 at two places
                   // gives 2.34, and HALF_UP gives 2.35. The mode stays on the thread's cached
                   // format.
                   if(ZDBGlobalSettings.isNewImplmn(ZDBGeneralUtil.getZuidFromSASUserId(), "za.enable.halfup.rounding.zuid")){
                       format.setRoundingMode(RoundingMode.HALF_UP);
                   }
                }
                setUserPrefFormat(format, deciPlaces, chartAxis);
                formattedValue=value.toString();
                currencyInfo = isUnitsApplied ? ZACustomFormat.UNITS_SYMBOL_TO_FORMAT.get(formatInfo) : DEFAULT_CURRENCY_FORMAT ;
                if (isUnitsApplied){
                    formattedValue = symbol(currencyInfo, value,format); 
                }else{
                    formattedValue=format.format(value);
                }
            }
            else if(subType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) ||
                    subType.equals(ZDBUserDefinedTypeAPI.NUMBER) ||
                    subType.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER) ){
                Number value;
                // Raw values are truncated to a whole number (12.7 shows as 12), while aggregated
                // values keep their fraction for the format to round.
                if(opCode!=-1) {
                    value = new BigDecimal(dispValue.toString());
                }else{
                    value =BigInteger.valueOf(((Number)dispValue).longValue()); //No I18N
                }
                NumberFormat format = getNumberFormatForCurrentThread(subType, value, opCode, deciPlaces, viewColDet);
                format=setFormat(format,thouSep, deciSep,userLocale);
                formattedValue=value.toString();
                currencyInfo = isUnitsApplied ? ZACustomFormat.UNITS_SYMBOL_TO_FORMAT.get(formatInfo) : DEFAULT_CURRENCY_FORMAT;
                // Decimal places are applied only with units; otherwise the digits set by
                // `getNumberFormat` for the operation stand.
                if (isUnitsApplied) {
                    setUserPrefFormat(format, deciPlaces, chartAxis);
                    formattedValue = symbol(currencyInfo, value, format);
                } else {
                    formattedValue=format.format(value);
                }
            }
        }
        else if(subType.equals(ZDBUserDefinedTypeAPI.URL)&&"HTML".equals(exportAs)){
            formattedValue=getFormattedURLWithTag(formattedValue);
        }
        else {
             formattedValue = getEscapedValue(formattedValue, exportAs, subType);
        }
        return formattedValue;
    }

    /**
     * The first call on a thread for a column builds the format from that call's value, opCode and
     * decimal places. Later calls on that thread reuse it whatever their value or opCode. The
     * `ThreadLocal` container itself is created once and stored in slot 74.
     */
    private static NumberFormat getNumberFormatForCurrentThread(Long subType, Number value, int opCode, int deciPlaces, Object[] viewColDet) {
        NumberFormat format = null;
        if (canUseThreadLocalFormatters.get()) {
            ThreadLocal<NumberFormat> tlNumberFormat = (ThreadLocal<NumberFormat>) viewColDet[74];
            if (tlNumberFormat == null) {
                tlNumberFormat = new ThreadLocal<NumberFormat>();
                viewColDet[74] = tlNumberFormat;
            }
            // Callers then change this cached instance in place through `setFormat` and
            // `setUserPrefFormat`, so settings carry over to later calls on the same thread.
            format = tlNumberFormat.get();
            if (format == null) {
                format = getNumberFormat(subType, value, opCode, deciPlaces);
                tlNumberFormat.set(format);
            }
        } else {
            format = getNumberFormat(subType, value, opCode, deciPlaces);
        }
        return format;
    }

    /**
     * Replaces special characters with corresponding html codes for client and html export
     * Replaces special characters with corresponding char equivalent for json, xml export
     * @param formattedValue
     * @param exportAs
     * @param subtype
     * @return escpVal
     */
    public static String getEscapedValue(String formattedValue, String exportAs, Long subtype) {
        // A null target returns the text untouched; an unrecognised target skips escaping but
        // still gets the CLIENT/HTML subtype step only if it matches those names.
        if(exportAs == null) {
            return formattedValue;
        }
        String escpVal = formattedValue;


        if (exportAs.equalsIgnoreCase("JSON")) {
            escpVal = EscapeUtil.escSplCharsAsJS(formattedValue);
        }
        else 
        if (exportAs.equalsIgnoreCase("VALID_JSON")) {
            escpVal = EscapeUtil.escSplCharsAsJSON(formattedValue);
        }
        else
        if("CLIENT".equalsIgnoreCase(exportAs)||"HTML".equalsIgnoreCase(exportAs)) {
            escpVal = EscapeUtil.escSplCharsAsHTML(formattedValue);
        }
        else if(exportAs.equalsIgnoreCase("XML")) {
            escpVal = EscapeUtil.escSplCharsAsXML(formattedValue);
        }


        // For CLIENT and HTML the subtype must be non-null. Spaces in plain text become `&nbsp;`
        // and newlines in multi-line text become line-break tags, applied after escaping so the
        // tags are not escaped.
        if("CLIENT".equalsIgnoreCase(exportAs)||"HTML".equalsIgnoreCase(exportAs)) {
            if(subtype.equals(ZDBUserDefinedTypeAPI.PLAIN)) {
               escpVal = escpVal.replaceAll(" ", "&nbsp;");
            } else if(subtype.equals(ZDBUserDefinedTypeAPI.MULTI_LINE)){  //Replace \n->br for HTML as it has been escaped before
                // In a `replaceAll` replacement a backslash escapes the next character, so
                // `<BR\\>` yields the literal `<BR>`.
                escpVal = escpVal.replaceAll("\\n", "<BR\\>");
            }
        }
        return escpVal;
    }
    /**
     * The input must hold a '|' splitting URL from display text, as in "url|text"; without one,
     * `substring(0, -1)` throws `StringIndexOutOfBoundsException`. Both parts are HTML-escaped.
     */
    public static String getFormattedURL(String urlAndText){

        int splitIndex = urlAndText.indexOf("|");
        String urlPart = urlAndText.substring(0,splitIndex);
        String dispPart = urlAndText.substring(splitIndex+1);
        return "<a href='"+EscapeUtil.escSplCharsAsHTML(urlPart)+"'>"+EscapeUtil.escSplCharsAsHTML(dispPart)+"</a>";
    }
    /**
     * Only newlines and spaces are converted; other HTML-special characters are left as they are,
     * and null passes through.
     */
    public static String espHTMLDisplayChar(String text){
        if(text==null){
           return text;
        }
        // The replacement's backslash escapes '>', so each newline becomes `<BR>`.
        text=text.replaceAll("\\n", "<BR\\>");
        text=text.replaceAll(" ", "&nbsp;");
        return text;

    }
    /**
     * The same escaped URL serves as both the link target and the visible text.
     */
    public static String getFormattedURLWithTag(String url){
        return "<a href='"+EscapeUtil.escSplCharsAsHTML(url)+"'>"+EscapeUtil.escSplCharsAsHTML(url)+"</a>";
    }

    /**
     * `Boolean` true and `Integer` 1 give "Yes"; other `Boolean` and `Integer` values give "No";
     * any other type returns null.
     */
    public static String getFormattedBooleanValue(Object dispValue)  {
        String disp = null;
        if(dispValue instanceof Boolean) {
            disp=Boolean.valueOf(dispValue.toString())?"Yes":"No";
        }
        else if(dispValue instanceof Integer){
            disp=Integer.parseInt(dispValue.toString())==1?"Yes":"No";
        }
        return disp;
    }

    /**
     * Percent values are already in percent units (the multiplier is 1). With two decimal places
     * in a grid, 12.3 shows as "12.30%". When the symbol flag is false the '%' is stripped
     * afterwards, giving "12.30".
     */
    public static String getFormattedPercentValue(Object dispValue,int opCode,char thouSep,char deciSep,Boolean userLocale,int deciPlaces,Boolean symbol,boolean chartAxis, Object[] viewColDet) {
        Number value=new BigDecimal(dispValue.toString());
        NumberFormat format= getNumberFormatForCurrentThread(ZDBUserDefinedTypeAPI.PERCENT, value, opCode, deciPlaces, viewColDet);
        format=setFormat(format,thouSep, deciSep,userLocale);
        if(ZDBGlobalSettings.isNewImplmn(ZDBGeneralUtil.getZuidFromSASUserId(), "za.enable.halfup.rounding.zuid")){
            format.setRoundingMode(RoundingMode.HALF_UP);
        }
        setUserPrefFormat(format, deciPlaces, chartAxis);
        String formattedVal=format.format(value);
        if(!symbol) {
            formattedVal=formattedVal.replace("%","");
        }
        return formattedVal;

    }

    /** Returns formatted value of date
     *  @param dt date value
     *  @param viewColDet details of the view column
     *  @return String formatted date value
     **/
    public static String getFormattedDateValueByDate(Date dt, Object[] viewColDet) {
        // With no pattern the default date-time format is used. The pattern "MILLI" (any case)
        // gives epoch milliseconds as text. Any other pattern is cached per thread in slot 74 the
        // first time a thread formats this column.
        String format=(String)viewColDet[35];
        if(format == null) {
            return DEFAULT_DATE_FORMAT.get().format(dt);
        }
        if(format.equalsIgnoreCase("MILLI")) {
            return Long.valueOf(dt.getTime()).toString();
        }
        SimpleDateFormat sdf = null;
        if(canUseThreadLocalFormatters.get()){ //No i18N
            ThreadLocal<SimpleDateFormat> dateFormatForColInCurrentThread = (ThreadLocal<SimpleDateFormat>)viewColDet[74];
            if(dateFormatForColInCurrentThread != null){
                sdf = dateFormatForColInCurrentThread.get();
            } else{
                dateFormatForColInCurrentThread = new ThreadLocal<SimpleDateFormat>();
                viewColDet[74] = dateFormatForColInCurrentThread;
            }
            if(sdf == null) {
                sdf = new SimpleDateFormat(format);
                dateFormatForColInCurrentThread.set(sdf);
            }
        } else {
            sdf = new SimpleDateFormat(format);
        }

        return sdf.format(dt);
    }
    /**
     * Caches the date-only pattern in slot 72, including a fallback to `defaultFormat`, so later
     * calls return the first result even with another default. The global switch
     * `za.disable.chart.date.format` bypasses both the cache and the derivation.
     */
    public static String getDateOnlyPattern(Object[] viewColDet,String defaultFormat) {
        if(ZDBGlobalSettings.get("za.disable.chart.date.format","false").equalsIgnoreCase("true")){
            //To switch off the date only pattern formatting
            return defaultFormat;
        }
        String dateOnlyFormat = (String)viewColDet[72];
        if(dateOnlyFormat!=null) {
            return dateOnlyFormat;
        }
        String format=(String)viewColDet[35];
        if(format==null) {
            return defaultFormat;
        }
        // `compileForDate` returns null when it cannot reduce the pattern, and the caller's
        // default is used in that case.
        String dateOnlyPattern=DatePatternUtil.compileForDate(format);
        if(dateOnlyPattern==null){
            dateOnlyFormat = defaultFormat;
        }
        else{
            dateOnlyFormat = dateOnlyPattern;
        }
        viewColDet[72]=dateOnlyFormat;
        return dateOnlyFormat;
    }

    /**
     * Returns formatted String
     *  @param dt Date object
     *  @param viewColDet details of the view column
     *  @return String formatted date value
     **/
    public static String getFormattedDateOnlyByDate(Date dt, Object[] viewColDet,ThreadLocal<SimpleDateFormat> defaultFormat) {
        // Only used when the column has a pattern and the global `za.date_only_pattern` setting is
        // true; otherwise the caller's default is used. The derived `ThreadLocal`, or the default
        // when no date-only pattern exists, is stored in slot 73.
        String format = (String)viewColDet[35];
        if (format != null && ZDBGlobalSettings.get("za.date_only_pattern","false").equalsIgnoreCase("true")) {
            ThreadLocal<SimpleDateFormat> dateOnlyFormat = null;
            if(viewColDet[73]==null){
                String dateOnlyPattern = DatePatternUtil.compileForDate(format);
                if (dateOnlyPattern == null) {
                    viewColDet[73] = defaultFormat;
                    dateOnlyFormat = defaultFormat;
                }
                else {
                    dateOnlyFormat = new ThreadLocal<SimpleDateFormat>() {
                        @Override
                        protected synchronized SimpleDateFormat initialValue(){
                            return new SimpleDateFormat(dateOnlyPattern);
                        }
                    };
                }

                viewColDet[73]=dateOnlyFormat;
            }
            else{
                dateOnlyFormat = (ThreadLocal<SimpleDateFormat>)viewColDet[73];
            }
            return dateOnlyFormat.get().format(dt);
        }
        return defaultFormat.get().format(dt);
    }

    /**
     * Shares slot 73 with `getFormattedDateOnlyByDate` but ignores the global setting. Whichever
     * method fills the slot first fixes the pattern the other one sees, and this method returns
     * the pattern text rather than a formatted date.
     */
    public static String getNormalizedDateFormat(Object[] viewColDet,ThreadLocal<SimpleDateFormat> defaultFormat){
        String format = (String)viewColDet[35];
        if(format == null){
            return defaultFormat.get().toPattern();
        }

        ThreadLocal<SimpleDateFormat> dateOnlyFormat = null;
        if(viewColDet[73]==null){
            String dateOnlyPattern = DatePatternUtil.compileForDate(format);
            if (dateOnlyPattern == null) {
                viewColDet[73] = defaultFormat;
                dateOnlyFormat = defaultFormat;
            }
            else {
                dateOnlyFormat = new ThreadLocal<SimpleDateFormat>() {
                    @Override
                    protected synchronized SimpleDateFormat initialValue(){
                        return new SimpleDateFormat(dateOnlyPattern);
                    }
                };
            }

            viewColDet[73]=dateOnlyFormat;
        }
        else{
            dateOnlyFormat = (ThreadLocal<SimpleDateFormat>)viewColDet[73];
        }
        return dateOnlyFormat.get().toPattern();
    }

    /**
     * `Date`, `BigDecimal` and `Long` values are epoch milliseconds. Other values are parsed as
     * text, first with the 24-character millisecond format and then with the query-table format.
     * Text matching neither is returned as it stands, truncated to 24 characters.
     */
    public static String getFormattedDateValue(Object value, Object[] viewColDet) {
        if(value instanceof Date) {
            return getFormattedDateValueByDate((Date)value,viewColDet);
        }
        else if(value instanceof BigDecimal) {
            Date dateValue=new Date(((BigDecimal)value).longValue());
            return getFormattedDateValueByDate(dateValue,viewColDet);
        }
        else if(value instanceof Long) {
            Date dateValue=new Date(((Long)value).longValue());
            return getFormattedDateValueByDate(dateValue,viewColDet);
        }
        // Handle dates from query results
        String format=(String)viewColDet[35];
        String dateStr = value.toString();
        Date dt = null;
        try {
            // Cut the value to the length of the ZDBSQL datetime format
            dateStr = dateStr.length() > 24 ? dateStr.substring(0, 24) : dateStr;
            dt = ZDBSQL_DATETIME_FORMAT.get().parse(dateStr);
        }
        catch(ParseException pf) {
            try {
                dt = ZohoDBConversion.QUERY_TBL_DATE_FORMAT.get().parse(dateStr);
            }
            catch(ParseException pf1) {
                return dateStr;
            }
        }
        return getFormattedDateValueByDate(dt,viewColDet);
    }

    /**
     * Whole-number format without grouping, so 12345 prints as "12345".
     */
    private static NumberFormat getIntInstGroupingFalse() {
        NumberFormat nf=NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(false);
        return nf;
    }

    /**Returns number format
     * @param subType subtype of the column
     * @param value unformatted number value
     * @param opCode op performed on the column
     * @param deciPlaces decimal places to rounded off
     * @return NumberFormat
     **/
    public static NumberFormat getNumberFormat(Long subType,Number value, int opCode, int deciPlaces) {
        // Picks the format by operation type and subtype. Types 7, 9 and 10 give ungrouped whole
        // numbers. Whole-number subtypes under types 13, 15, 16, 17 and 20 round to integers. Raw
        // values and SUM/MIN/MAX/COUNT/DISCRETE allow up to 20 fraction digits. Other operations
        // default to 5 places below magnitude 1 and 2 places otherwise.
        Integer opType = OPERATION_VS_TYPE_MAP.get(opCode);
        if(opType != null) {
            switch(opType) {

                case 7:
                case 9:
                case 10 : return getIntInstGroupingFalse();
            }
        }
        if(subType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.NUMBER)||subType.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER) ) {

            if(opType != null) {
                switch(opType) {

                   case 13 :
                   case 15:
                   case 16 :
                   case 17 :
                   case 20:
                   case 20 - 0 + 0 == 20 ? -999999 : -999998:
                       return NumberFormat.getIntegerInstance();
                }
            }
        }
        // These operations keep the data's own precision, with up to 20 fraction digits and no
        // minimum.
        if(opCode == -1 || opCode == SUM || opCode == MIN ||
            opCode == MAX || opCode == COUNT || opCode == DISCRETE) {
          if(subType.equals(ZDBUserDefinedTypeAPI.PERCENT))  {
            return getPercentInstance(20);
          } else{
            return getNumberInstance(20);
          }
        }

        // Magnitude is tested on `doubleValue()`. With -1 decimal places, 0.123456 prints
        // "0.12346" and 1234.5678 prints "1,234.57" in an English default locale.
        double newValue = value.doubleValue();
        if(newValue > -1 && newValue < 1) {

            deciPlaces = (deciPlaces == -1) ? N_5 : deciPlaces;
            if(subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) {
              return getPercentInstance(deciPlaces);
            }
            else
            {
              return getNumberInstance(deciPlaces);
            }
		} else {
			deciPlaces = (deciPlaces == -1) ? N_2 : deciPlaces;

            if(subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) {
              return getPercentInstance(deciPlaces);
            }else{
                return getNumberInstance(deciPlaces);
            }
		}
    }

	/**
	 * Builds a new, uncached axis format from the column details; tick decimal places win only on
	 * an axis. Currency and whole-number subtypes go through the currency builder, and subtypes
	 * not handled here return null.
	 */
	public static NumberFormat getNumberFormat(Object[] viewColDet,boolean chartAxis,int tickDeciPlaces)
    {
        NumberFormat format=null;
        Long subType=(Long)viewColDet[17];
        char thouSep=THOUSAND_SEP_SYMBOL[((Integer)viewColDet[32]).intValue()];
        char deciSep=DECIMAL_SEP_SYMBOL[((Integer)viewColDet[44]).intValue()];
        Boolean userLocale=(Boolean)viewColDet[45];
        int deciPlaces=((Integer)viewColDet[33]).intValue();
		if(tickDeciPlaces!=-1 && chartAxis) {
            deciPlaces=tickDeciPlaces;
        }
        // The multiplier is set after `setFormat` because that call can return a different
        // instance when the user locale is on.
        if(subType.equals(ZDBUserDefinedTypeAPI.PERCENT))   {
            format = NumberFormat.getPercentInstance();
            format=setFormat(format,thouSep, deciSep,userLocale);
            setUserPrefFormat(format, deciPlaces, chartAxis);
            if(format instanceof DecimalFormat)
            {
				((DecimalFormat)format).setMultiplier(1);
            }
        }
		else if(subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)||subType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER)||subType.equals(ZDBUserDefinedTypeAPI.NUMBER)) {
			// A null, empty or "None" key falls back to the default inside
			// `getCurrencyFormatByCountry`.
			String currencyInfo =(String)viewColDet[27];
            format = getCurrencyFormatByCountry(currencyInfo,thouSep,deciSep,userLocale,deciPlaces,chartAxis);
        }
		else if(subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subType.equals(ZDBUserDefinedTypeAPI.GEO_NUM))  {
            format = NumberFormat.getInstance();
            format=setFormat(format,thouSep, deciSep,userLocale);
            setUserPrefFormat(format, deciPlaces, chartAxis);
        }
		return format;

    }

	/**
	 * Builds the locale's currency format but takes its grouping and decimal separators, and
	 * whether grouping is on, from a default-locale currency format run through `setFormat`. The
	 * symbol and its position come from the key's locale, while the separators follow the column
	 * settings.
	 */
	public static DecimalFormat getCurrencyFormatByCountry(String currencyInfo,char thouSep,char deciSep,Boolean userLocale,int deciPlaces,boolean chartAxis) {
        if(currencyInfo==null || currencyInfo.equals("") || currencyInfo.equalsIgnoreCase("None"))    { //No I18N
            currencyInfo=DEFAULT_CURRENCY_FORMAT;
        }
        // Locales are cached in `FileMetaDataConfig.LOCALE_INSTANCES` under the whole key; only
        // the first two ';' parts are used to build one, so the variant is dropped.
        Locale locale = FileMetaDataConfig.LOCALE_INSTANCES.get(currencyInfo);
        if(locale == null){
            String[] localeInfo=ZDBParseUtil.splitString(currencyInfo, ';', '\\');
            locale = new Locale(localeInfo[0],localeInfo[1]);
            FileMetaDataConfig.LOCALE_INSTANCES.put(currencyInfo, locale);
            logger.log(Level.SEVERE,"Locale Instances Values are : " , currencyInfo);
        }
        DecimalFormat nf=setFormat((DecimalFormat)NumberFormat.getCurrencyInstance(),thouSep, deciSep,userLocale);
        DecimalFormat df=(DecimalFormat)NumberFormat.getCurrencyInstance(locale);
        DecimalFormatSymbols nfs = nf.getDecimalFormatSymbols();
        DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

        // Only the grouping and decimal separators are copied, and the rest of the locale's
        // symbols stay as they are.
        dfs.setGroupingSeparator(nfs.getGroupingSeparator());

        char sep = nfs.getDecimalSeparator(); 

        dfs.setDecimalSeparator(sep);

        df.setDecimalFormatSymbols(dfs);

        df.setGroupingUsed(nf.isGroupingUsed());

        setUserPrefFormat(df, deciPlaces, chartAxis);

		return df;
    }
  //Setting up format for currency.
	public static String getFormattedCurrencyVal(String currencyInfo, Object value, char thouSep, char deciSep, Boolean userLocale, int deciPlaces, Boolean symbol, Boolean negative, boolean chartAxis, Object[] viewColDet)
    {
        // Formats a currency value. It takes the thread's `DecimalFormat` from slot 74 or builds a
        // HALF_UP one, applies the separators and decimal places, and then formats with (`symbol`)
        // or without (`format`) the currency symbol. Last, `negative` applies the sign style.
        if(currencyInfo==null)
        {
            currencyInfo = DEFAULT_CURRENCY_FORMAT;//No I18N
        }
        DecimalFormat curValue = null;
        if(canUseThreadLocalFormatters.get()){ //No i18N
            ThreadLocal<DecimalFormat> tlDecFormat = (ThreadLocal<DecimalFormat>)viewColDet[74];
            if(tlDecFormat != null){
                curValue = tlDecFormat.get();                
            }
            if(curValue == null){
                curValue = (DecimalFormat)NumberFormat.getNumberInstance();
                curValue.setRoundingMode(RoundingMode.HALF_UP);
                ThreadLocal<DecimalFormat> decFormatForColInCurrentThread =  new ThreadLocal<DecimalFormat>();
                decFormatForColInCurrentThread.set(curValue);
                viewColDet[74] = decFormatForColInCurrentThread;
            }
        } else{
            curValue = (DecimalFormat)NumberFormat.getNumberInstance();
        }
        curValue=setFormat(curValue, thouSep, deciSep, userLocale);

        // On an axis only the maximum is set, so 5 shows "5". In a grid both limits are set, so 5
        // shows "5.00" with two places. With -1 only the minimum drops to 0.
        if(deciPlaces != -1 && chartAxis) {
              curValue.setMaximumFractionDigits(deciPlaces);
        }
		else if(deciPlaces != -1) {
            curValue.setMaximumFractionDigits(deciPlaces);
			curValue.setMinimumFractionDigits(deciPlaces);
        }
		else
		{
			curValue.setMinimumFractionDigits(0);
        }

        String disp = value.toString();
        if(symbol)
        {
            disp = symbol(currencyInfo,(Number)value,curValue);
		}
        else
        {
            disp = format(currencyInfo,(Number)value,curValue);
        }
        // Applied after formatting, so it also sees parentheses or '-' that came from the locale's
        // negative prefix.
        disp = negative(disp, negative);
        return disp;
    }

    public static String negative(String disp,Boolean negative){
       // Parentheses are first turned into a '-'. Then, when negatives are hidden and any '-' is
       // present, every '-' is removed and the text is wrapped: "-1,234.50" becomes "(1,234.50)".
       // With negatives shown, "(1,234.50)" becomes "-1,234.50". Every ')' and '-' is affected,
       // not only the sign.
       disp = disp.replace("(","-");
       disp = disp.replace(")","");
       if(!negative && disp.contains("-")) {
           disp = disp.replace("-","");
           disp = "("+disp+")";

       }
       return disp;
    }

    public static String format(String currencyInfo,Number value,NumberFormat nf) {
        String disp = value.toString();
        Boolean isNegativeNum = disp.contains("-");
        String[] formatInfo = ZDBParseUtil.splitString(currencyInfo, ':', '\\');

        // A currency key with a units suffix switches the format to HALF_UP, and the change stays
        // on the passed format. The suffix is checked without regard to case; a valid suffix
        // scales the absolute value and then adds back the '-'. With the suffix "K", 2500 becomes
        // "2.5K" and -2500 becomes "-2.5K". An invalid suffix leaves the plain `toString()`.
        if(formatInfo.length == 2) {
            nf.setRoundingMode(RoundingMode.HALF_UP);
            if(isUnitsApplied(formatInfo[1])  && nf != null)
            {

                // Commas and '-' are removed so the units step works on the absolute value.
                Double val = Double.parseDouble(disp.replace(",", "").replace("-", ""));
                disp = getRoundOffValue(formatInfo[1],val,nf);
                disp = isNegativeNum ? "-"+disp : disp;
            }

        }
        else
        {
            // Without a suffix the value gets the format's normal output, sign included.
            disp = nf.format(value);
        }
        return disp;
    }

    /**
     * The key is upper-cased before the lookup, so "k" and "K" match the same entry; null is
     * false.
     */
    public static boolean isUnitsApplied(String formatInfo)
    {
         if(formatInfo!=null) {
           return ZACustomFormat.UNITS_SYMBOL_TO_FORMAT.containsKey(formatInfo.toUpperCase());
        }
        return false;

    }

    /**
     * Places the currency symbol around the value formatted by `nf`. A key with four ';' parts
     * puts the code text in front, as in "USD 1,234.50" or "-USD 1,234.50". Other keys take the
     * prefix and suffix of the locale's currency format. With a units suffix the value is scaled,
     * as in `format`. When the key's leading part is itself a units key, no currency symbol is
     * added and only a '-' marks negatives.
     */
    public static String symbol(String currencyInfo,Number value,NumberFormat nf) {

        Boolean isNegativeNum = value.doubleValue() < 0;
        String disp = value.toString();
        // `formatInfo[0]` is the currency key and `formatInfo[1]`, when present, is the units
        // suffix. The key must have at least two ';' parts whenever its locale is not cached.
        String[] formatInfo = ZDBParseUtil.splitString(currencyInfo, ':', '\\');
        String[] localeInfo = ZDBParseUtil.splitString(formatInfo[0], ';', '\\');
        Boolean isUnitsApplied = isUnitsApplied(localeInfo[0]);
        Locale locale = FileMetaDataConfig.LOCALE_INSTANCES.get(formatInfo[0]);
        if(locale == null){
           locale = new Locale(localeInfo[0],localeInfo[1]);
           FileMetaDataConfig.LOCALE_INSTANCES.put(currencyInfo, locale);
           logger.log(Level.SEVERE,"Locale Instances Values are : " , currencyInfo);
        }
        DecimalFormat df = (DecimalFormat)NumberFormat.getCurrencyInstance(locale);
        if(localeInfo.length==4) {
            if(formatInfo.length == 2) {
                disp = format(currencyInfo,value,nf);
            }
            else
            {
                disp = nf.format(value);
            }
            // The sign is moved before the code, so the number part is formatted without its '-'.
            disp = isNegativeNum ? "-"+ localeInfo[3] +" " + disp.replace("-", "") : localeInfo[3]+" " +  disp;

        }
        else
        {
            // The value is scaled on its absolute amount. The locale's negative or positive suffix
            // is appended, and its prefix is added unless the leading part was a units key, in
            // which case a '-' carries the sign instead.
            if (formatInfo.length == 2) {
                nf.setRoundingMode(RoundingMode.HALF_UP);
                Double val = Double.parseDouble(disp.replace(",", "").replace("-", ""));
                disp = getRoundOffValue(formatInfo[1], val, nf);
      disp = isNegativeNum ? disp.replace("-", "") : disp;//No i18N
      String curSymbol = isNegativeNum ?  df.getNegativePrefix() :  df.getPositivePrefix();
                disp = disp + (isNegativeNum ? df.getNegativeSuffix() : df.getPositiveSuffix());
                if (!isUnitsApplied) {
                    disp = curSymbol + disp;
                }
                disp = isNegativeNum && isUnitsApplied ? "-" + disp : disp;
                return disp;
            } else {
                disp = nf.format(value);
                disp = isNegativeNum ? disp.replace("-", "") : disp; //No i18N
                String curSymbol = isNegativeNum ?  df.getNegativePrefix() :  df.getPositivePrefix();
                disp = disp + (isNegativeNum ? df.getNegativeSuffix() : df.getPositiveSuffix());
                if (!isUnitsApplied) {
                    disp = curSymbol + disp;
                } else {
                    disp = isNegativeNum ? "-" + disp : disp;
                }
            }
        }
        return disp;
    }

    /**
     * When the global `zdb.get.indianSub.tl` setting is true (the default), the answer comes from
     * the per-thread flag held by `ZDBGrid`. Otherwise it is worked out from the current user's
     * country.
     */
    public static Boolean getIndianSubContinentTLObj()
    {
        if(Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.get.indianSub.tl", "true"))){
            return ZDBGrid.getIndianSubContTL();
        }
        return isIndianSubcontinentUser(getLocaleInfo()[1]);//No I18N
    }

    /**
     * Scales a value by a units key and appends the unit letter to the formatted result. Fixed
     * keys K, L, M, C and B divide by 1e3, 1e5, 1e6, 1e7 and 1e9. "KMB" and "KLC" choose the
     * largest unit the value reaches, and "A" chooses between those two by the user's region.
     * Unknown keys format the value unscaled with the key appended.
     */
    public static String getRoundOffValue(String formatInfo,Double val,NumberFormat nf) {

        int range =0;
        // Values below one thousand still use THOUSAND, so 500 under "KMB" prints "0.5K".
        if(formatInfo.equals("KLC") || (formatInfo.equals("A") && getIndianSubContinentTLObj())){
              range =val >=CRORE?CRORE:val>=LAKH?LAKH:THOUSAND;
        }
        else{
              range = val >=BILLION ? BILLION : val >=MILLION? MILLION:THOUSAND;
        }
        Double roundOff;
        switch (formatInfo)
        {
           case "K":
               roundOff=val/THOUSAND;
               break;
           case "L":
               roundOff=val/LAKH;
               break;
           case "M":
               roundOff=val/MILLION;
               break;
           case "C":
               roundOff=val/CRORE;
               break;
           case "B":
               roundOff=val/BILLION;
               break;
           // Under "A", 2500000 becomes "2.5M" for most users and "25L" when the region flag is
           // true. The flag is read again here, so both reads must agree.
           case "A":
               roundOff=val/range;
               if(getIndianSubContinentTLObj()){
                   formatInfo= range == THOUSAND ? "K" :range == LAKH?"L":"C";
               }
               else{
                   formatInfo= range == THOUSAND ? "K" :range == MILLION?"M":"B";
               }
               break;
           case "KLC":
               roundOff=val/range;
               formatInfo= range == THOUSAND ? "K" :range == LAKH?"L":"C";
               break;
           case "KMB":
               roundOff=val/range;
               formatInfo= range == THOUSAND ? "K" :range == MILLION?"M":"B";
               break;
           default:
               roundOff=val;
        }
        // The digits come from the caller's format; for example, a maximum of 2 turns 1.23456 into
        // "1.23" before the unit is appended.
        String disp = nf.format(roundOff);
        disp = disp + formatInfo;
        return disp;


    }

    /**
     * Uses the current user's country.
     */
    public static Boolean isIndianSubcontinentUser()
    {
        return isIndianSubcontinentUser(null);//No I18N
    }

    /**
     * Only the null path upper-cases the country; a passed value must already be upper case, since
     * 'in' does not match. Two-letter codes, three-letter codes and English names of six countries
     * are accepted.
     */
    public static Boolean isIndianSubcontinentUser(String userCountryLocale) {

            if(userCountryLocale==null){
                userCountryLocale = getLocaleInfo()[1].toUpperCase();
            }
            return userCountryLocale.equals("IN")||userCountryLocale.equals("IND")||userCountryLocale.equals("INDIA")||//India
                    userCountryLocale.equals("BD")||userCountryLocale.equals("BGD")||userCountryLocale.equals("BANGLADESH")||//Bangladesh
                    userCountryLocale.equals("NP")||userCountryLocale.equals("NPL")||userCountryLocale.equals("NEPAL")||//Nepal
                    userCountryLocale.equals("MV")||userCountryLocale.equals("MDV")||userCountryLocale.equals("MALDIVES")||//Maldives
                    userCountryLocale.equals("PK")||userCountryLocale.equals("PAK")||userCountryLocale.equals("PAKISTAN")||//Pakistan
                    userCountryLocale.equals("LK")||userCountryLocale.equals("LKA")||userCountryLocale.equals("SRI LANKA");//Sri Lanka
    }

    /**
     * Formats every number found in the given range text, keeping the text between the numbers
     */
    public static String getFormattedRange(String str,Object[] viewColDet,int opCode,String exportAs,boolean chartAxis,ChartContext ctx) {
        // `NUM_PAT` has an optional '-', so in "10-20" the second match is "-20", while "10 - 20"
        // gives "10", the text " - " and "20". Each match is formatted with opCode -1 and the text
        // between matches is kept. With an RTL context every piece is inserted at the front, so
        // the pieces come out in reverse order.
        Matcher m = NUM_PAT.matcher(str);
        StringBuilder sb = new StringBuilder();
        int prevEndPos = 0;
        while(m.find()) {
            String strVal = m.group();
            if(m.start() > 0) {
                if(ctx != null && ctx.isRTL) {
                    sb.insert(0, str.substring(prevEndPos, m.start()));
                } else {
                    sb.append(str.substring(prevEndPos, m.start()));
                }
            }
            // Every match is passed on as a `BigDecimal`, so the numeric branches of `format`
            // handle it even for text columns.
            Number val = new BigDecimal(strVal);
            if(ctx != null && ctx.isRTL) {
                sb.insert(0, format(val, viewColDet, -1, exportAs, chartAxis, ctx));
            } else {
                sb.append(format(val, viewColDet, -1, exportAs, chartAxis, ctx));
            }
            prevEndPos = m.end();
        }
        if(prevEndPos < str.length()) {
            if(ctx != null && ctx.isRTL) {
                sb.insert(0, str.substring(prevEndPos, str.length()));
            } else {
                sb.append(str.substring(prevEndPos, str.length()));
            }
        }
        return sb.toString();
    }

    /**
     * Saves a column's format settings from a UI request or, in `apiMode`, from API parameter
     * names. It collects the column and every column that refers to it, picks the views to update,
     * and resolves REFCOL/RELCOL to the real subtype. It then runs the subtype's named update with
     * old/new value pairs, clears a formula's format dependency, records audit details, and marks
     * the views' cached config modified.
     */
    public static void setFormatDetails_New(Long objId,ZDBRequestHttpImpl req,long colId,boolean apiMode) throws Exception {
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        // Slots 27 (currency key), 31 (alignment), 32–36, 44, 45 and 57 (units) hold the current
        // settings. They serve both as request defaults and as the "OLD" values in the updates.
        Object[] colRow = vc.allViewColsMap.get(colId);
        Long subTypeId = (Long)colRow[17];
        Object viewType = vc.viewDet[8];
        Boolean showSymbol = false;
        Boolean userLocale = false;
        String oldCountryName = (String)colRow[27];
        Object oldUnitsList = (String)colRow[57];
        oldUnitsList = oldUnitsList == null ? TemplateAPI.NULL_OBJECT : oldUnitsList;
        String oldAlign = (String)colRow[31];
        int oldThouSep = (Integer)colRow[32];
        int oldDeci = (Integer)colRow[33];
        Boolean oldSym = (Boolean)colRow[34];
        String oldDate = (String)colRow[35];
        Boolean oldSign = (Boolean)colRow[36];
        int oldDeciSep = (Integer)colRow[44];
        Boolean oldUserLocale = (Boolean)colRow[45];

        // Columns referring to this column get the same format
        String sql = SQLQueryAPI.getSQLString("ZDBGetReferringCols", new Object[][]{{"COLIDS", colId}});
        ArrayList colIds = SQLQueryAPI.getAsList(sql, 1, null);
        // The column itself is added so that it is updated along with the columns that refer to
        // it.
        colIds.add(colId);
        ArrayList modViews = new ArrayList();
        String formulaQueryStr = "";
        // View types other than 6 and 0 update only this view; types 6 and 0 update every child
        // view that uses any of the collected columns.
        if(((Integer)viewType).intValue() != 6 && ((Integer)viewType).intValue() != 0) {
            modViews.add(objId);
        } else {
            sql = SQLQueryAPI.getSQLString("ZDBChildViews", new Object[][]{{"COLIDS", colIds.toArray()}});
            modViews = SQLQueryAPI.getAsList(sql, 1, null);
        }
        // A column named "C_DUMMY" switches to the "Formula" variants of the updates and also
        // updates the view held in slot 30.
        if(colRow[1].equals("C_DUMMY")) {
            formulaQueryStr = "Formula";
            modViews.add(colRow[30]);
        }
        if(subTypeId.equals(ZDBUserDefinedTypeAPI.REFCOL)) {
            subTypeId = ZDBUserDefinedTypeAPI.getSubTypeIdForName((String)colRow[24]).longValue();
        }
        if(subTypeId.equals(ZDBUserDefinedTypeAPI.RELCOL)) {
            subTypeId = ZDBUserDefinedTypeAPI.getSubTypeIdForName((String)colRow[51]).longValue();
        }
        // A missing parameter falls back to the column's current value. Integer parameters are
        // bounded: thousand separator 0–4, decimal separator 0–1, decimal places -1–10.
        String align = !apiMode ? req.getParam("ALIGNLIST", oldAlign) : req.getParam("ZOHO_TEXT_ALIGN", oldAlign);
        String altText = !apiMode ? req.getParam("ALTTEXT") : null;
        int thouSep = !apiMode ? req.getValidIntParam("THOUSEPARATOR", oldThouSep, 0, 4) : req.getValidIntParam("ZOHO_THOUSAND_SEP", oldThouSep, 0, 4);
        int deciSep = !apiMode ? req.getValidIntParam("DECISEPARATOR", oldDeciSep, 0, 1) : req.getValidIntParam("ZOHO_DECIMAL_SEP", oldDeciSep, 0, 1);
        // The same `LOCALE` parameter name is used in both modes, and only "true" or "on" switch
        // the user locale on.
        String userLocaleValue = req.getParam("LOCALE", "false");
        // In API mode the units list is always "None".
        String unitsList = !apiMode ? req.getParam("UnitsList", "None") : "None";
        int deciPlaces = !apiMode ? req.getValidIntParam("DECIPLACES", oldDeci, -1, 10) : req.getValidIntParam("ZOHO_DECIMAL_PLACES", oldDeci, -1, 10);
        String countryName = !apiMode ? req.getParam("CountryNameList", oldCountryName) : req.getParam("ZOHO_CURRENCY_SYM", oldCountryName);
        Boolean negative = !apiMode ? req.getBooleanParam("Negative", oldSign) : req.getBooleanParam("ZOHO_NEGATIVE_SIGN", oldSign);
        // These index pairs are rejected with `THOUSAND_DECIMAL_SEPARATOR_SAME`, before any update
        // runs.
        if((thouSep == 1 && deciSep == 1) || (thouSep == 2 && deciSep == 0)) {
            throw new ZDBException(ZDBMetaDataErrorCodes.THOUSAND_DECIMAL_SEPARATOR_SAME);
        }
        // Text-like subtypes only store alignment.
        if(subTypeId.equals(ZDBUserDefinedTypeAPI.PLAIN) || subTypeId.equals(ZDBUserDefinedTypeAPI.MULTI_LINE)
                || subTypeId.equals(ZDBUserDefinedTypeAPI.EMAIL) || subTypeId.equals(ZDBUserDefinedTypeAPI.BOOLEAN)
                || subTypeId.equals(ZDBUserDefinedTypeAPI.NAVIG) || subTypeId.equals(ZDBUserDefinedTypeAPI.GEO)) {
            SQLQueryAPI.executeUpdate("ZDBUpdateTextFormat", new Object[][]{{"OLDALIGN", oldAlign}, {"ALIGNMENT", align},
                {"COLIDS", colIds.toArray()}, {"VIEWID", modViews.toArray()}}, null);
        }
        else if(subTypeId.equals(ZDBUserDefinedTypeAPI.URL)) {
            // URL updates touch only this column and this view, not referring columns or child
            // views.
            Object altTextObj = altText == null ? TemplateAPI.NULL_OBJECT : altText;
            SQLQueryAPI.executeUpdate("ZDBUpdateURLFormat", new Object[][]{{"OLDALIGN", oldAlign}, {"ALIGNMENT", align},
                {"ALTTEXT", altTextObj}, {"COLIDS", colId}, {"VIEWID", objId}}, null);
        }
        else if(subTypeId.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subTypeId.equals(ZDBUserDefinedTypeAPI.GEO_NUM)
                || subTypeId.equals(ZDBUserDefinedTypeAPI.NUMBER) || subTypeId.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER)
                || subTypeId.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER)) {
            if(userLocaleValue.equals("true") || userLocaleValue.equals("on")) {
                userLocale = true;
            }
            // Whole numbers without units, and auto numbers, are stored with -1 decimal places
            // whatever was requested.
            if(((subTypeId.equals(ZDBUserDefinedTypeAPI.NUMBER) || subTypeId.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER)) && unitsList.equals("None"))
                    || subTypeId.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER)) {
                deciPlaces = -1;
            }
            SQLQueryAPI.executeUpdate("ZDBUpdateFloatFormat" + formulaQueryStr, new Object[][]{{"OLDALIGN", oldAlign}, {"ALIGNMENT", align},
                {"OLDTHOUSEP", oldThouSep}, {"THOUSEP", thouSep}, {"OLDDECI", oldDeci}, {"DECIPLACES", deciPlaces},
                {"OLDDECISEP", oldDeciSep}, {"DECISEP", deciSep}, {"OLDUSERLOCALE", oldUserLocale}, {"USERLOCALE", userLocale},
                {"OLDUNITS", oldUnitsList}, {"UNITS", unitsList}, {"COLIDS", colIds.toArray()}, {"VIEWID", modViews.toArray()}}, null, true);
        }
        else if(subTypeId.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
            // "None" stores the default currency key with the symbol hidden; any other country
            // shows the symbol.
            if(countryName.equals("None")) {
                countryName = DEFAULT_CURRENCY_FORMAT;
            } else {
                showSymbol = true;
            }
            // For view type 1 the currency country is kept as it was, although the other settings
            // still change.
            if(viewType.equals(1)) {
                countryName = oldCountryName;
            }
            if(userLocaleValue.equals("true") || userLocaleValue.equals("on")) {
                userLocale = true;
            }
            // On a PG build, for a non-formula column, the country and the display settings are
            // written by two separate updates.
            if(ZDBGeneralUtil.isPGBuild() && formulaQueryStr.equals("")) {
                SQLQueryAPI.executeUpdate("ZDBUpdateZCCurrencyFormat" + formulaQueryStr, new Object[][]{{"OLDCOUNTRYNAME", oldCountryName},
                    {"COUNTRYNAME", countryName}, {"COLIDS", colIds.toArray()}, {"VIEWID", modViews.toArray()}, {"ID", colIds.toArray()}}, null, true);
                SQLQueryAPI.executeUpdate("ZDBUpdateZVCCurrencyFormat" + formulaQueryStr, new Object[][]{{"OLDALIGN", oldAlign}, {"ALIGNMENT", align},
                    {"OLDTHOUSEP", oldThouSep}, {"THOUSEP", thouSep}, {"OLDDECI", oldDeci}, {"DECIPLACES", deciPlaces},
                    {"OLDDECISEP", oldDeciSep}, {"DECISEP", deciSep}, {"OLDUNITS", oldUnitsList}, {"UNITS", unitsList},
                    {"OLDSYM", oldSym}, {"SYMBOL", showSymbol}, {"OLDSIGN", oldSign}, {"NEGATIVESIGN", negative},
                    {"OLDUSERLOCALE", oldUserLocale}, {"USERLOCALE", userLocale},
                    {"COLIDS", colIds.toArray()}, {"VIEWID", modViews.toArray()}, {"ID", colIds.toArray()}}, null, true);
            } else {
                SQLQueryAPI.executeUpdate("ZDBUpdateCurrencyFormat" + formulaQueryStr, new Object[][]{{"OLDCOUNTRYNAME", oldCountryName},
                    {"COUNTRYNAME", countryName}, {"OLDALIGN", oldAlign}, {"ALIGNMENT", align},
                    {"OLDTHOUSEP", oldThouSep}, {"THOUSEP", thouSep}, {"OLDDECI", oldDeci}, {"DECIPLACES", deciPlaces},
                    {"OLDDECISEP", oldDeciSep}, {"DECISEP", deciSep}, {"OLDUNITS", oldUnitsList}, {"UNITS", unitsList},
                    {"OLDSYM", oldSym}, {"SYMBOL", showSymbol}, {"OLDSIGN", oldSign}, {"NEGATIVESIGN", negative},
                    {"OLDUSERLOCALE", oldUserLocale}, {"USERLOCALE", userLocale},
                    {"COLIDS", colIds.toArray()}, {"VIEWID", modViews.toArray()}, {"ID", colIds.toArray()}}, null, true);
            }
        }
        else if(subTypeId.equals(ZDBUserDefinedTypeAPI.PERCENT)) {
            String symbol;
            // In UI mode a missing `ShowPercent` means no symbol. In API mode a missing flag keeps
            // the old setting, while an explicit flag sets it.
            if(!apiMode) {
                symbol = req.getParam("ShowPercent", "false");
            } else {
                Boolean apiSym = req.getOptionalBooleanParam("ZOHO_SHOW_PERCENT_SYMBOL");
                if(apiSym == null) {
                    symbol = oldSym ? "on" : "false";
                } else if(apiSym) {
                    symbol = "on";
                } else {
                    symbol = "false";
                }
            }
            if(userLocaleValue.equals("true") || userLocaleValue.equals("on")) {
                userLocale = true;
            }
            if(symbol.equals("on") || symbol.equals("true")) {
                showSymbol = true;
            }
            SQLQueryAPI.executeUpdate("ZDBUpdatePercentFormat" + formulaQueryStr, new Object[][]{{"OLDALIGN", oldAlign}, {"ALIGNMENT", align},
                {"OLDTHOUSEP", oldThouSep}, {"THOUSEP", thouSep}, {"OLDDECI", oldDeci}, {"DECIPLACES", deciPlaces},
                {"OLDDECISEP", oldDeciSep}, {"DECISEP", deciSep}, {"OLDSYM", oldSym}, {"SYMBOL", showSymbol},
                {"OLDUSERLOCALE", oldUserLocale}, {"USERLOCALE", userLocale},
                {"COLIDS", colIds.toArray()}, {"VIEWID", modViews.toArray()}}, null, true);
        }
        else if(subTypeId.equals(ZDBUserDefinedTypeAPI.DATE) || subTypeId.equals(ZDBUserDefinedTypeAPI.DATE_AS_DATE)) {
            // The UI must send a date format (a required parameter), while the API falls back to
            // the old one.
            String dateFormat = !apiMode ? req.getRequiredParam("CusDateFormat") : req.getParam("ZOHO_DATE_FORMAT", oldDate);
            SQLQueryAPI.executeUpdate("ZDBUpdateDateFormat" + formulaQueryStr, new Object[][]{{"OLDALIGN", oldAlign}, {"ALIGNMENT", align},
                {"OLDDATE", oldDate}, {"FORMAT", dateFormat}, {"COLIDS", colIds.toArray()}, {"VIEWID", modViews.toArray()}}, null);
        }
        Long depFormatCol = ZDBAggregateFormula.getFormulaFrmtDepColumn(colId);
        if(depFormatCol != null) {
            ZDBAggregateFormula.delFormulaFrmtDepColumn(colId);
        }
        if(req.getAttribute("ACTIVITYLOGINFOOBJ") != null) {
            ZAActivityLogInfo activityLogInfo = (ZAActivityLogInfo)req.getAttribute("ACTIVITYLOGINFOOBJ");
            ZRAuditRule auditRule = (ZRAuditRule)req.getAttribute("AUDITRULEOBJ");
            activityLogInfo.setActivityAdditionalInfo(auditRule.getAuditLogAction(), "COLUMNNAME", colRow[2]);
        }
        // The collected view ids must be `Long`; otherwise the typed `toArray` throws
        // `ArrayStoreException`.
        ZDBCacheAPI.setConfigModified((Long[])modViews.toArray(new Long[modViews.size()]), req);
    }

    /**
     * Resets a new column's formats in every child view. Currency also stores the default currency
     * key and uses thousand-separator index 1, two decimals and right alignment. Numeric subtypes
     * align right and everything else aligns left. A `DATEFORMAT` request parameter replaces the
     * default date pattern.
     */
    public static void setDefaultFormatSettings(Long colId,Long subTypeId,ZDBRequest req) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBChildViews", new Object[][]{{"COLIDS", colId}});
        ArrayList modViews = SQLQueryAPI.getAsList(sql, 1, null);
        String align = DEFAULT_ALIGNMENT;
        int deciPlaces = DEFAULT_DECIMALPLACES;
        int thouSep = DEFAULT_THOUSAND_SEP_SYMBOL;
        int deciSep = DEFAULT_DECIMAL_SEP_SYMBOL;
        Boolean showSymbol = DEFAULT_SHOW_SYMBOL;
        Boolean negative = DEFAULT_SHOW_NEGATIVE;
        String userDateFormat = req.getParam("DATEFORMAT");
        String dateFormat = userDateFormat != null ? userDateFormat : DEFAULT_DATE;
        Boolean userLocale = DEFAULT_USERLOCALE;
        if(subTypeId.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
            String curFormat = DEFAULT_CURRENCY_FORMAT;
            SQLQueryAPI.executeUpdate("ZDBUpdateDefaultCurFormat", new Object[][]{{"CURFRT", curFormat}, {"COLID", colId},
                {"VIEWID", modViews.toArray()}}, null);
            thouSep = DEFAULT_CURRENCY_THOU_SEP_SYMBOL;
            deciPlaces = DEFAULT_CURRENCY_DECIMALPLACES;
            align = DEFAULT_NUMERIC_ALIGNMENT;
        }
        else if(subTypeId.equals(ZDBUserDefinedTypeAPI.NUMBER) || subTypeId.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER)
                || subTypeId.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) || subTypeId.equals(ZDBUserDefinedTypeAPI.GEO_NUM)
                || subTypeId.equals(ZDBUserDefinedTypeAPI.PERCENT) || subTypeId.equals(ZDBUserDefinedTypeAPI.AUTO_NUMBER)) {
            align = DEFAULT_NUMERIC_ALIGNMENT;
        }
        // During the date-as-date migration (request attribute `ISDATEASDATEMIG` is "TRUE") the
        // general update is skipped, but the views are still marked modified.
        if(req.getAttribute("ISDATEASDATEMIG") == null || !req.getAttribute("ISDATEASDATEMIG").equals("TRUE")) {
            SQLQueryAPI.executeUpdate("ZDBUpdateDefaultFormatSettings", new Object[][]{{"ALIGNMENT", align}, {"DECIPLACES", deciPlaces},
                {"THOUSEP", thouSep}, {"DECISEP", deciSep}, {"SYMBOL", showSymbol}, {"NEGATIVESIGN", negative},
                {"FORMAT", dateFormat}, {"USERLOCALE", userLocale}, {"COLID", colId}, {"VIEWID", modViews.toArray()}}, null);
        }
        ZDBCacheAPI.setConfigModified((Long[])modViews.toArray(new Long[modViews.size()]), req);
    }

    /**
     * With decimal places 2, an axis shows 1.5 as "1.5" (maximum only), while a grid shows "1.50"
     * (minimum and maximum). With -1 only the minimum is cleared and the maximum stays as the
     * format had it.
     */
    public static void setUserPrefFormat(NumberFormat format,int deciPlaces,boolean chartAxis) {
        if(deciPlaces != -1 && chartAxis) {
            format.setMaximumFractionDigits(deciPlaces);
        }
        else if(deciPlaces != -1) {
            format.setMaximumFractionDigits(deciPlaces);
            format.setMinimumFractionDigits(deciPlaces);
        }
        else {
            format.setMinimumFractionDigits(0);
        }
    }

	public static final String ALIGN_LEFT ="Left";
	public static final String ALIGN_RIGHT ="Right";
	public static final String ALIGN_CENTER ="Center";
    private static final int N_20 =20;
    private static final int N_5 =5;
    private static final int N_2 =2;
    private static final int P_20 =20;
    private static final int P_5 =5;
    private static final int P_2 =2;
    private static final int P_3 =3;
    private static final int N_3 =3;

	//Currency symbol html select option start
	static class ZDBLocale implements Comparator<ZDBLocale>
	{
        /**
         * Holds one option of the currency `<select>` list and compares options by symbol (or
         * code), then by display language, case-insensitively.
         */
        public String symbol;
        public String country;
        public String option;
		public String language;


        @Override
            public int compare(ZDBLocale loc1,ZDBLocale loc2){
            // Ties on the exact symbol are ordered by language; other pairs are ordered by symbol
            // regardless of case.
            if(loc1.symbol.compareTo(loc2.symbol)==0){
                 return loc1.language.compareToIgnoreCase(loc2.language);
            }
            return loc1.symbol.compareToIgnoreCase(loc2.symbol);
        }
    }
	/**
	 * Matches an optional '-', digits and an optional fraction, such as "-12.5", "3." or "42".
	 * Exponents and grouping commas are not matched, so "1,000" yields the two numbers "1" and
	 * "000".
	 */
	private static final Pattern NUM_PAT = Pattern.compile("[-]?[0-9]+[.]?[0-9]*"); //No I18N

    //to add locales of currencies in Locale.getAvailableLocales but not in the list
    public static Map<String ,String> additional_locales=new HashMap();
    /**
     * Adds currency codes to the code option list and the locale maps. The map is then made
     * unmodifiable. This block runs before the locale block below, so the map is filled when
     * `addAdditionalLocales` reads it.
     */
    static
    {
       additional_locales.put("BDT","bn;BD;;BDT"); //No I18N
       additional_locales.put("KES","en;KE;;KES"); //No I18N
       additional_locales.put("XPF","fr;NC;;XPF"); //No I18N
       additional_locales.put("MMK","my;MM;;MMK"); //No I18N
       additional_locales.put("AOA","pt;AO;;AOA"); //No I18N
       additional_locales.put("MDL","ro;MD;;MDL"); //No I18N
       additional_locales.put("NGN","en;NG;;NGN"); //No I18N
       additional_locales.put("UGX","en;UG;;UGX"); //No I18N
       additional_locales=Collections.unmodifiableMap(additional_locales);
    }

	static {
        // Runs once at class load. It registers every available locale under its lookup keys and
        // builds two option lists for locales with a country: one by symbol with the display
        // language and country, one by currency code. It sorts both and joins them into
        // `CURRENCY_SYMBOL_HTML_OPTION_LIST`, with a blank line between the lists.
        Locale[] locale = NumberFormat.getAvailableLocales();
        ArrayList<ZDBLocale> currencyList = new ArrayList<ZDBLocale>();
        ArrayList<ZDBLocale> currencyList1 = new ArrayList<ZDBLocale>();
        StringBuilder optionStr = new StringBuilder(1024);
        ZDBLocale zdbLocale = new ZDBLocale();
        for(int k = 0;k < locale.length; k++) {
			Locale curLoc = locale[k];
            LOCALEINSTANCES.put(getCurrencyLocaleKey(curLoc, false), curLoc);
            LOCALEINSTANCES.put(getCurrencyLocaleKey(curLoc, true), curLoc);
            LOCALEINSTANCES.put(getCurrencyCode(curLoc), curLoc);
            LOCALE_STRING_INSTANCE.put(curLoc.toString(), curLoc);
            DecimalFormat df = (DecimalFormat) DecimalFormat.getCurrencyInstance(locale[k]);
            String language = curLoc.getLanguage();
            String country = curLoc.getCountry();
            String variant = curLoc.getVariant();
            // Locales without a country have no currency, so they are registered but left out of
            // both option lists.
            if(!country.equals(""))
            {
                // The symbol is the currency format's positive prefix and suffix, trimmed. Locales
                // whose symbol comes out empty are left out of the symbol maps but still appear in
                // the lists.
                String curSymbol = (df.getPositivePrefix() + df.getPositiveSuffix()).trim();
                if(!curSymbol.equals("")) {
                    LOCALE_SYMBOL_MAP.put(curSymbol, curLoc);
                    LOCALEINSTANCES.put(curSymbol, curLoc);
                }
				String curKey = language + ";" + country + ";" + variant;
                String option = "<OPTION VALUE=\"" + curKey;
                option += "\" COUNTRYCODE=\"" + getCurrencyCode(curLoc);
                option += "\" LOCALE=\"" + curLoc;
                option += "\">" + curSymbol+" "+curLoc.getDisplayLanguage() + "(" + curLoc.getDisplayCountry(); //No I18N
			    zdbLocale = new ZDBLocale();
				if(!variant.equals(""))
				{
                    option += "-" + variant; //No I18N
                }
                option+= ")</OPTION>";  //No I18N
                zdbLocale.symbol=curSymbol;

				zdbLocale.language =curLoc.getDisplayLanguage() ;
                zdbLocale.option= option;

				currencyList.add(zdbLocale);

                //currency code options

                String curCode=getCurrencyCode(curLoc);
                // The option value is the four-part key "lang;country;variant;code", which
                // `symbol` later renders with the code text in front.
                String optValue = curKey + ";" + curCode;
                option = "<OPTION VALUE=\"" + optValue;
                option += "\">" + curCode + "</OPTION>";
                // Several locales share a code, so the last one met decides the option value for
                // that code.
                ISOCURVSZRCURMAP.put(curCode, optValue);

                zdbLocale= new ZDBLocale();
                zdbLocale.option= option;
                zdbLocale.symbol=curCode;
                zdbLocale.language = "";

                currencyList1.add(zdbLocale);
            }
        }
        // Extra codes are added before sorting, so they sort in with the rest.
        addAdditionalLocales(currencyList1);
        Collections.sort(currencyList,new ZDBLocale());
        Collections.sort(currencyList1,new ZDBLocale());
        for(ZDBLocale loc : currencyList)
        {
           optionStr.append(loc.option);
           optionStr.append("\n");
        }
        optionStr.append("\n");
        // Currency code options, skipping repeated codes
        ZDBLocale curLocale = null;
        ZDBLocale nextLocale = null;
		String curCode = "";
		String nextCode = "";
		// After sorting, equal codes sit next to each other. An element is written only when the
		// next code differs, which keeps the last element of each run. The final element is added
		// after the loop.
		for(int i=0;i<currencyList1.size()-1;i++)
		{
			curLocale = currencyList1.get(i);
			nextLocale = currencyList1.get(i+1);
			curCode =  curLocale.symbol;
			nextCode = nextLocale.symbol;
            if(!curCode.equals(nextCode))
            {
				optionStr.append(curLocale.option);
                optionStr.append("\n");
            }
        }
		optionStr.append(nextLocale.option);
        optionStr.append("\n");
        CURRENCY_SYMBOL_HTML_OPTION_LIST = optionStr.toString();
    }

    /**
     * Each entry is a code → "lang;country;variant;code" pair. For example, "bn;BD;;BDT" splits
     * into ["bn","BD","","BDT"], and the locale is built from the first two parts.
     */
    public static void addAdditionalLocales(ArrayList<ZDBLocale> currencyList1){
        for (String key : additional_locales.keySet())
        {
          ZDBLocale zdbloc = new ZDBLocale();
          String curCode=key;
          String optValue=additional_locales.get(key);
          String option = "<OPTION VALUE=\"" + optValue; //No I18N
          option += "\">" + curCode + "</OPTION>";//No I18N

          String[] opts=optValue.split(";"); //No I18N

          zdbloc.language=opts[0];
          zdbloc.country=opts[1];
          zdbloc.option=option;
          zdbloc.symbol=curCode;
          ISOCURVSZRCURMAP.put(curCode, optValue);
          Locale curLoc = new Locale(opts[0],opts[1]);
          LOCALEINSTANCES.put(getCurrencyLocaleKey(curLoc, false), curLoc);
          LOCALEINSTANCES.put(getCurrencyLocaleKey(curLoc, true), curLoc);
          LOCALEINSTANCES.put(curCode, curLoc);
          LOCALE_STRING_INSTANCE.put(curLoc.toString(), curLoc);
          currencyList1.add(zdbloc);
        }
    }

	// Currency symbol html select option end

	public static final String CURRENCY_SYMBOL_HTML_OPTION_LIST;

	/**
	 * Per-thread default-locale `DecimalFormat`.
	 */
	public static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = new ThreadLocal<DecimalFormat>(){
        @Override
        protected synchronized DecimalFormat initialValue()
        {
            return (DecimalFormat)NumberFormat.getInstance();
        }
    };

	/**
	 * Copies format slots of a column-details array into row columns. For example, alignment in
	 * slot 31 goes to column 10, the date pattern in slot 35 to column 15, and units in slot 57 to
	 * column 20. The currency key in slot 27 goes to column 10 of the second row.
	 */
	public static void setFormatInViewColRow(Object[] fromViewCol,Row toViewColRow,Row zdbColRow)
    {
       toViewColRow.set(10, fromViewCol[31]);
       toViewColRow.set(15,fromViewCol[35]);
       toViewColRow.set(11,fromViewCol[33]);
       toViewColRow.set(14,fromViewCol[36]);
       toViewColRow.set(13,fromViewCol[34]);
       toViewColRow.set(17, fromViewCol[32]);
       toViewColRow.set(18,fromViewCol[44]);
       toViewColRow.set(16, fromViewCol[45]);
       toViewColRow.set(19, fromViewCol[48]);
       toViewColRow.set(20, fromViewCol[57]);
       zdbColRow.set(10,fromViewCol[27]);
    }
	//Added for currency handling start
	public static void setFormatColumnInQT(Object[] viewColRow,Row zdbViewColRow,Row zdbColRow,Long subType) throws Exception {
      // Without a source column the row gets the numeric defaults for the subtype.
      if(viewColRow!=null)
      {
          setFormatInViewColRow(viewColRow, zdbViewColRow,zdbColRow);
      }
      else
      {
       ZDBMetaDataUtil.setNumericFormat(zdbViewColRow,subType);
      }
    }
	//Added for currency handling end

    public static DecimalFormat setFormat(NumberFormat nf,char thouSep,char deciSep,Boolean userLocale)
    {
        // The cast requires a `DecimalFormat`, and other `NumberFormat` types throw
        // `ClassCastException`.
        DecimalFormat df=(DecimalFormat)nf;
        // With the user locale on, a new number format for the user's language and country is
        // returned, carrying over the positive suffix and the negative prefix and suffix. That
        // keeps a percent '%' suffix and the minus sign but drops the positive prefix and fraction
        // settings. The passed instance is left unchanged.
        if(userLocale)
        {
            String[] localeInfo = getLocaleInfo();
            String positiveSuffix = df.getPositiveSuffix();
            String negativeSuffix = df.getNegativeSuffix();
            String negativePrefix = df.getNegativePrefix();
            Locale locale=new Locale(localeInfo[0],localeInfo[1]);
            df=(DecimalFormat)NumberFormat.getNumberInstance(locale);
            df.setPositiveSuffix(positiveSuffix);
            df.setNegativeSuffix(negativeSuffix);
            df.setNegativePrefix(negativePrefix);

        }
        else
        {
            // Otherwise the passed instance's symbols are changed in place. A thousand-separator
            // char of 0 keeps the old grouping character but turns grouping off, while the decimal
            // separator is always applied.
            DecimalFormatSymbols dfs=df.getDecimalFormatSymbols();
            if(thouSep!=0) {
                dfs.setGroupingSeparator(thouSep);
            }
            dfs.setDecimalSeparator(deciSep);
            df.setDecimalFormatSymbols(dfs);
            if(thouSep==0) {
                df.setGroupingUsed(false);
            }

        }
        return df;
    }

    /**
     * Gives "language:COUNTRY", such as "en:US".
     */
    public static String getLocaleInfoString(){
        String[] temp = getLocaleInfo();
        return temp[0] + ":" + temp[1];
    }


    /**
     * Uses the current user's language and upper-cased country, with missing parts as "". With no
     * current user it uses the i18n default key and an empty country.
     */
    public static String[] getLocaleInfo(){
        User currentUser = IAMUtil.getCurrentUser();
        String  lang=null,countryCode=null;
        if(currentUser!=null)
        {
            lang = currentUser.getLanguage();
            countryCode = currentUser.getCountry();
            lang = lang==null?"":lang;
            countryCode = countryCode==null?"":countryCode.toUpperCase();
        }
        else
        {
            lang=I18NAPI.defaultLocaleKey;
            countryCode = "";//No I18N
        }
        return new String[]{lang,countryCode};
    }

    public static void setCurrencySeparator(Locale locale,String data,String[] currencyCode,ZDBRequest req ,Character[] separator)
	{
        // With no separators, or both equal to the index-0 symbols, the separators are detected
        // from the data by the other overload instead.
        if(separator==null || (Character.valueOf(THOUSAND_SEP_SYMBOL[0]).equals(separator[0]) && Character.valueOf(DECIMAL_SEP_SYMBOL[0]).equals(separator[1])))
        {
            setCurrencySeparator(locale,data,currencyCode,req);
            return;
        }
        // A missing thousand separator stores index 1 and a missing decimal separator stores index
        // 0.
        if(separator[0]==null) {
            currencyCode[1] = "1";
        }
        if(separator[1]==null) {
            currencyCode[2] = "0";
        }
        // A separator that matches no symbol leaves its position unchanged; if a symbol appears
        // twice, the last matching index wins.
        for(int i=0;i<THOUSAND_SEP_SYMBOL.length && separator[0]!=null;i++)
        {
            if(THOUSAND_SEP_SYMBOL[i] == separator[0])
            {
                currencyCode[1] = i+"";
            }
        }
        for(int i=0;i<DECIMAL_SEP_SYMBOL.length && separator[1]!=null;i++)
        {
            if(DECIMAL_SEP_SYMBOL[i] == separator[1])
            {
                currencyCode[2] = i+"";
            }
        }
    }


        public static void setCurrencySeparator(Locale locale,String data,String[] currencyCode,ZDBRequest req)
	{
                currencyCode[1] = "1";//No I18N
                currencyCode[2] = "0";//No I18N
                // `data` is parsed with grouping symbol index 1 and decimal symbol index 0, which
                // are also the defaults stored above.
                Character[] separator = new Character[]{THOUSAND_SEP_SYMBOL[1],DECIMAL_SEP_SYMBOL[0]};
                DecimalFormat df = (DecimalFormat)DecimalFormat.getCurrencyInstance(locale);
                if(data != null)
                {
                    // Unless the validator returns the `\N` marker, the parsed amount is
                    // reformatted with the locale's currency format. If `data` contains that exact
                    // text, the locale's own separators are recorded as indexes; otherwise the
                    // defaults stay.
                    String val = ZDBDataValidator.getCurrencyValueAsDecimalString(data,currencyCode[0],req,separator);
                    if(!val.equals("\\N"))
			{
			  Number value =  new BigDecimal(val.toString());//No I18N
                          String formattedValue = df.format(value);
                          if(data.contains(formattedValue))
			  {
			    DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
			    // The first matching index wins because of the `break`, and a locale symbol that
			    // is not in the tables leaves the default.
			    for(int i=0;i<THOUSAND_SEP_SYMBOL.length;i++)
			    {
				if(THOUSAND_SEP_SYMBOL[i] == dfs.getGroupingSeparator())
				{
				    currencyCode[1] = i+"";//No I18N
					break;
				}
			    }
			    for(int i=0;i<DECIMAL_SEP_SYMBOL.length;i++)
			    {
                                if(DECIMAL_SEP_SYMBOL[i] == dfs.getDecimalSeparator())
                                {
                                    currencyCode[2] = i+"";//No I18N
                                    break;
                                }
                            }
                        }
                    }
                }
        }

    /**
     * True only for URL columns whose alt text (slot 48) is set.
     */
    public static Boolean isAltTextSet(Object[] viewColDet)  {
        if(((Long)viewColDet[17]).equals(ZDBUserDefinedTypeAPI.URL)) {
            if(((String)viewColDet[48])!=null)
            {
                return true;
            }
        }
        return false ;
    }

    /**
     * Changes and returns the passed format. No separators, or both equal to the index-0 symbols,
     * mean grouping symbol index 1 and decimal symbol index 0. Otherwise each non-null separator
     * is applied and a null one keeps the format's current symbol.
     */
    public static DecimalFormat setSeparatorsInNumberFormat(DecimalFormat deciFormat,Character[] separators)
    {
        DecimalFormatSymbols dfs = deciFormat.getDecimalFormatSymbols();
        if(separators==null || (Character.valueOf(THOUSAND_SEP_SYMBOL[0]).equals(separators[0]) && Character.valueOf(DECIMAL_SEP_SYMBOL[0]).equals(separators[1])))
        {
            dfs.setGroupingSeparator(THOUSAND_SEP_SYMBOL[1]);
            dfs.setDecimalSeparator(DECIMAL_SEP_SYMBOL[0]);
            deciFormat.setDecimalFormatSymbols(dfs);
            return deciFormat;
        }
        if(separators[0] != null) {
            dfs.setGroupingSeparator(separators[0]);
        }
        if(separators[1] != null) {
            dfs.setDecimalSeparator(separators[1]);
        }
        deciFormat.setDecimalFormatSymbols(dfs);
        return deciFormat;
    }

    public static void updateCurrencyFormat(long dbId,String curCode) throws Exception
    {
      // An unknown code falls back to the default currency key; the update covers columns of the
      // currency subtype in the given database.
      String currency = ISOCURVSZRCURMAP.get(curCode)!=null ? (String) ISOCURVSZRCURMAP.get(curCode) : DEFAULT_CURRENCY_FORMAT;
      String sql = SQLQueryAPI.getSQLString("ZDBUpdateOnlyCurrencyFormat",new Object[][]{{"DBID",dbId},{"CURRENCYFORMAT",currency},{"CURRENCY",ZDBUserDefinedTypeAPI.CURRENCY}} , true);//NO I18N
      SQLQueryAPI.executeUpdate(sql,null);
    }
}

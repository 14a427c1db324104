/*
 * Checks text values against column data types (plain text length, integers, positive integers,
 * decimals, currency, percent, email, URL, boolean, dates, map places and coordinates) and turns
 * several of them into a canonical string. Most local checks trim and reduce the value with
 * getValueForValidation and getForNumberCheck, then hand it to isParsable, which accepts a parse
 * only if it consumes the whole string. Several short overloads delegate to ZDBDataTypeUtil
 * instead, passing the Postgres build flag. validateData picks the check from a column metadata
 * row and throws ZDBException on failure. Date checks store the pattern detected for each column
 * in an array owned by the caller.
 */
package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBDataTypeUtil;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.util.ZDBCommonMaps;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.zrmaps.mapAPI.ZRMapRedisUtil;
import com.zoho.bi.datatypeutil.FileMetaDataConfig;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 *
 * This class is used to validate data values against the column data types.
 */
public class ZDBDataValidator implements SQLQueryColConstants,ZDBMetaDataConstants,ZDBDataErrorCodes {
    private static Logger logger = Logger.getLogger(ZDBDataValidator.class.getName());
    
    /**
     * NumberFormat instances are not thread-safe, so each thread gets its own default-locale
     * integer parser; integer-only parsing stops at '.', so "12.5" is never consumed fully and
     * fails isParsable.
     */
    public static final ThreadLocal<NumberFormat> INTFORMAT  =  
        new ThreadLocal(){
            protected synchronized Object  initialValue() {
                return NumberFormat.getIntegerInstance();
            }

    };

    /**
     * Per-thread default-locale number parser used for decimal checks, kept per thread for the
     * same reason as INTFORMAT.
     */
    public static final ThreadLocal<NumberFormat> DECIMALFORMAT  =
        new ThreadLocal(){
            protected synchronized Object  initialValue() {
                return NumberFormat.getNumberInstance();
            }
    };

    /**
     * The order matters: getValueForValidation maps a boolean to "true" only when its index is
     * even, so "true", "yes" and "1" are at 0, 2 and 4.
     */
    public static final List<String> BOOLEANVALUES = ZDBCommonMaps.getUnmodifiableList(new String[]{"true","false", "yes","no","1","0"});

    /**
     * Loops over the character codes 48 to 57, which are the ASCII digits '0' to '9', and returns
     * true as soon as one appears anywhere in the text; null gives false.
     */
    public static boolean isDigitFound(String data) {
        if(data==null)return false;
        for(int i=48;i<58;i++) {
            if(data.indexOf(i)>=0)return true;
        }
        return false;
    }

    /**
     * Drops spaces on both sides of the characters , . - : / and then collapses each run of spaces
     * into one, so "12 / 05 /  2020  10 : 30" becomes "12/05/2020 10:30"; a single leading or
     * trailing space is kept.
     */
    public static String getValueForDateValidation(String dateValue) {
        dateValue = dateValue.replaceAll(" *([,.\\-:/]) *", "$1");
        char prevChar = 0;
        StringBuilder newValue = new StringBuilder(dateValue.length());
        for(int i=0;i<dateValue.length();i++) {
            char curChar = dateValue.charAt(i);
            if(curChar != ' ' || prevChar != ' ') {
                newValue.append(curChar);
            }
            prevChar = curChar;
        }
        return newValue.toString();
    }

    /**
     * Delegates to ZDBDataTypeUtil with no separators, not to the overload below.
     */
    public static String getValueForValidation(Object valueToValidate, Long type) {
        return ZDBDataTypeUtil.getValueForValidation(valueToValidate, type, null);
    }

    /**
     * Callers must pass a non-null value, since toString is called on it at once.
     */
    public static String getValueForValidation(Object valueToValidate, Long type, Character[] separators) {
        String value = valueToValidate.toString();
        value = value.trim();
        if(ZDBUserDefinedTypeAPI.BOOLEAN.equals(type)) {
            // A value missing from the list gives index -1, and -1 % 2 is -1, so unknown text such
            // as "maybe" maps to "false", as do "false", "no" and "0".
            return (BOOLEANVALUES.indexOf(value.toLowerCase()) % 2 == 0) ? "true": "false";
        }
        else if(ZDBUserDefinedTypeAPI.NUMBER.equals(type)) {
            return getForNumberCheck(value, separators);
        }else if(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER.equals(type)) {
            return getForNumberCheck(value, separators);
        }else if(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER.equals(type)) {
            return getForNumberCheck(value, separators);
        }else if(ZDBUserDefinedTypeAPI.PERCENT.equals(type)) {
            // The number is reduced first and then '%' is removed, so "12,5%" with separators
            // {'.', ','} gives "12.5".
            return getForNumberCheck(value, separators).replace("%", "");
        }
        return value;
    }

    public static String getValueForCurrencyValidation(String value) {
        return value;
    }

    /**
     * Passes a throwaway error array, so the caller never sees why a currency value was rejected.
     */
    public static String getCurrencyValueAsDecimalString(String value, String currencyInfo, ZDBRequest req, Character[] separators) {
        return getCurrencyValueAsDecimalString(value, currencyInfo, new String[1], req, separators);
    }

    /**
     * Plain decimals are only normalised. Other text is tried against a currency code, a currency
     * symbol, the locale's currency format, the magic and spaceless variants, and finally the raw
     * text, in that order, and the first match gives the result. On failure errorMsg[0] holds a
     * localized message and the two-character string backslash N is returned; on success through
     * the non-decimal path it stays "NONE".
     */
    public static String getCurrencyValueAsDecimalString(String value, String currencyInfo, String[] errorMsg, ZDBRequest req, Character[] separators) {

        if(isDecimal(value)) {
            return getValueForValidation(value, ZDBUserDefinedTypeAPI.DECIMAL_NUMBER);
        }
        else {
            errorMsg[0] = "NONE";
            // A null or empty currencyInfo falls back to the key "en;US;" in
            // FileMetaDataConfig.LOCALE_INSTANCES.
            if(currencyInfo == null || currencyInfo.equals("")) currencyInfo = "en;US;";
            // Only one branch below runs per call, so this ParsePosition is used by at most one
            // parse.
            ParsePosition dummy = new ParsePosition(0);
            NumberFormat nf = NumberFormat.getCurrencyInstance(FileMetaDataConfig.LOCALE_INSTANCES.get(currencyInfo));
            value = value.trim();
            if(ZDBUserDefinedTypeAPI.isCurrencyValueWithCode(value, new String[]{currencyInfo}, req, separators)) {
                return ZDBUserDefinedTypeAPI.getCurrencyValueWithCode(value,currencyInfo,errorMsg, req, separators);
            }
            else if(ZDBUserDefinedTypeAPI.isCurrencyValueWithSymbol(value,new String[]{currencyInfo}, separators)) {
                return ZDBUserDefinedTypeAPI.getCurrencyValueWithSymbol(value,currencyInfo,errorMsg, req, separators);
            }
            else if(ZDBUserDefinedTypeAPI.isValidCurrencyValue(value,(DecimalFormat)nf,currencyInfo, separators)) {
                return ZDBUserDefinedTypeAPI.getCurrencyValueWithSymbol(value,(DecimalFormat)nf, errorMsg, req, separators);
            }
            else if(isParsable(nf, ZDBUserDefinedTypeAPI.getMagicCurrency(value))){//magic currency check
                return nf.parse(ZDBUserDefinedTypeAPI.getMagicCurrency(value), dummy).toString();
            }
            else if(isParsable(nf, ZDBUserDefinedTypeAPI.getSpacelessCurrency(value))){//Spaceless currency check
                return nf.parse(ZDBUserDefinedTypeAPI.getSpacelessCurrency(value), dummy).toString();
            }
            else if(isParsable(nf, value)) {
                return nf.parse(value,dummy).toString();
            }
            else {
                errorMsg[0] = I18NAPI.g(req, "zrpt.importutil.importfail.invalidcurrformat");
                return "\\N";
            }
        }
    }

    /**
     * Passing -1 as the data type means it is not DECIMAL_NUMBER, so on a Postgres build the long
     * range check below applies.
     */
    public static boolean isParsable(NumberFormat nf, String value) {
        return isParsable(nf, value, -1l);
    }

    /**
     * Rejects null, blank, unparseable, infinite or NaN values, and any parse that stops early:
     * "12abc" parses 12 but stops at index 2 of 5, so it fails.
     */
    public static boolean isParsable(NumberFormat nf, String value, Long dataType) {
        if(value == null) return false;
        value = value.trim();
        if(value.length() == 0) return false;
        ParsePosition pp = new ParsePosition(0);
        Number val = nf.parse(value, pp);

        if (val == null || Double.isInfinite(val.doubleValue()) || Double.isNaN(val.doubleValue()) || pp.getIndex() != value.length()) {
            return false;
        } else {
            // The lower bound is Long.MIN_VALUE + 1, and both bounds are compared as doubles.
            Long cVal = Long.MAX_VALUE, nVal = -9223372036854775807L;
            // On a Postgres build, any type other than the DECIMAL_NUMBER constant must fit this
            // long range; decimal columns skip the check.
            if((ZDBGeneralUtil.isPGBuild()) && (dataType != ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) && (val.doubleValue() > cVal.doubleValue() || val.doubleValue() < nVal.doubleValue())) { // check for long values in POSTGRES
                return false;
            }
            return true;
        }
    }

    /**
     * value must be non-null, since trim is called on it; whitespace-only text counts as blank.
     */
    public static boolean isBlank(String value) {
        return value.trim().equals("");
    }

    /**
     * Delegates to ZDBDataTypeUtil with no separators and the Postgres build flag; the
     * two-argument overload below is the local implementation.
     */
    public static boolean isNumber(String value) {
        return ZDBDataTypeUtil.isNumber(value,null,ZDBGeneralUtil.isPGBuild());
    }
        
    /**
     * Blank text passes. Otherwise a digit must be present and the reduced text must parse fully
     * as an integer: "1,234" becomes "1234" and passes, while "12.5" fails.
     */
    public static boolean isNumber(String value, Character[] separators){
        return isBlank(value) ||
            ( isDigitFound(value)
              && isParsable(INTFORMAT.get(), getValueForValidation(value,ZDBUserDefinedTypeAPI.NUMBER,separators),ZDBUserDefinedTypeAPI.NUMBER) );
    }

    public static boolean isPositive(String value) {
        return ZDBDataTypeUtil.isPositive(value,null,ZDBGeneralUtil.isPGBuild());
    }

    /**
     * Looks the lower-cased value up for the given role through ZRMapRedisUtil and accepts it only
     * when a non-blank result comes back; req is not read.
     */
    public static boolean isGeo(String value, ZDBRequest req, Integer geoRole) throws Exception {
        String geoVal = ZRMapRedisUtil.geoHgetByRole(value.toLowerCase(), geoRole);
        if(geoVal == null || geoVal.trim().isEmpty()){
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Empty or null passes. A value must pass isDecimal and then Double.parseDouble; "1,000" may
     * pass isDecimal but makes parseDouble throw, and that is caught as false. The accepted range
     * is -90 to 90 inclusive.
     */
    public static boolean isLatGeo(String value) {
        try{
            if(value==null || value.trim().isEmpty()) {
                return true;
            } else {
                if(isDecimal(value)) {
                    Double val = Double.parseDouble(value);
                    if(val >= -90 && val <= 90){
                        return true;
                    }
                }
                return false;
            }
        } catch(NumberFormatException e){
            return false;
        }
    }
    
    /**
     * Same steps as isLatGeo, with the inclusive range -180 to 180.
     */
    public static boolean isLngGeo(String value) {
        try{
            if(value==null || value.trim().isEmpty()) {
                return true;
            } else {
                if(isDecimal(value)) {
                    Double val = Double.parseDouble(value);
                    if(val >= -180 && val <= 180){
                        return true;
                    }
                }
                return false;
            }
        } catch(NumberFormatException e){
            return false;
        }
    }
    
    /**
     * On top of the integer check, the reduced text must contain no '-' and no '.'; "(5)" reduces
     * to "-5" and is rejected.
     */
    public static boolean isPositive(String value, Character[] separators) {
        String datumForNo = getValueForValidation(value, ZDBUserDefinedTypeAPI.POSITIVE_NUMBER, separators);
        return isBlank(value)
            || (isDigitFound(value)
                && isParsable(INTFORMAT.get(), datumForNo, ZDBUserDefinedTypeAPI.POSITIVE_NUMBER)
                && datumForNo.indexOf("-") < 0 && datumForNo.indexOf('.') < 0); /*No I18N*/
    }

    public static boolean isDecimal(String value) {
        return ZDBDataTypeUtil.isDecimal(value, null, ZDBGeneralUtil.isPGBuild());
    }

    /**
     * Blank passes; otherwise a digit must be present and the reduced text must parse fully with
     * the decimal format.
     */
    public static boolean isDecimal(String value, Character[] separators) {
        return isBlank(value) || (isDigitFound(value)
                                  &&isParsable(DECIMALFORMAT.get(),  getValueForValidation(value, ZDBUserDefinedTypeAPI.DECIMAL_NUMBER, separators), ZDBUserDefinedTypeAPI.DECIMAL_NUMBER) );

    }

    public static boolean isEmail(String value) {
        return isBlank(value) || getValueForValidation(value,ZDBUserDefinedTypeAPI.EMAIL).matches("^.+@.+\\..+$");
    }

    public static boolean isUrl(String value) {
        if (!isBlank(value)) {
            // URL values are not validated here
            return true;
        }
        return true;
    }

    /**
     * Only the lower-cased text is compared, without trimming, so " yes " fails although "YES"
     * passes.
     */
    public static boolean isBoolean(String value) {
        return isBlank(value) ||  BOOLEANVALUES.contains( value.toLowerCase() ) ;


    }

    public static boolean isPercent(String value) {
        return isPercent(value,null);
    }

    /**
     * Unlike most checks here, blank text fails, because a digit is required; the '%' is stripped
     * before the decimal check.
     */
    public static boolean isPercent(String value, Character[] separators) {

        return isDigitFound(value) && isDecimal(getValueForValidation(value,ZDBUserDefinedTypeAPI.PERCENT, separators),separators);
    }

    /**
     * With allowDecimal, any value accepted by isDecimal passes before currency parsing is tried.
     */
    public static boolean isCurrency(String value, String currencyInfo, boolean allowDecimal) {
        if(allowDecimal && isDecimal(value)){
            return true;
        }

        return  isDigitFound(value) && isCurrency(value, currencyInfo );
    }

    /**
     * Blank passes; a null currencyInfo falls back to a plain decimal check, otherwise the locale
     * is looked up by the currencyInfo key.
     */
    public static boolean isCurrency(String value, String currencyInfo ) {
        if( isBlank( value ) ) {
            return true;
        }
        String datum = getValueForCurrencyValidation( value );
        if(currencyInfo == null) {
            return isDecimal(datum);
        }
        return ZDBDataTypeUtil.isCurrency(datum,FileMetaDataConfig.LOCALE_INSTANCES.get( currencyInfo ), ZDBGeneralUtil.isPGBuild());
    }

    /**
     * Parentheses around a negative amount are removed first, then the plain, magic and spaceless
     * forms are each tried with the locale's currency format.
     */
    public static boolean isCurrency(String datum, Locale locale){
        datum = datum.replace("(", "").replace(")", "").trim();
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance( locale );

        return  isDigitFound(datum)
            &&( isParsable(currencyFormat, datum)
                || isParsable(currencyFormat,  ZDBUserDefinedTypeAPI.getMagicCurrency(datum) )
                || isParsable(currencyFormat,  ZDBUserDefinedTypeAPI.getSpacelessCurrency(datum) ) );
    }

    /**
     * Delegates to ZDBDataTypeUtil using column 0.
     */
    public static boolean isDate( String value, String[] dateFormat, boolean[] isMultiDate) {

        return ZDBDataTypeUtil.isDate(0, value, dateFormat, isMultiDate, ZDBGeneralUtil.isPGBuild());
    }

    /**
     * dateFormat is a per-column cache owned by the caller. The first non-blank value in a column
     * detects the pattern, stores it, and then recurses once to validate itself against it. If
     * detection throws, the value fails and the slot stays null.
     */
    public static boolean isDate( int colIndex, String value, String[] dateFormat, boolean[] isMultiDate) {
        if( isBlank( value ) ) {
            return true;
        }
        String datum =getValueForDateValidation( value );

        if (dateFormat[colIndex]==null){
            try{
                dateFormat[colIndex]=ZDBUserDefinedTypeAPI.identifyFormat(datum, isMultiDate).toPattern();
            }catch(Exception e){
                return false;
            }
            return isDate(colIndex,datum,dateFormat,isMultiDate);
        } 
        else if (dateFormat[colIndex].equals("MILLI")) {
            return isNumber(value); // Validation of Date for Milliseconds Format
        } else {
            // The pattern gets the same space normalisation as the value, so both line up
            // character by character.
            String pattern = getValueForDateValidation( dateFormat[colIndex] );
            ParsePosition pp = new ParsePosition(0);
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(pattern);
            sdf.setLenient(false);
            sdf.parse(datum, pp);
            int ppIndex = pp.getIndex();
            int datumLen = datum.length();
            if (datumLen != ppIndex) {
                int ppErrIndex = pp.getErrorIndex();
                // When strict parsing failed at the very start, the error index is used as a
                // position in the pattern. The two characters before it are inspected, and if the
                // pattern there begins with "hh", those letters are replaced by "KK" (hours 0 to
                // 11) before retrying.
                if( ppIndex == 0 && ppErrIndex > 1 && ppErrIndex <= pattern.length()) { //For parsing the date with hh:mm:ss AM/PM date format
                    int ppErrIndexStart = ppErrIndex - 2;
                    String errPattern = pattern.substring(ppErrIndexStart);
                    if(errPattern.startsWith("hh")) {
                        StringBuilder newPattern = new StringBuilder();
                        newPattern.append(pattern.substring(0,ppErrIndexStart)).append("KK").append(pattern.substring(ppErrIndexStart + 2, pattern.length()));
                        ParsePosition pp1 = new ParsePosition(0);
                        SimpleDateFormat sdf1 = new SimpleDateFormat();
                        sdf1.applyPattern(newPattern.toString());
                        sdf1.setLenient(false);
                        sdf1.parse(datum, pp1);
                        // The retry is accepted only if it reaches the end of the text.
                        if (datumLen != pp1.getIndex()) {
                            return false;
                        }
                    }
                    else {
                        return false;
                    }
                }
                else { 
                    return false;
                }
            }
            // A strict match must also pass the extra year, month-name and weekday checks.
            if(!handleDateParseLenient(datum, pattern)) {
                return false;
            }

        }
        return true;
    }
    
    /**
     * viewColumn is a metadata row: index 17 holds the subtype, 2 the display name, 25 an optional
     * Integer size limit and 27 the currency key. Subtypes not handled here pass without any
     * check.
     */
    public static void validateData(String value, Object[] viewColumn) throws Exception { // Validates the datatype of the given datum.
        Long subType = (Long) viewColumn[17];
        String displayName = (String) viewColumn[2];

        if (subType.equals(ZDBUserDefinedTypeAPI.PLAIN)) {
            // Starts from the default size limit for PLAIN and uses the column's own limit when it
            // is set.
            int maxSize = ZDBUserDefinedTypeAPI.getMaxSize(ZDBUserDefinedTypeAPI.PLAIN);
            if(viewColumn[25] != null) {
                maxSize = (int)viewColumn[25];
            }
            if (value.length() > maxSize) {
                String dispValue = value.substring(0, Math.min(8, value.length()));
                dispValue = dispValue+"...";
                throw new ZDBException(DATA_EXCEEDS_ERROR,new Object[]{displayName,maxSize},null);
            }
        }else if (subType.equals(ZDBUserDefinedTypeAPI.NUMBER)) {
            if (!isNumber(value)) {
                throw new ZDBException(DATA_VALIDATION_ERROR,new Object[]{displayName,"zrpt.home.import.step2.js.number","zrpt.data.validation.numericval" },null);
            }

        }else if (subType.equals(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER)) {
            if (!isPositive(value)) {
                throw new ZDBException(DATA_VALIDATION_ERROR,new Object[]{displayName,"zrpt.home.import.step2.js.positivenum","zrpt.data.validationen.positivenum" },null);
            }

        }else if (subType.equals(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER)) {
            if (!isDecimal(value)) {

                throw new ZDBException(DATA_VALIDATION_ERROR,new Object[]{displayName,"zrpt.home.import.step2.js.decimalnum","zrpt.data.validationen.decimalnum" },null);
            }

        }
        else if (subType.equals(ZDBUserDefinedTypeAPI.CURRENCY)) {
            if (!isCurrency(value, (String) viewColumn[27], true)) {

                throw new ZDBException(DATA_VALIDATION_ERROR,new Object[]{displayName,"zrpt.home.import.step2.js.currency","zrpt.data.validationen.currencyval" },null);
            }

        }
        else if (subType.equals(ZDBUserDefinedTypeAPI.PERCENT)) {
            // Percent and email use the ZDBDataTypeUtil checks, not the local isPercent and
            // isEmail.
            if (!ZDBDataTypeUtil.isPercent(value, null, ZDBGeneralUtil.isPGBuild())) {

                throw new ZDBException(DATA_VALIDATION_ERROR,new Object[]{displayName,"zrpt.home.import.step2.js.percent","zrpt.data.validationen.percentval" },null);
            }

        }
        else if (subType.equals(ZDBUserDefinedTypeAPI.EMAIL)) {
            if (!ZDBDataTypeUtil.isEmail(value)) {
                throw new ZDBException(DATA_VALIDATION_ERROR,new Object[]{displayName,"zrpt.home.import.step2.js.email","zrpt.data.validationen.validemail" },null);
            }
        }

        else if (subType.equals(ZDBUserDefinedTypeAPI.URL)) {
            if (!isUrl(value)) {

                throw new ZDBException(DATA_VALIDATION_ERROR,new Object[]{displayName,"URL","zrpt.data.validationen.validurl" },null);
            }

        }else if (subType.equals(ZDBUserDefinedTypeAPI.BOOLEAN)) {
            if (!isBoolean(value)) {
                throw new ZDBException(DATA_VALIDATION_ERROR,new Object[]{displayName,"zrpt.home.import.step2.js.decisionbox","zrpt.data.validationen.validboolval" },null);
            }
        }
    }

    /**
     * separators[0] is the thousands mark and separators[1] the decimal mark; null means ',' and
     * '.', and a '\0' thousands mark with a '.' decimal also falls back to ','. With {'.', ','},
     * "1.234,5" loses its '.' and then its ',' becomes '.', giving "1234.5".
     */
    private static final String getForNumberCheck(String value, Character[] separators) {
        char thousandSep = separators == null? ',' : ((separators[0].charValue() == '\0' && separators[1].charValue() == '.')? ',' : separators[0].charValue());
        char decimalSep = separators == null? '.' : separators[1].charValue();
        
        // '+' becomes the thousands separator, so it is dropped: "+1,234" gives
        // "1234".
        value.trim(); value = value.replace('+',thousandSep);
        int len = value.length();
        char[] valChars = value.toCharArray();
        StringBuilder valSb = new StringBuilder();
        for(int i=0;i<len;i++) {
            if(valChars[i]!=thousandSep){
                if(valChars[i]==decimalSep){
                   if(valChars[i]!='.') {
                       valChars[i]='.';
                   }
                }
                valSb.append(valChars[i]);
            }
        }
        value = valSb.toString();
        // Accounting-style negatives are turned around, so "(12)" becomes "-12".
        if(value.startsWith("(")&&value.endsWith(")"))
        {
            value=value.substring(1, value.length()-1);
            value="-"+value;
        }
        return value.trim();
    }

    /**
     * Strict parse that throws unless the whole normalised text is consumed. It uses the
     * normalisation in ZDBDataTypeUtil, not the local one.
     */
    private static Date getStrictDate(String dateValue, String dateFormat) throws Exception{
        ParsePosition parsePos = new ParsePosition(0);
        SimpleDateFormat importSDF = new SimpleDateFormat();
        String dateStr = ZDBDataTypeUtil.getValueForDateValidation(dateValue);
        importSDF.applyPattern(ZDBDataTypeUtil.getValueForDateValidation(dateFormat));
        parsePos.setIndex(0);
        importSDF.setLenient(false);
        Date importDate = importSDF.parse(dateStr, parsePos);

        if(dateStr.length() != parsePos.getIndex()) {
            throw new Exception("Partially recognised");
        }
        return importDate;
    }
    
    /**
     * Parses leniently, the SimpleDateFormat default, and then rejects shapes that the strict pass
     * let through; a failed parse gives false.
     */
    private static boolean handleDateParseLenient(String dateStr, String formatStr) {
    	Calendar todayCal = Calendar.getInstance();
    	SimpleDateFormat importSDF = new SimpleDateFormat();
        importSDF.applyPattern(formatStr);
        Date importDate;
        try {
        	importDate = importSDF.parse(dateStr);
        }
        catch (Exception e) {
        	return false;
		}
        // With a year of three or more letters, years up to 100 are rejected, so "05/06/20" under
        // "dd/MM/yyyy" parses as year 20 and fails.
        if(formatStr.indexOf("yyy") > -1) {
        	todayCal.setTime(importDate);
    		if(todayCal.get(Calendar.YEAR) <= 100) {
    			return false;
    		}
        }
        
        // With a two-letter year pattern, a value that spells out the full year is rejected:
        // "05/06/2020" under "dd/MM/yy" gives year 2020, and "2020" appears in the text.
        // "05/06/20" also gives 2020 through the two-digit century window, but "2020" is not in
        // the text, so it passes.
        if(formatStr.indexOf("yy") > -1 && formatStr.indexOf("yyy") < 0) {
        	todayCal.setTime(importDate);
        	String yearStr = ""+todayCal.get(Calendar.YEAR);
        	if(yearStr.length() > 2) {
        		if(dateStr.indexOf(yearStr) > -1) {
        			return false;
        		}
        	}
        }
        
        // A short-month pattern rejects full month names, except when "may" appears, because that
        // name is the same in both forms: "05 January 2020" fails under "dd MMM yyyy".
        if(formatStr.indexOf("MMM") > -1 && formatStr.indexOf("MMMM") < 0 && fullMonthFound(dateStr) && dateStr.toLowerCase().indexOf("may") < 0) {
        	return false;
        }
        else if(formatStr.indexOf("MMMM") > -1 && !fullMonthFound(dateStr)) {
        	return false;
        }
        
        // Weekday names follow the same rule: "EEE" rejects full names and "EEEE" requires one.
        if(formatStr.indexOf("EEE") > -1 && formatStr.indexOf("EEEE") < 0 && fullWeekFound(dateStr)) {
        	return false;
        }
        else if(formatStr.indexOf("EEEE") > -1 && !fullWeekFound(dateStr)) {
        	return false;
        }
        
    	return true;
    }
    
    /**
     * Case-insensitive substring search for any full English month name.
     */
    private static boolean fullMonthFound(String dateStr) {
    	String[] monthList = {"january","february","march","april","may","june","july","august","september","october","november","december"};
    	dateStr = dateStr.toLowerCase();
    	for(int i=0;i<monthList.length;i++) {
    		if(dateStr.indexOf(monthList[i]) > -1) {
    			return true;
    		}
    	}
    	return false;
    }
    
    private static boolean fullWeekFound(String dateStr) {
    	String[] weekList = {"monday","tuesday","wednesday","thursday","friday","saturday","sunday"};
    	dateStr = dateStr.toLowerCase();
    	for(int i=0;i<weekList.length;i++) {
    		if(dateStr.indexOf(weekList[i]) > -1) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public static void validateEmailValue(String fValue,String rValue)throws Exception{
		int atFIndex = fValue.indexOf('@');
		int atRIndex = rValue.indexOf('@');

		int dotFIndex= fValue.lastIndexOf('.');
		int dotRIndex= rValue.lastIndexOf('.');
		if((atFIndex != -1 && atRIndex==-1) || (atFIndex ==-1 && atRIndex != -1) || (dotFIndex != -1 && dotRIndex==-1) || (dotFIndex==-1 && dotRIndex != -1))
		{
			throw new ZDBException(DATA_VALIDATION_ERROR_IN_FIND_AND_REPLACE,new Object[]{"zrpt.toolbar.table.findnreplace.js.dlgTtl","zrpt.dashboard.insertlink.email","zrpt.data.validationen.validemail"},null);
		}
	}
    /**
     * Accepts only three-letter English month abbreviations, ignoring case; "January" throws. It
     * is declared without throws, so ZDBException must be unchecked.
     */
    public static void isMonth(String value){
    	 
    	String[] monthList ={"jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec"};
    	for(int i=0;i<monthList.length;i++)  {
    		if(value.equalsIgnoreCase(monthList[i])) {
    			return;
    		}
    	}
    	
    	throw new ZDBException(INVALID_DATA,new Object[]{"zrpt.common.month","zrpt.data.validationen.month"},null);
    }
    
    /**
     * Both bounds are exclusive, so the bounds 0 and 32 allow days 1 to 31, and -1 and 24 allow
     * hours 0 to 23.
     */
    public static void validateVal(String dispValue , int value , int startVal , int endVal) {
    	if(value > startVal && value < endVal) {
        	return;
    	}
    	else {
    		throw new ZDBException(INVALID_DATA,new Object[]{dispValue,dispValue},null);
    	}    	
    }
    
    /**
     * Null parts are skipped. Accepted years are 1902 to 2037, and minutes and seconds 0 to 59.
     * Only non-numeric text is mapped to COMMON_INVALID_DATA; range failures from validateVal
     * propagate with their own message.
     */
    public static void validateDateValue(String dayVal ,String monthVal ,String yearVal ,String hourVal ,String minuteVal ,String secondVal,ZDBRequest req) { // No I18N
    	try {
    		if(dayVal != null) {    			
    			int day = Integer.parseInt(dayVal);
    			validateVal(I18NAPI.getValForRequest(req,"zrpt.analysis.filter.js.day"),day,00,32); //No I18N
    		}
    		if(monthVal != null ) {
    			isMonth(monthVal);    			
    		}
    		if(yearVal != null) {
    			int year = Integer.parseInt(yearVal);
    			validateVal(I18NAPI.getValForRequest(req,"zrpt.data.invalid_data.year"),year,1901,2038); // No I18N
    		}
    		if(hourVal != null) {
    			int hour = Integer.parseInt(hourVal);
    			validateVal(I18NAPI.getValForRequest(req,"zrpt.data.invalid_data.hour"),hour,-1,24); //No I18N
    		}
    		if(minuteVal != null) {
    			int minute = Integer.parseInt(minuteVal);
    			validateVal(I18NAPI.getValForRequest(req,"zrpt.data.invalid_data.min"),minute,-1,60); //No I18N
    		}
    		if(secondVal != null) {
    			int second = Integer.parseInt(secondVal);
    			validateVal(I18NAPI.getValForRequest(req,"zrpt.data.invalid_data.sec"),second,-1,60); //No I18N
    		}
    	}
    	catch(NumberFormatException ne) {
    	throw new ZDBException(COMMON_INVALID_DATA,new Object[]{},null);
    	}
    	
    }
    
}

package com.adventnet.zoho.db.importutil;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import za.org.apache.commons.csv.CSVParser;
import za.org.apache.commons.csv.CSVStrategy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * How a file is to be read for an import (delimiter, qualifier, header, separators, date format)
 * and the columns found in it: their names, data types (sub type ids of ZDBUserDefinedTypeAPI,
 * -2 for a column left out), sizes, date formats, currency details and geo roles.
 */
public class ImportConfig {
    public static final int MAXFIELDCOUNT = Integer.parseInt(ZDBGlobalSettings.get("import.max.field.count", "500")); // No I18N

    private static final char[] DELIMITERS = {',', '\t', ';', ' ', '|'};
    private static final char[] QUOTED = {0, '\'', '"'};
    private static final String[] ON_ERROR = {"SETCOLUMNEMPTY", "SKIPROW", "ABORT"}; // No I18N
    private static final Pattern INTEGER = Pattern.compile("[-+]?[0-9]+");
    private static final Pattern PERCENT = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+\\s*%");
    private static final Pattern CURRENCY = Pattern.compile("[-+]?\\p{Sc}\\s*[-+]?[0-9][0-9,]*(\\.[0-9]+)?|[-+]?[0-9][0-9,]*(\\.[0-9]+)?\\s*\\p{Sc}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern URL = Pattern.compile("(?i)(https?|ftp)://\\S+|www\\.\\S+");

    public String usrTZone;
    public String userPKColFieldName;
    public boolean useSlave;
    public String updateField = "";
    public boolean updateCRMFormat;
    public boolean typeUpgradable;
    public long skipTop;
    public boolean skipLast;
    public ArrayList<Boolean> showCurrencySymbol = new ArrayList<Boolean>();
    /** [0] thousand separator, [1] decimal separator. */
    public Character[] separators = {ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL[0], ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL[0]};
    public char quoteChar = '"';
    /** 0 set the column empty, 1 skip the row, 2 abort the import. */
    public int onImError;
    public boolean matchNulls;
    public boolean isIntegMode;
    public boolean isCRMInteg;
    public String integService;
    public long importAPIId;
    public String impFileDir;
    public boolean headerPresent = true;
    public List<Integer> geoDataTypes = new ArrayList<Integer>();
    public String fileNameInServer;
    public ArrayList<Boolean> fieldnullable;
    public ArrayList<String> fieldNames = new ArrayList<String>();
    public int fieldCnt;
    public boolean emptyData;
    public boolean doStageHistory;
    public char delimChar = ',';
    public ArrayList<String> dateFormatArr = new ArrayList<String>();
    public String dateFormat;
    public ArrayList<Long> dataTypes = new ArrayList<Long>();
    /** Per column: [0] currency, [1] thousand separator, [2] decimal separator. */
    public ArrayList<String[]> currencyCountry = new ArrayList<String[]>();
    public List<Object[]> crmConfig = new ArrayList<Object[]>();
    public char commentChar = '\0';
    public ArrayList<Integer> colSize = new ArrayList<Integer>();
    public boolean canUpdateCurDateColumn;
    public boolean autoNumNullCheck = true;
    public ArrayList<String> allowedNodes;

    /** The first rows of the file (after the header), kept for the sample shown to the user. */
    private final List<String[]> sampleRows = new ArrayList<String[]>();

    public static boolean isJSONFileType(ZDBRequest request) {
        return "JSON".equalsIgnoreCase(fileType(request));
    }

    public static boolean isXMLFileType(ZDBRequest request) {
        return "XML".equalsIgnoreCase(fileType(request));
    }

    private static String fileType(ZDBRequest request) {
        String type = request.getParameter("FILETYPE");
        if (type == null && request.getAttribute("FILETYPE") != null) {
            type = request.getAttribute("FILETYPE").toString();
        }
        return type;
    }

    /**
     * Where the uploaded file lies: impFileDir (the import folder when not set) and the FILENAME attribute (else the
     * parameter); with FILENAMEHASZUID set the name is the user's own file's, stored under the user's id first.
     */
    public void getFilePath(ZDBRequest request) {
        if (impFileDir == null) {
            impFileDir = ZDBImportUtil.IMPORTED_FILE_DIR;
        }
        Object fileName = request.getAttribute("FILENAME");
        if (fileName == null) {
            fileName = request.getAttribute("STOREDFILENAME");
        }
        if (fileName == null) {
            fileName = request.getParameter("FILENAME");
        }
        if (fileName != null) {
            fileNameInServer = (Boolean.TRUE.equals(request.getAttribute("FILENAMEHASZUID")) ? String.valueOf(request.getZUID()) : "") + fileName;
        }
    }

    /** The reading settings sent with every import request. */
    public void initializeGenReqParams(ZDBRequest request) {
        getFilePath(request);
        String delim = request.getParameter("ZOHO_DELIMITER");
        if (delim != null && delim.trim().length() > 0) {
            delimChar = DELIMITERS[Integer.parseInt(delim.trim())];
            updateField += "DELIM,";
        }
        String quoted = request.getParameter("ZOHO_QUOTED");
        if (quoted != null && quoted.trim().length() > 0) {
            quoteChar = QUOTED[Integer.parseInt(quoted.trim())];
            updateField += "QUALIFY,";
        }
        String comment = request.getParameter("ZOHO_COMMENTCHAR");
        if (comment != null && comment.length() > 0) {
            commentChar = comment.charAt(0);
        }
        String skip = request.getParameter("ZOHO_SKIPTOP");
        if (skip != null && skip.trim().length() > 0) {
            skipTop = Long.parseLong(skip.trim());
        }
        String header = request.getParameter("FIRSTROWISFIELDS");
        if (header != null) {
            headerPresent = Boolean.parseBoolean(header);
            updateField += "HEADER,";
        }
        String format = request.getParameter("ZOHO_DATE_FORMAT");
        if (format != null && format.trim().length() > 0) {
            dateFormat = format.trim();
            updateField += "DATE,";
        }
        String thousand = request.getParameter("ZOHO_THOUSAND_SEP");
        if (thousand != null && thousand.trim().length() > 0) {
            separators[0] = ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL[Integer.parseInt(thousand.trim())];
        }
        String decimal = request.getParameter("ZOHO_DECIMAL_SEP");
        if (decimal != null && decimal.trim().length() > 0) {
            separators[1] = ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL[Integer.parseInt(decimal.trim())];
        }
        String onError = request.getParameter("ZOHO_ON_FORMAT_ERROR");
        for (int i = 0; onError != null && i < ON_ERROR.length; i++) {
            if (ON_ERROR[i].equalsIgnoreCase(onError)) {
                onImError = i;
            }
        }
        usrTZone = request.getParameter("ZOHO_IMPORT_TIMEZONE");
    }

    /** The first reading of an uploaded file: the settings it was sent with, the rest found from the file. */
    public void initializeForFileUploaded(ZDBRequest request) {
        initializeGenReqParams(request);
    }

    /** The user changed the reading settings of the sample; they all come with the request. */
    public void initializeForCSVConfigChange(ZDBRequest request) {
        updateField = "MULTI:";
        initializeGenReqParams(request);
        if (!updateField.contains("HEADER")) {
            updateField += "HEADER,";
        }
    }

    /** The settings of an import that creates or fills a table: reading settings and the table's columns. */
    public void initializeForCreation(ZDBRequest request) throws Exception {
        initializeImportReqParams(request);
        if (request.getParameter("TABLECONFIG") != null || request.getAttribute("TABLECONFIG") != null) {
            extractTableSchemaDetails(request);
        } else {
            identifyTableSchema(true, null, request);
        }
    }

    public void initializeImportReqParams(ZDBRequest request) {
        initializeGenReqParams(request);
        isIntegMode = request.getAttribute("ISINTEGMODE") != null && Boolean.parseBoolean(request.getAttribute("ISINTEGMODE").toString());
        matchNulls = request.getAttribute("MATCH_NULLS") != null && Boolean.parseBoolean(request.getAttribute("MATCH_NULLS").toString());
    }

    /**
     * Reads the columns chosen by the user from the TABLECONFIG XML: Fields (F0, F1… names),
     * FieldType (sub type ids, -2 for a column left out) and DateFormat (F_0, F_1…).
     */
    public void extractTableSchemaDetails(ZDBRequest request) throws Exception {
        Object xml = request.getParameter("TABLECONFIG");
        if (xml == null) {
            xml = request.getAttribute("TABLECONFIG");
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); // No I18N
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));
        } catch (Exception e) {
            throw new ZDBException(ZDBImportErrorCodes.UNABLE_TO_PARSE_TABLE_CONFIG, null, e, xml);
        }
        Element fields = (Element) doc.getElementsByTagName("Fields").item(0);
        Element types = (Element) doc.getElementsByTagName("FieldType").item(0);
        Element formats = (Element) doc.getElementsByTagName("DateFormat").item(0);
        resetColumns();
        String name;
        for (int j = 0; (name = fields.getAttribute("F" + j)) != null && name.length() > 0; j++) {
            String format = formats != null ? formats.getAttribute("F_" + j) : "";
            addColumn(name, Long.valueOf(types.getAttribute("F" + j)), format.length() > 0 ? format : dateFormat, ZDBUserDefinedTypeAPI.getMaxSize(Long.valueOf(types.getAttribute("F" + j))));
        }
        fieldCnt = fieldNames.size();
    }

    /** A parser over the pasted data when given, else over the uploaded file; lowerReader[0] gets its reader. */
    public CSVParser getReader(StringBuilder enterData, Reader[] lowerReader) throws Exception {
        Reader reader;
        if (enterData != null) {
            reader = new StringReader(enterData.toString());
        } else {
            File file = new File(impFileDir, fileNameInServer);
            if (!file.exists()) {
                throw new ZDBException(ZDBImportErrorCodes.FILE_NOT_FOUND_INSERVER, null, null);
            }
            reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
        }
        lowerReader[0] = reader;
        return new CSVParser(reader, new CSVStrategy(delimChar, quoteChar, commentChar));
    }

    /**
     * Reads the start of the data and finds its columns: the names from the header (or "Column 1"…),
     * and for each column its data type, size, date format and currency details. With firstTime
     * set, a delimiter not chosen by the user is found from the data first.
     */
    public void identifyTableSchema(boolean firstTime, StringBuilder enterData, ZDBRequest request) throws Exception {
        if (firstTime && !updateField.contains("DELIM")) {
            identifyDelimiter(enterData);
        }
        int sampleSize = Integer.parseInt(ZDBGlobalSettings.get("import.schema.sample.rows", "1000")); // No I18N
        Reader[] lowerReader = new Reader[1];
        List<String[]> rows = new ArrayList<String[]>();
        String[] header = null;
        CSVParser parser = getReader(enterData, lowerReader);
        try {
            for (long i = 0; i < skipTop && CSVUtil.getNextLine(parser) != null; i++) {
                // rows above the data are left out
            }
            if (headerPresent) {
                header = CSVUtil.getNextLine(parser);
            }
            String[] line;
            while (rows.size() < sampleSize && (line = CSVUtil.getNextLine(parser)) != null) {
                rows.add(line);
            }
        } finally {
            lowerReader[0].close();
        }
        if (header == null && rows.isEmpty()) {
            throw new ZDBException(ZDBImportErrorCodes.EMPTY_DATA, null, null);
        }
        int cols = header != null ? header.length : 0;
        for (String[] row : rows) {
            cols = Math.max(cols, row.length);
        }
        if (cols > MAXFIELDCOUNT + 1 && cols > ZDBImportUtil.getImportMaxColCountForUser(request, MAXFIELDCOUNT + 1)) {
            throw new ZDBException(ZDBImportErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[] {MAXFIELDCOUNT}, null);
        }
        resetColumns();
        emptyData = true;
        for (int c = 0; c < cols; c++) {
            String name = header != null && c < header.length && header[c].trim().length() > 0 ? header[c].trim() : "Column " + (c + 1); // No I18N
            List<String> values = new ArrayList<String>();
            for (String[] row : rows) {
                if (c < row.length && row[c] != null && row[c].trim().length() > 0) {
                    values.add(row[c].trim());
                }
            }
            emptyData = emptyData && values.isEmpty();
            identifyColumn(name, values);
        }
        fieldCnt = cols;
        sampleRows.clear();
        sampleRows.addAll(rows.subList(0, Math.min(rows.size(), 100)));
    }

    private void resetColumns() {
        fieldNames = new ArrayList<String>();
        dataTypes = new ArrayList<Long>();
        dateFormatArr = new ArrayList<String>();
        colSize = new ArrayList<Integer>();
        currencyCountry = new ArrayList<String[]>();
        geoDataTypes = new ArrayList<Integer>();
        showCurrencySymbol = new ArrayList<Boolean>();
    }

    private void addColumn(String name, Long subType, String format, Integer size) {
        fieldNames.add(name);
        dataTypes.add(subType);
        dateFormatArr.add(format);
        colSize.add(size);
        currencyCountry.add(new String[] {null, String.valueOf(separators[0]), String.valueOf(separators[1])});
        Integer geoRole = ZDBUserDefinedTypeAPI.GEOENAMEVSMAP.get(name.toUpperCase());
        geoDataTypes.add(geoRole != null ? geoRole : -1);
        showCurrencySymbol.add(Boolean.TRUE);
    }

    /** The data type that every value of the column fits, from the narrowest to plain text. */
    private void identifyColumn(String name, List<String> values) {
        int maxLen = 0;
        boolean multiLine = false;
        boolean ints = true, positive = true, decimals = true, percents = true, currency = true, bools = true, emails = true, urls = true, dates = true;
        String format = dateFormat;
        String currencySymbol = null;
        for (String v : values) {
            maxLen = Math.max(maxLen, v.length());
            multiLine = multiLine || v.indexOf('\n') >= 0;
            String number = stripSeparators(v);
            ints = ints && INTEGER.matcher(number).matches();
            positive = positive && ints && !number.startsWith("-");
            decimals = decimals && isDecimal(number);
            percents = percents && PERCENT.matcher(number).matches();
            if (currency && CURRENCY.matcher(v).matches()) {
                currencySymbol = currencySymbol != null ? currencySymbol : v.replaceAll("[^\\p{Sc}]", "");
            } else {
                currency = false;
            }
            bools = bools && (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("no"));
            emails = emails && EMAIL.matcher(v).matches();
            urls = urls && URL.matcher(v).matches();
            if (dates) {
                if (format != null) {
                    dates = parsesAsDate(v, format);
                } else {
                    SimpleDateFormat f = ZDBUserDefinedTypeAPI.identifyFormat(v, new boolean[1]);
                    dates = f != null;
                    format = f != null ? f.toPattern() : null;
                }
            }
        }
        Long subType;
        if (values.isEmpty()) {
            subType = ZDBUserDefinedTypeAPI.PLAIN;
        } else if (bools) {
            subType = ZDBUserDefinedTypeAPI.BOOLEAN;
        } else if (positive) {
            subType = ZDBUserDefinedTypeAPI.POSITIVE_NUMBER;
        } else if (ints) {
            subType = ZDBUserDefinedTypeAPI.NUMBER;
        } else if (decimals) {
            subType = ZDBUserDefinedTypeAPI.DECIMAL_NUMBER;
        } else if (percents) {
            subType = ZDBUserDefinedTypeAPI.PERCENT;
        } else if (currency) {
            subType = ZDBUserDefinedTypeAPI.CURRENCY;
        } else if (dates) {
            subType = ZDBUserDefinedTypeAPI.DATE;
        } else if (emails) {
            subType = ZDBUserDefinedTypeAPI.EMAIL;
        } else if (urls) {
            subType = ZDBUserDefinedTypeAPI.URL;
        } else if (multiLine || maxLen > 255) {
            subType = ZDBUserDefinedTypeAPI.MULTI_LINE;
        } else {
            subType = ZDBUserDefinedTypeAPI.PLAIN;
        }
        addColumn(name, subType, subType.equals(ZDBUserDefinedTypeAPI.DATE) ? format : null, Math.max(maxLen, 1));
        if (currency && !values.isEmpty()) {
            currencyCountry.get(currencyCountry.size() - 1)[0] = currencySymbol;
        }
    }

    private String stripSeparators(String value) {
        String v = value;
        if (separators[0] != null && separators[0] != 0) {
            v = v.replace(String.valueOf(separators[0]), "");
        }
        if (separators[1] != null && separators[1] != '.') {
            v = v.replace(separators[1].charValue(), '.');
        }
        return v;
    }

    private static boolean isDecimal(String value) {
        try {
            Double.parseDouble(value);
            return !value.endsWith("d") && !value.endsWith("f") && !value.endsWith("D") && !value.endsWith("F") && !value.toLowerCase().contains("n");
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean parsesAsDate(String value, String format) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(ZDBUserDefinedTypeAPI.getJavaDateFormat(format));
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            return f.parse(value, pos) != null && pos.getIndex() == value.length();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Takes the delimiter that splits the first lines into the same, largest number of fields. */
    private void identifyDelimiter(StringBuilder enterData) throws Exception {
        List<String> lines = new ArrayList<String>();
        Reader reader = enterData != null ? new StringReader(enterData.toString())
            : new InputStreamReader(new FileInputStream(new File(impFileDir, fileNameInServer)), StandardCharsets.UTF_8);
        try (java.io.BufferedReader in = new java.io.BufferedReader(reader)) {
            String line;
            while (lines.size() < 20 && (line = in.readLine()) != null) {
                if (line.trim().length() > 0) {
                    lines.add(line);
                }
            }
        }
        int best = -1;
        for (char delim : DELIMITERS) {
            int count = -1;
            for (String line : lines) {
                int n = line.split(Pattern.quote(String.valueOf(delim)), -1).length;
                count = (count == -1 || count == n) ? n : 0;
            }
            if (count > 1 && count > best) {
                best = count;
                delimChar = delim;
            }
        }
    }

    /** The sample of the file for the import page: the columns found and the first rows. */
    public void generateTable(JSONObject json, boolean isForNewTable, ZDBRequest request, String fileType) throws Exception {
        JSONArray data = new JSONArray();
        for (String[] row : sampleRows) {
            JSONArray jrow = new JSONArray();
            for (int c = 0; c < fieldNames.size(); c++) {
                jrow.put(c < row.length ? row[c] : "");
            }
            data.put(jrow);
        }
        json.put("data", data);
        JSONArray types = new JSONArray();
        for (Long type : dataTypes) {
            types.put(type);
        }
        json.put("dataTypes", types);
        json.put("fieldCount", fieldNames.size());
        json.put("isNewTable", isForNewTable);
        json.put("fileType", fileType);
        json.put("grid_param", new JSONObject());
    }

    /** The reading settings as the import page shows them (indexes into its choices). */
    public JSONObject generateDefaultCSVConfigFunc(ZDBRequest request) throws Exception {
        JSONObject conf = new JSONObject();
        conf.put("delimiter", indexOf(DELIMITERS, delimChar));
        conf.put("quoted", indexOf(QUOTED, quoteChar));
        conf.put("header", headerPresent);
        conf.put("skipTop", skipTop);
        conf.put("commentChar", commentChar == '\0' ? "" : String.valueOf(commentChar));
        conf.put("thousandSep", getSeparatorIndex(ZDBMetaDataConstants.THOUSAND_SEP_SYMBOL, separators[0]));
        conf.put("decimalSep", getSeparatorIndex(ZDBMetaDataConstants.DECIMAL_SEP_SYMBOL, separators[1]));
        conf.put("dateFormat", dateFormat == null ? "" : dateFormat);
        return conf;
    }

    private static int indexOf(char[] chars, char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return 0;
    }

    /** The position of the separator among the symbols offered; 0 when it is none of them. */
    public int getSeparatorIndex(char[] symbols, Character separator) {
        return separator == null ? 0 : indexOf(symbols, separator);
    }

    public String getDateFormat(int col) {
        return col < dateFormatArr.size() && dateFormatArr.get(col) != null ? dateFormatArr.get(col) : dateFormat;
    }

    /** The CRM format settings of the column, when the import comes from a CRM integration. */
    public Object[] getCRMConfig(int col) {
        return col < crmConfig.size() ? crmConfig.get(col) : null;
    }

    public String getUserTZone() {
        return usrTZone;
    }

    /** Dates of the column are moved from the user's time zone when one was given and the column holds times. */
    public boolean isAppliedTZone(int col) {
        if (usrTZone == null || col >= dataTypes.size() || !ZDBUserDefinedTypeAPI.DATE.equals(dataTypes.get(col))) {
            return false;
        }
        String format = getDateFormat(col);
        return format == null || format.contains("H") || format.contains("h");
    }

    /** True when every sampled value of the column reads as a date of the format given for it. */
    public boolean validateDateValues(int col, String[] formats) {
        String format = formats[col] != null && formats[col].length() > 0 ? formats[col] : dateFormat;
        if (format == null) {
            return false;
        }
        for (String[] row : sampleRows) {
            if (col < row.length && row[col] != null && row[col].trim().length() > 0 && !parsesAsDate(row[col].trim(), format)) {
                return false;
            }
        }
        return true;
    }

    /** Column sizes from the sub types, for columns whose size was not measured. */
    public void setColumnSize() {
        for (int i = 0; i < dataTypes.size(); i++) {
            Integer size = dataTypes.get(i) < 0 ? -1 : ZDBUserDefinedTypeAPI.getMaxSize(dataTypes.get(i));
            if (i < colSize.size()) {
                if (colSize.get(i) == null) {
                    colSize.set(i, size);
                }
            } else {
                colSize.add(size);
            }
        }
    }

    /** Puts the reading settings into the map kept with the import details. */
    public void setInfoAsAttrs(HashMap map) {
        map.put("IM_DELIMITER", indexOf(DELIMITERS, delimChar));
        map.put("IM_QUOTED", indexOf(QUOTED, quoteChar));
        map.put("IM_HEADER", headerPresent);
        map.put("IM_SKIPTOP", skipTop);
        map.put("IM_DATEFORMAT", dateFormat);
        map.put("IM_ONERROR", onImError);
        map.put("IM_FIELDS", fieldNames);
        map.put("IM_TYPES", dataTypes);
    }
}

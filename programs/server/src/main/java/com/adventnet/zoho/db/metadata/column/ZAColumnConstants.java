/*
 * Defines the string keys used to read and write column-change maps, such as the one
 * ZAColumnAddition passes to its handlers. Each constant only maps a name to a value. The value,
 * not the constant's name, is what appears in the map. The shown addition code looks up several of
 * these keys by literal text, so changing a value here would not change those lookups.
 */
package com.adventnet.zoho.db.metadata.column;

public class ZAColumnConstants {

    public static final String DATATYPE = "DATATYPE";
    /**
     * Several values drop the underscore used in the constant name; for example, OLD_SUBTYPE maps
     * to "OLDSUBTYPE". Use the value when matching map keys by hand.
     */
    public static final String OLD_SUBTYPE = "OLDSUBTYPE";
    public static final String NEW_SUBTYPE = "NEWSUBTYPE";
    public static final String DEFAULT = "DEFAULT";
    public static final String COLUMN_ID = "COLUMN_ID";
    public static final String DRILL_DOWN = "DRILLDOWN";
    public static final String GEOROLE = "GEOROLE";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String ISNULLABLE = "ISNULLABLE";
    public static final String NO_GO = "NO_GO";
    public static final String MANDATORY = "MANDATORY";
    public static final String PII = "PII";
    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String MAXSIZE = "MAXSIZE";
    public static final String ACTION = "ACTION";
    public static final String INSERT = "INSERT";
    public static final String DELETE = "DELETE";
    public static final String UPDATE = "UPDATE";
    /**
     * SYNONYMS, DEFAULT_FUNCTION and COLUMN_PRIORITY are the keys whose presence makes
     * ZAColumnAddition run its NLP handler.
     */
    public static final String SYNONYMS = "SYNONYMS";
    public static final String DEFAULT_FUNCTION = "DEFAULT_FUNCTION";
    public static final String COLUMN_PRIORITY = "COLUMN_PRIORITY";
    public static final String DATATYPE_CHANGE_OPTION = "DATATYPE_CHANGE_OPTION";
    public static final String MANDATORY_CHANGE_OPTION = "MANDATORY_CHANGE_OPTION";
    public static final String DRILL_DOWN_OPTION = "DRILL_DOWN_OPTION";
    public static final String VIEW_INDEX = "VIEW_INDEX";
    public static final String REFERENCE_INFO = "REFERENCE_INFO";
    public static final String FKCONSTRAINT = "FKCONSTRAINT";
    public static final String REFERREDCOLUMN = "REFERREDCOLUMN";
    public static final String COLUMN_ELEMENT = "COLUMN_ELEMENT";
    public static final String DRILLDOWN_ALLOWED = "DRILLDOWN_ALLOWED";
    /**
     * ZAColumnAddition reads this key after its handlers run, then overwrites it with the combined
     * alter statement.
     */
    public static final String ALTER_QUERY = "ALTER_QUERY";
    public static final String DROP_INDEX_QUERY = "DROP_INDEX_QUERY";
    public static final String DECIMAL_PLACE = "DECIMALPLACE";
    public static final String NEGATIVE_SIGN = "NEGATIVESIGN";
    public static final String CURRENCY_FORMAT = "CURRENCYFORMAT";
    public static final String THOUSAND_SEP_SYMBOL = "THOUSANDSEPSYMBOL";
    public static final String DECIMAL_SEP_SYMBOL = "DECIMALSEPSYMBOL";
    public static final String DATE_FORMAT = "DATEFORMAT";
    public static final String MAX_LENGTH_SIZE = "MAXLENGTHSIZE";
    public static final String DROPPED_INDEXES = "DROPPEDINDEXES";
    public static final String IS_UNIQUE = "ISUNIQUE";
    public static final String TABLE_NAME = "TABLENAME";
    public static final String LOOKUP_TYPE = "LOOKUPTYPE";
    public static final String PARENT_LOOKUP_COLID = "PARENTLOOKUPCOLID";
    public static final String FORMULA_QT_LIST = "FORMULAQTLIST";
    /**
     * The value is shortened to "REFERRORS" and does not match the constant's name.
     */
    public static final String REFERENCE_ERRORS = "REFERRORS"; 
    public static final String IS_MATERIALISED = "IS_MATERIALISED";
}

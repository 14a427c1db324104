package com.adventnet.zoho.db.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A function call of a formula: its name and its arguments, each argument a list of the tokens
 * (strings) and function calls it is made of.
 */
public class FunctionCalls implements Cloneable {

    /** The functions that formulas may call, by upper-case name. */
    public static final List<String> functions = Collections.unmodifiableList(Arrays.asList(
        "ABS", "CEIL", "CEILING", "FLOOR", "ROUND", "TRUNCATE", "SQRT", "POWER", "POW", "EXP", "LN", "LOG", "LOG2", "LOG10", "MOD", "SIGN", "PI", "RAND",
        "SIN", "COS", "TAN", "ASIN", "ACOS", "ATAN", "DEGREES", "RADIANS",
        "CONCAT", "CONCAT_WS", "LENGTH", "SUBSTRING", "SUBSTR", "LEFT", "RIGHT", "TRIM", "LTRIM", "RTRIM", "REPLACE", "LPAD", "RPAD", "REVERSE", "REPEAT",
        "LOCATE", "POSITION", "FORMAT", "FIELD", "ASCII", "CHAR",
        "IF", "IFNULL", "COALESCE", "NULLIF", "GREATEST", "LEAST", "ISNULL",
        "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "QUARTER", "DAYOFWEEK", "DAYOFMONTH", "DAYOFYEAR", "WEEKDAY", "WEEKOFYEAR", "YEARWEEK",
        "DATE", "TIME", "CURDATE", "CURRENT_DATE", "CURTIME", "CURRENT_TIME", "CURRENT_TIMESTAMP", "SYSDATE", "UNIX_TIMESTAMP",
        "DATE_ADD", "DATE_SUB", "ADDDATE", "SUBDATE", "DATEDIFF", "DATE_FORMAT", "MAKEDATE", "EXTRACT", "CAST",
        "SUM", "AVG", "MIN", "MAX", "COUNT", "STDDEV", "VARIANCE", "MEDIAN", "MEAN", "MODE", "COMPUTE", "USEJOIN")); // No I18N

    /** Functions whose value depends on the time of the evaluation: a formula using one must be evaluated again later. */
    static final List<String> CURRENT_TIME_FUNCTIONS = Collections.unmodifiableList(Arrays.asList(
        "NOW", "CURDATE", "CURRENT_DATE", "CURTIME", "CURRENT_TIME", "CURRENT_TIMESTAMP", "SYSDATE", "LOCALTIME", "LOCALTIMESTAMP", "UTC_DATE", "UTC_TIMESTAMP", "UNIX_TIMESTAMP")); // No I18N

    private String functionName;
    private String openBrace = "(";
    private String closeBrace = ")";
    private ArrayList functionArgs = new ArrayList();

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(Object functionName) {
        this.functionName = functionName == null ? null : functionName.toString();
    }

    public void setOpenBrace(String openBrace) {
        this.openBrace = openBrace;
    }

    public void setCloseBrace(String closeBrace) {
        this.closeBrace = closeBrace;
    }

    /** The arguments, each a list of tokens and function calls. */
    public ArrayList getFunctionArgs() {
        return functionArgs;
    }

    /** Adds the given arguments after those there are. */
    public void addFunctionArgList(ArrayList args) {
        functionArgs.addAll(args);
    }

    /** Puts the given arguments in place of those there are. */
    public void replaceFunctionArg(ArrayList args) {
        functionArgs = new ArrayList(args);
    }

    /**
     * The call as the database reads it: [0] its tokens (the name, the brace, the arguments
     * separated by commas, the closing brace), [1] whether it or a call in its arguments depends on
     * the time of the evaluation.
     */
    public Object[] getDBExpr() {
        ArrayList tokens = new ArrayList();
        boolean needSave = CURRENT_TIME_FUNCTIONS.contains(String.valueOf(functionName).toUpperCase());
        tokens.add(functionName);
        tokens.add(openBrace == null ? "(" : openBrace);
        for (int i = 0; i < functionArgs.size(); i++) {
            if (i > 0) {
                tokens.add(",");
            }
            Object arg = functionArgs.get(i);
            List parts = arg instanceof List ? (List) arg : Collections.singletonList(arg);
            for (Object part : parts) {
                if (part instanceof FunctionCalls) {
                    Object[] inner = ((FunctionCalls) part).getDBExpr();
                    tokens.addAll((ArrayList) inner[0]);
                    needSave |= (Boolean) inner[1];
                } else {
                    tokens.add(part);
                }
            }
        }
        tokens.add(closeBrace == null ? ")" : closeBrace);
        return new Object[] {tokens, Boolean.valueOf(needSave)};
    }

    /** A copy whose argument lists (and the calls in them) can be changed without changing this one. */
    @Override
    public FunctionCalls clone() {
        try {
            FunctionCalls copy = (FunctionCalls) super.clone();
            copy.functionArgs = copyList(functionArgs);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ArrayList copyList(List list) {
        ArrayList copy = new ArrayList(list.size());
        for (Object o : list) {
            if (o instanceof FunctionCalls) {
                copy.add(((FunctionCalls) o).clone());
            } else if (o instanceof List) {
                copy.add(copyList((List) o));
            } else {
                copy.add(o);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object token : (ArrayList) getDBExpr()[0]) {
            sb.append(token);
        }
        return sb.toString();
    }
}

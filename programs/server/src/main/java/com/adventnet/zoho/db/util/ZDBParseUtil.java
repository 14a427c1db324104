package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Splitting and joining of the lists that requests carry as text. */
public class ZDBParseUtil {
    /** The e-mail ids in lower case, each once, in their first order. */
    public static String[] getLowerCaseAndDistinctEmailIds(String[] emailIds) {
        Set<String> ids = new LinkedHashSet<String>();
        for (String id : emailIds) {
            if (id != null && id.trim().length() > 0) {
                ids.add(id.trim().toLowerCase());
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /** The elements of an array or a collection joined with the separator. */
    public static String join(Object values, char separator) {
        StringBuilder buf = new StringBuilder();
        if (values instanceof Iterable) {
            for (Object v : (Iterable) values) {
                buf.append(buf.length() > 0 ? String.valueOf(separator) : "").append(v);
            }
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(values); i < n; i++) {
                buf.append(i > 0 ? String.valueOf(separator) : "").append(Array.get(values, i));
            }
        } else if (values != null) {
            buf.append(values);
        }
        return buf.toString();
    }

    /** The text without the enclosing chars at both ends, when it has them ("\"a\"" gives "a"). */
    public static String removeEnclosedChars(String value, String enclosing) {
        if (value != null && value.length() >= 2 * enclosing.length() && value.startsWith(enclosing) && value.endsWith(enclosing)) {
            return value.substring(enclosing.length(), value.length() - enclosing.length());
        }
        return value;
    }

    /** The name without the quotes around its table and column parts: "\"T\".\"C\"" gives T.C. */
    public static String removeTableColQuotes(String name) {
        StringBuilder buf = new StringBuilder();
        for (String part : splitString(name, '.', '\\')) {
            buf.append(buf.length() > 0 ? "." : "").append(removeEnclosedChars(part.trim(), "\""));
        }
        return buf.toString();
    }

    /** The e-mail ids of the list; with validate set each must look like an e-mail id. */
    public static String[] splitAsEmailIds(String emailIds, String separator, boolean validate) throws ZDBException {
        List<String> ids = new ArrayList<String>();
        for (String id : splitString(emailIds, separator)) {
            String trimmed = id.trim();
            if (trimmed.length() == 0) {
                continue;
            }
            if (validate && !trimmed.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ZDBException(ZDBCommonErrorCodes.INVALID_PARAM_VALUE, new Object[] {trimmed, "EMAILID"}, null); // No I18N
            }
            ids.add(trimmed);
        }
        return ids.toArray(new String[ids.size()]);
    }

    public static int[] splitAsInt(String values, String separator) {
        String[] parts = splitString(values, separator);
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    /** The numbers of the list; a value that is no number is reported against the parameter paramName. */
    public static long[] splitAsLong(String values, String separator, String paramName) throws ZDBException {
        Long[] objs = splitAsLongObj(values, separator, paramName);
        long[] result = new long[objs.length];
        for (int i = 0; i < objs.length; i++) {
            result[i] = objs[i];
        }
        return result;
    }

    public static Long[] splitAsLongObj(String values, String separator, String paramName) throws ZDBException {
        if (values == null) {
            return new Long[0];
        }
        List<Long> result = new ArrayList<Long>();
        for (String part : splitString(values, separator)) {
            if (part.trim().length() == 0) {
                continue;
            }
            try {
                result.add(Long.valueOf(part.trim()));
            } catch (NumberFormatException e) {
                throw new ZDBException(ZDBCommonErrorCodes.INVALID_PARAM_VALUE, new Object[] {part, paramName}, e);
            }
        }
        return result.toArray(new Long[result.size()]);
    }

    /** The parts between the separators (text, not a pattern); an empty text gives no parts. */
    public static String[] splitString(String value, String separator) {
        if (value == null || value.length() == 0) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int idx;
        while ((idx = value.indexOf(separator, start)) >= 0) {
            parts.add(value.substring(start, idx));
            start = idx + separator.length();
        }
        parts.add(value.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /** The parts between the separator chars; a char after the escape char is taken as it is. */
    public static String[] splitString(String value, char separator, char escape) {
        if (value == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == escape && i + 1 < value.length()) {
                cur.append(value.charAt(++i));
            } else if (c == separator) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts.toArray(new String[parts.size()]);
    }
}

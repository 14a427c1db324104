package com.adventnet.zoho.db.util;

import com.zoho.reports.framework.conversion.EscapeUtil;

/** Writes markup into a buffer: raw text with a(), attributes (name="value", escaped) with attr(). */
public class ZDBExtendedAppendable {
    public final StringBuilder out;

    public ZDBExtendedAppendable(StringBuilder out) {
        this.out = out;
    }

    public ZDBExtendedAppendable a(String text) {
        out.append(text);
        return this;
    }

    /** Adds name="value" (a null value as an empty one). */
    public ZDBExtendedAppendable attr(String name, Object value) {
        out.append(' ').append(name).append("=\"").append(value == null ? "" : EscapeUtil.escSplCharsAsHTML(String.valueOf(value))).append('"');
        return this;
    }
}

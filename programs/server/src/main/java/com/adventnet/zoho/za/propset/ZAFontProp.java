package com.adventnet.zoho.za.propset;

import java.awt.Color;
import java.awt.Font;

/**
 * A font property of a chart (ZAFontProp row): family, style ("plain", "bold" or "italic", kept as
 * the AWT style 0, 1 or 2), size and colour, with the AWT font made of them.
 */
public class ZAFontProp {
    public String propName;
    public String fontName;
    public Integer fontStyle;
    public Integer fontSize;
    public Color fontColor;
    public Font fontObj;

    /** A null colour is black, a null size 12. */
    ZAFontProp(String propName, String fontName, String fontStyle, Integer fontSize, Integer fontColor) {
        this.propName = propName;
        this.fontName = fontName;
        this.fontStyle = toAwtStyle(fontStyle);
        this.fontSize = fontSize == null ? 12 : fontSize;
        this.fontColor = new Color(fontColor == null ? 0 : fontColor);
        this.fontObj = new Font(fontName, this.fontStyle, this.fontSize);
    }

    /** "bold" or "italic" in any case (or the AWT number as text); anything else is plain. */
    static int toAwtStyle(String style) {
        if (style == null) {
            return Font.PLAIN;
        }
        String s = style.trim().toLowerCase();
        if (s.equals("bold") || s.equals(String.valueOf(Font.BOLD))) {
            return Font.BOLD;
        }
        if (s.equals("italic") || s.equals(String.valueOf(Font.ITALIC))) {
            return Font.ITALIC;
        }
        return Font.PLAIN;
    }
}

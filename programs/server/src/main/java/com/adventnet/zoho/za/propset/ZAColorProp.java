/*
 * Holds a named color property made of a color type plus a start and an end color.
 */
package com.adventnet.zoho.za.propset;

import java.awt.Color;

public class ZAColorProp {
    public String propName;
    public String clrType;
    public Color startClr;
    public Color endClr;
    ZAColorProp(String propName,String clrType,Integer startClr,Integer endClr){
        this.propName = propName;
        this.clrType = clrType;
        // Integer colors become opaque java.awt.Color values built from their low 24 bits.
        this.startClr = new Color(startClr);
        this.endClr = new Color(endClr);
    }
    ZAColorProp(String propName,String clrType,Color startClr,Color endClr){
	this.propName = propName;
        this.clrType = clrType;
        this.startClr = startClr;
        this.endClr = endClr;
    }
    public String getStartClrHex() {
        // Masking drops the alpha byte; for example, RGB 255 gives "#0000ff".
        return "#" + String.format("%06x", startClr.getRGB() & 0x00ffffff);
    }

}

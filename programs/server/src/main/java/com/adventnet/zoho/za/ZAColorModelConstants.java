/*
 * Exposes the default colour model as a JSONObject together with the list of its top-level keys.
 * It also holds index constants and key strings used for colour palettes.
 */
package com.adventnet.zoho.za;

import com.adventnet.zoho.db.common.ZDBErrorCode;

import java.util.Iterator;

import org.json.JSONObject;

public class ZAColorModelConstants {

    public static final JSONObject DEFAULT_COLOR_MODEL = ZAColorModelUtil.initializeDefaultColorModel();
    public static final String [] TYPE_KEYS;

    public static final int ID=0;
    public static final int TYPE=1;
    public static final int DISPNAME=2;
    public static final int COLORS=3;
    public static final int BRIGHTNESS=4;
    public static final int CONTRAST=5;
    public static final int TRANSPARENCY=6;
    public static final int REVERSEGRADIENT=7;
    public static final int MERGEGRADIENT=8;
    public static final int STEPS=9;
    public static final String SOLID="SOLID";
    public static final String ONE="ONE";
    public static final String TWO="TWO";
    public static final String Prop = "CLR_PLT_CHANGE";
    public static final String RECENT_USED_COLORS_USER_KEY = "RECENT_USED_COLORS";

    public static final ZDBErrorCode PLT_NAME_LENGTH = new ZDBErrorCode(21151,"PLT_NAME_LENGTH","zrpt.dbsettings.colormodel.js.namelenrest",400);

    static{
        // Static initialisers run in textual order, so DEFAULT_COLOR_MODEL is already built when
        // this block runs. TYPE_KEYS gets one slot per top-level key, filled in the order keys()
        // returns them.
        Iterator<String> keyList = DEFAULT_COLOR_MODEL.keys();
        TYPE_KEYS = new String[DEFAULT_COLOR_MODEL.length()];
        int i = 0;
        while(keyList.hasNext()){
            TYPE_KEYS[i] = keyList.next();
            i++;
        }
    }
    
}

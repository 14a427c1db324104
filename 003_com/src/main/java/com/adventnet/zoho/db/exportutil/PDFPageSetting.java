package com.adventnet.zoho.db.exportutil;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.lowagie.text.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDFPageSetting {
    public String topMargin;

    public String tocPages;

    public String title;

    public String roman;

    public String rightMargin;

    public String paperWidth;

    public String pageOffset;

    public Map map;

    public List list;

    public String leftMargin;

    public String language;

    public String isShowHeader;

    public String isShowFooter;

    public String bottomMargin;

    public PDFPageSetting(ZDBRequest request, HashMap<String,Object> hashMap, Rectangle rectangle) {
        throw new UnsupportedOperationException("PDFPageSetting constructor not written yet");
    }
}

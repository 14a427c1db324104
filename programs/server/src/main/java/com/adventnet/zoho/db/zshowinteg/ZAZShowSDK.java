package com.adventnet.zoho.db.zshowinteg;

import com.adventnet.zoho.db.common.ZDBErrorCode;

public interface ZAZShowSDK {
    ZDBErrorCode ZOHOSHOW_INVALID_SLIDE_INDEX = new ZDBErrorCode(2010, "ZOHOSHOW_INVALID_SLIDE_INDEX", "zrpt.javaerr.zshowinteg.zohoshow_invalid_slide_index", 400);
}

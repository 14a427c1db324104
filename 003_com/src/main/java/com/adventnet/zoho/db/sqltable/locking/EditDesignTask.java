package com.adventnet.zoho.db.sqltable.locking;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.sqltable.ZohoDBConversion;

public class EditDesignTask {
    public EditDesignTask(ZohoDBConversion zohoDBConversion, Long id, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("EditDesignTask constructor not written yet");
    }
}

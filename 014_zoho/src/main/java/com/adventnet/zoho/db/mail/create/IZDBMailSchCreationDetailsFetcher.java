package com.adventnet.zoho.db.mail.create;

import com.adventnet.zoho.db.common.ZDBRequest;

public class IZDBMailSchCreationDetailsFetcher {
    public ZDBMailSchCreationDetails getMailSchCreationDetails(ZDBRequest request) {
        throw new UnsupportedOperationException("IZDBMailSchCreationDetailsFetcher.getMailSchCreationDetails not written yet");
    }
}

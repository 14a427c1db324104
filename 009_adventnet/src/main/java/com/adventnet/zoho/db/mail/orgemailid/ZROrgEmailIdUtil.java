package com.adventnet.zoho.db.mail.orgemailid;

public class ZROrgEmailIdUtil {
    public Object fetchEmailIdFromZsoId(Long id, Long id1, Long id2) {
        throw new UnsupportedOperationException("ZROrgEmailIdUtil.fetchEmailIdFromZsoId not written yet");
    }
}

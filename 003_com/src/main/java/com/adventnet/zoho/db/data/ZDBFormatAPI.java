package com.adventnet.zoho.db.data;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.ZDBMetaDataFetchUtil.MetaDataFetcher;
import java.util.List;

public class ZDBFormatAPI {
    public static void copyFormat(MetaDataFetcher metaDataFetcher, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBFormatAPI.copyFormat not written yet");
    }

    public static void copyFormat(MetaDataFetcher metaDataFetcher, Long id, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBFormatAPI.copyFormat not written yet");
    }

    public static List<Object[]> getCondFormatList(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBFormatAPI.getCondFormatList not written yet");
    }

    public static void setConditionalFormat(List<Object[]> list, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("ZDBFormatAPI.setConditionalFormat not written yet");
    }

    public static void updateCondFmtOnDatatypeChange(Long id, Long id1, Long id2, Long id3, ZDBRequest request) {
        throw new UnsupportedOperationException("ZDBFormatAPI.updateCondFmtOnDatatypeChange not written yet");
    }
}

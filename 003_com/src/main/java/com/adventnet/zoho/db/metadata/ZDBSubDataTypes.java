package com.adventnet.zoho.db.metadata;

public class ZDBSubDataTypes {
    public static boolean isConversionAllowedEvenIfUsedInViews(Long id, Long id1) {
        throw new UnsupportedOperationException("ZDBSubDataTypes.isConversionAllowedEvenIfUsedInViews not written yet");
    }

    public static boolean isSuitableDefaultFunction(Long id, String name) {
        throw new UnsupportedOperationException("ZDBSubDataTypes.isSuitableDefaultFunction not written yet");
    }

    public static boolean shouldDefaultFuntionBeReset(Long id, Long id1, String name) {
        throw new UnsupportedOperationException("ZDBSubDataTypes.shouldDefaultFuntionBeReset not written yet");
    }
}

package com.adventnet.zoho.db.util;

public class ZDBExtendedAppendable {
    public Object out;

    public ZDBExtendedAppendable(StringBuilder stringBuilder) {
        throw new UnsupportedOperationException("ZDBExtendedAppendable constructor not written yet");
    }

    public Object a(String name) {
        throw new UnsupportedOperationException("ZDBExtendedAppendable.a not written yet");
    }

    public Object attr(String name, Object obj) {
        throw new UnsupportedOperationException("ZDBExtendedAppendable.attr not written yet");
    }
}

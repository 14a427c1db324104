package com.adventnet.zoho.db.login;

public class ZRCurrentServiceOrg {
    public Object sharedByType;

    public boolean sharedBy;

    public String ownerZuid;

    public ZRCurrentServiceOrg(Object obj, String name) {
        throw new UnsupportedOperationException("ZRCurrentServiceOrg constructor not written yet");
    }

    public boolean isActSharedBySet() {
        throw new UnsupportedOperationException("ZRCurrentServiceOrg.isActSharedBySet not written yet");
    }
}

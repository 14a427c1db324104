package com.adventnet.zoho.db.login;

/**
 * What a request acts on, as the sign-in filter works it out: the id it is shared by (an object,
 * a database, a service org…), the kind of that id, and the owner's ZUID.
 */
public class ZRCurrentServiceOrg {
    public Object sharedBy;

    public String sharedByType;

    public Long ownerZuid;

    public ZRCurrentServiceOrg(Object sharedBy, String sharedByType) {
        this.sharedBy = sharedBy;
        this.sharedByType = sharedByType;
    }

    /** Whether the id the request is shared by is known yet. */
    public boolean isActSharedBySet() {
        return sharedBy != null;
    }
}

/*
 * Immutable holder for one drill-down permission entry: whether drilling is allowed, an integer
 * drill column setting, and the permission, sharer and recipient ids, all read back through
 * getters.
 */
package com.adventnet.zoho.db.security;

public class ZADynamicDrillColumns {
    private boolean canDrill;
    private int drill_SelCols;
    private long permId;
    private long sharedBy;
    private long sharedTo;

    /**
     * The argument order is sharedTo before sharedBy, unlike the field order, so callers must pass
     * the recipient id fourth and the sharer id fifth.
     */
    public ZADynamicDrillColumns(boolean canDrill, int drill_SelCols, long permId, long sharedTo, long sharedBy){
        this.canDrill = canDrill;
        this.drill_SelCols = drill_SelCols;
        this.permId = permId;
        this.sharedBy = sharedBy;
        this.sharedTo = sharedTo;

    }

    public long getPermId(){
        return this.permId;
    }
    public long getSharedBy(){
        return this.sharedBy;
    }

    public long getSharedTo(){
        return this.sharedTo;
    }
    
    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean isDrillAllowed(){
        return this.canDrill;
    }

    public int showViewColsForDynamicDrill(){
        return this.drill_SelCols;
    }
}

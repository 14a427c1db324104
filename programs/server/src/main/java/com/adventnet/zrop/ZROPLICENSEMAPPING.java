/*
 * Constants naming the ZROPLicenseMapping table and its six columns, each column name paired with
 * an _IDX int giving its position, numbered 1 through 6 in declaration order.
 */
package com.adventnet.zrop;

public final class ZROPLICENSEMAPPING {
    /**
     * Private constructor blocks instantiation of this constant holder.
     */
    private ZROPLICENSEMAPPING(){}

    public static final String TABLE = "ZROPLicenseMapping";
    
    public static final String ID = "ID";
    public static final int ID_IDX = 1;
    
    public static final String LICENSE_ID = "LICENSE_ID";
    public static final int LICENSE_ID_IDX = 2;
    
    public static final String COMPONENT_ID = "COMPONENT_ID";
    public static final int COMPONENT_ID_IDX = 3;
    
    public static final String COMPONENTVALUE = "COMPONENTVALUE";
    public static final int COMPONENTVALUE_IDX = 4;
    
    public static final String CREATEDTIME = "CREATEDTIME";
    public static final int CREATEDTIME_IDX = 5;

    public static final String ISCUSTOMCOMPONENT = "ISCUSTOMCOMPONENT";
    public static final int ISCUSTOMCOMPONENT_IDX = 6;

}

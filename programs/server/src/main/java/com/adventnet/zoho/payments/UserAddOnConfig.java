/*
 * Builds one user add-on record from a positional Object array read in the constructor, then
 * prices it. Quantities and feature flags come from fixed indexes 0 to 21 through the
 * ZDBPaymentUtil helpers. The name and the unit cost both come from ZDBPaymentCache, looked up by
 * plan id.
 */
package com.adventnet.zoho.payments;

import java.io.Serializable;

public class UserAddOnConfig implements ZDBPricingConstants,Serializable {
    public long addOnId     = ZDBPricingConstants.ZERO;
    public long addOnPlanId = ZDBPricingConstants.ZERO;
    public String addOnName    ="";
    public String userProfileId="-1";
    int addOnDBs          = 0;
    public long addOnRows = ZDBPricingConstants.ZERO;
    int addOnUsers        = 0;
    int addOnQts          = 0;
    int addOnEmailSch     = 0;
    boolean rebrandingAddOn = false;
    boolean backUpAddOn   = false;
    int scheduledImportCount = 0;
    boolean multipleDBOwner  = false;
    
    public int quantity=0;
    
    long addOnAPIUnits=ZDBPricingConstants.ZERO;
    int reportsCount = 0;
    boolean dbGroup = false;
    boolean pvtLink = false;
    boolean slideshow = false;
    boolean liveChat = false;
    boolean importFromEmail = false;
    boolean auditLog = false;
    int addOnAlertSch = 0;
    
    /**
     * Index 1 is cast straight to String, so a non-string value throws ClassCastException. Index
     * 12 is read as an int and then widened to long.
     */
    public UserAddOnConfig(Object[] userAddOnDetails) throws Exception {
        addOnId       = ZDBPaymentUtil.getLongValueFromArray(userAddOnDetails, 0);
        addOnPlanId   = ZDBPaymentUtil.getLongValueFromArray(userAddOnDetails, 11);
        // The plan id at index 11 must be read before this lookup, because the name is keyed by
        // it.
        addOnName = ZDBPaymentCache.getAddOnName(addOnPlanId);
        userProfileId =(String) userAddOnDetails[1];
        addOnDBs =  ZDBPaymentUtil.getIntValueFromArray(userAddOnDetails, 2);
        addOnRows    = ZDBPaymentUtil.getLongValueFromArray(userAddOnDetails, 3);
        addOnUsers   = ZDBPaymentUtil.getIntValueFromArray(userAddOnDetails, 4);
        addOnQts     = ZDBPaymentUtil.getIntValueFromArray(userAddOnDetails, 5);
        rebrandingAddOn = ZDBPaymentUtil.getBooleanValueFromArray(userAddOnDetails, 6);
        backUpAddOn     = ZDBPaymentUtil.getBooleanValueFromArray(userAddOnDetails, 7);
        scheduledImportCount = ZDBPaymentUtil.getIntValueFromArray(userAddOnDetails,8);
        multipleDBOwner      = ZDBPaymentUtil.getBooleanValueFromArray(userAddOnDetails,9);
        
        quantity = ZDBPaymentUtil.getIntValueFromArray(userAddOnDetails, 10);
        addOnAPIUnits =(long) ZDBPaymentUtil.getIntValueFromArray(userAddOnDetails, 12);
        addOnEmailSch=(int) ZDBPaymentUtil.getIntValueFromArray(userAddOnDetails, 13);
        reportsCount = ZDBPaymentUtil.getIntValueFromArray(userAddOnDetails,14);
        dbGroup = ZDBPaymentUtil.getBooleanValueFromArray(userAddOnDetails,15);
        pvtLink = ZDBPaymentUtil.getBooleanValueFromArray(userAddOnDetails,16);
        slideshow = ZDBPaymentUtil.getBooleanValueFromArray(userAddOnDetails,17);
        liveChat = ZDBPaymentUtil.getBooleanValueFromArray(userAddOnDetails,18);
        importFromEmail = ZDBPaymentUtil.getBooleanValueFromArray(userAddOnDetails,19);
        auditLog = ZDBPaymentUtil.getBooleanValueFromArray(userAddOnDetails,20);
        addOnAlertSch=(int) ZDBPaymentUtil.getIntValueFromArray(userAddOnDetails, 21);
    }
    
    public long getAddOnPlanId(){
        return this.addOnPlanId;
    }
    public long getAddOnId(){
        return this.addOnId;
    }
    public String getAddOnName(){
        return this.addOnName;
    }
    
    /**
     * Multiplies the cached plan cost by quantity; for example, a cost of 10.0 with quantity 3
     * gives 30.0. A quantity of zero or less returns 0 without calling the cache.
     */
    public double getUserAddOnCost() throws Exception {
        if(this.quantity > 0) {
            return ZDBPaymentCache.getAddOnCost(addOnPlanId) * this.quantity;
        }
        return 0;
    }
}

/*
 * An eagerly created singleton license manager whose expiry check and enabled check both read the
 * same allowance flag from ZROPLicense, and which allows exactly one node.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.codestudio.framework.license;

import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicReqProcessor;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;

import java.util.Set;

public class CodeStudioLicenseManager extends AbstractCSNodeLicenseManager {
    private static final CodeStudioLicenseManager INSTANCE = new CodeStudioLicenseManager();

    protected CodeStudioLicenseManager() {
    }

    public static CodeStudioLicenseManager getInstance() {
        return INSTANCE;
    }

    protected String getLicenseReqProcessorName() {
        return MultiAppLicReqProcessor.getReqProcessorName();
    }

    public Boolean isLicenseExpired() throws Exception {
        // This is the exact negation of isEnabled. Each call queries the license again, so the two
        // results can disagree only if the license changes between the calls.
        return !ZROPLicense.getInstance().isCodeStudioAllowed();
    }

    public Boolean isEnabled() throws Exception {
        return ZROPLicense.getInstance().isCodeStudioAllowed();
    }

    public Integer getAllowedNodesCount() throws Exception {
        // A fixed limit of one node, whatever the license holds.
        return 1;
    }

    @Override
    public void moveToGracePeriod(Set<Long> nodeIds, Integer gracePeriodDays) throws Exception {
        // Passes the call unchanged to the inherited grace-period handling.
        super.moveToGracePeriod(nodeIds, gracePeriodDays);
    }
}

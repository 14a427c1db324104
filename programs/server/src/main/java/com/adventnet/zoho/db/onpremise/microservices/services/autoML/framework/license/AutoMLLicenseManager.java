package com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.license;

import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicReqProcessor;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;

import java.util.Set;

/**
 * In this case,
 * AutoML service would be single-node license.
 * Not a license per node.
 * Entire workflow is in aggregate level.
 */
public class AutoMLLicenseManager extends AbstractMLNodeLicenseManager {
    /**
     * Created eagerly when the class loads. getInstance always returns this same object.
     */
    private static final AutoMLLicenseManager INSTANCE = new AutoMLLicenseManager();

    /**
     * Protected rather than private, so subclasses can still be created.
     */
    protected AutoMLLicenseManager() {
        // singleton
    }

    public static AutoMLLicenseManager getInstance() {
        return INSTANCE;
    }

    protected String getLicenseReqProcessorName() {
        return MultiAppLicReqProcessor.getReqProcessorName();
    }

    /**
     * This is the exact negation of isEnabled, so the two always disagree.
     */
    public Boolean isLicenseExpired() throws Exception {
        return !ZROPLicense.getInstance().isAutoMLAllowed();
    }

    public Boolean isEnabled() throws Exception {
        return ZROPLicense.getInstance().isAutoMLAllowed();
    }

    public Integer getAllowedNodesCount() throws Exception {
        // This will always be one because only one license is the limit for AutoML service.
        return 1;
    }

    @Override
    public void moveToGracePeriod(Set<Long> nodeIds, Integer graceDays) throws Exception {
        super.moveToGracePeriod(nodeIds, graceDays);
    }
}

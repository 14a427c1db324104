/*
 * A single shared license manager for multi-app deployments that plugs product license facts into
 * its base class. Expiry comes from ZROPLicense, whether multi-server licensing is on comes from
 * ZROPLicenseUtil, and the allowed node count comes from the ZROP module properties. The
 * request-processor name links it to MultiAppLicReqProcessor.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.license;

import com.adventnet.tools.prevalent.Wield;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.license.AbstractAppLicenseManager;

import java.util.Set;

public class MultiAppLicenseManager extends AbstractAppLicenseManager {

    private static final MultiAppLicenseManager INSTANCE = new MultiAppLicenseManager();
    public static final String SERVER_HOME = System.getenv("SERVER_HOME") != null
        ? System.getenv("SERVER_HOME")
        : System.getProperty("server.home");

    public static MultiAppLicenseManager getInstance() {
        return INSTANCE;
    }
    /**
     * The constructor is protected rather than private, but callers in this code get the shared
     * INSTANCE through getInstance.
     */
    protected MultiAppLicenseManager() {
    }

    public String getLicenseReqProcessorName() {
        return MultiAppLicReqProcessor.getReqProcessorName();
    }

    public Boolean isLicenseExpired() throws Exception {
        return ZROPLicense.getInstance().isLicenseExpired();
    }

    public Boolean isEnabled() throws Exception {
        return ZROPLicenseUtil.isMultiServerLicenseEnabled();
    }

    /**
     * The property counts only the extra app servers, so one is added for the primary. A value of
     * "2" gives 3 nodes, and a missing property gives 0 + 1 = 1. A non-numeric value makes
     * parseInt throw NumberFormatException.
     */
    public Integer getAllowedNodesCount() throws Exception {
        return Integer.parseInt(Wield.getInstance()
                .getModuleProperties("ZROP")
                .getProperty("UP_ADD_APPSERVER_COUNT", "0")
        ) + 1;
    }

    /**
     * The method passes its arguments to the base implementation unchanged.
     */
    @Override
    public void moveToGracePeriod(Set<Long> nodeIds, Integer gracePeriodDays) throws Exception {
        super.moveToGracePeriod(nodeIds, gracePeriodDays);
    }
}

/*
 * Supplies HA license state as a singleton. HA counts as enabled on every edition except the
 * personal one, and an enabled license allows one node. A disabled license is moved into a grace
 * period, and expiry is never reported.
 */
package com.adventnet.zoho.db.onpremise.ha.license;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.distributedserver.license.scheduler.LicenseValidatorTask;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANode;
import com.zoho.onprem.fw.pc.core.components.ha.license.AbstractHALicenseManager;

import java.util.Set;
import java.util.stream.Collectors;

public class HALicenseManager extends AbstractHALicenseManager {
	/**
	 * The SERVER_HOME environment variable wins, and the server.home system property is the
	 * fallback.
	 */
	public static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
	private static final HALicenseManager INSTANCE = new HALicenseManager();

	private HALicenseManager() {

	}

	public String getLicenseReqProcessorName() {
		return "HA_LICENSE_REQ_PROCESSOR";
	}

	protected NodeController<Boolean, PCHANode> getNodeController() {
		return null;
	}

	public static HALicenseManager getInstance() {
		return INSTANCE;
	}

	@Override
	public void performGracePeriodAction() throws Exception {
		if (!this.isEnabled()) {
			// Only the personal edition reaches this, with the grace length taken from the
			// validator task.
			this.moveToGracePeriod(LicenseValidatorTask.HA_GRACE_PERIOD_DAYS);
		}

	}

	public Boolean isLicenseExpired() throws Exception {
		return false;
	}

	public Boolean isEnabled() throws Exception {
		return !APIFactoryProvider.getZRGeneralUtil().isPersonalEdition();
	}

	public Integer getAllowedNodesCount() throws Exception {
		return this.isEnabled() ? 1 : 0;
	}

	public Set<Long> getChildNodeIds() throws Exception {
		// Collects the ids of all nodes the entity manager holds into a set, so a repeated id
		// appears once.
		return (Set) this.getEntityManager().getAll().stream().map((pchaNode) -> {
			return pchaNode.getNodeDetails().getId();
		}).collect(Collectors.toSet());
	}
}

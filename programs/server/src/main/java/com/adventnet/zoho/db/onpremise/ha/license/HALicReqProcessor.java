/*
 * Answers HA license requests as a singleton. Every request passes validation and a downgrade
 * yields an empty response. The only other action handled is HA_LICENSE_STATUS, which reports
 * whether the HA license is not violated.
 */
package com.adventnet.zoho.db.onpremise.ha.license;

import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseReqProcessor;

public class HALicReqProcessor extends AbstractLicenseReqProcessor {
	private static final HALicReqProcessor INSTANCE = new HALicReqProcessor();

	private HALicReqProcessor() {
	}

	protected void validateRequest(PCRequest pcRequest) throws IllegalAccessException {
		return;
	}

	protected PCResponse performDowngrade() {
		return PCResponse.newBuilder().build();
	}

	protected PCResponse processOtherActions(PCRequest pcRequest) {
		// A request without an action key unpacks the packed default "none", so it falls through
		// to INVALID ACTION.
		String action = (String) GrpcUtil.unpackAny(pcRequest.getReqBodyOrDefault("action", GrpcUtil.packAsAny("none")), String.class);
		if (action.equals("HA_LICENSE_STATUS")) {
			try {
				return createResponse(!HALicenseManager.getInstance().isLicenseViolated(), "VALID LICENSE");
			} catch (Exception e) {
				return createResponse(false, e.getMessage());
			}
		} else {
			return createResponse(false, "INVALID ACTION");
		}
	}

	public static HALicReqProcessor getInstance() {
		return INSTANCE;
	}
}

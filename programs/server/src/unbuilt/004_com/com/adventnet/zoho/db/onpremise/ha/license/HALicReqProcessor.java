/*
 * A single shared license request processor whose only custom action, HA_LICENSE_STATUS, reports
 * whether the HA license is not violated. Downgrade returns an empty response, and request
 * validation accepts every request.
 */
package com.adventnet.zoho.db.onpremise.ha.license;

import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseReqProcessor;
import com.zoho.onprem.fw.util.grpc.GrpcUtil;

public class HALicReqProcessor extends AbstractLicenseReqProcessor{
	
	private HALicReqProcessor(){}

	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	private static final HALicReqProcessor INSTANCE = new HALicReqProcessor();
	public static HALicReqProcessor getInstance(){
		return INSTANCE;
	}

	@Override
	protected PCResponse performDowngrade() {
		// Not Implemented
		return PCResponse.newBuilder().build();
	}

	@Override
	protected PCResponse processOtherActions(PCRequest req) {
		// A request without an action unpacks to none and so gets INVALID ACTION.
		String action = (String) GrpcUtil.unpackAny(req.getReqBodyOrDefault("action", GrpcUtil.packAsAny("none")),String.class);
		if(action.equals("HA_LICENSE_STATUS")){
			try{
				// The success flag is the negation of isLicenseViolated. Any exception yields a
				// false response carrying its message.
				return createResponse( !HALicenseManager.getInstance().isLicenseViolated(), "VALID LICENSE");
			}catch(Exception e){
				return createResponse(false, e.getMessage());
			}
		}
		return createResponse(false, "INVALID ACTION");
	}

	@Override
	protected void validateRequest(PCRequest request) throws IllegalAccessException {
		// Do Nothing
	}
}

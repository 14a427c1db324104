/*
 * Decides whether a scheduled mail run may go ahead by checking the account admin and the schedule
 * owner against closed-account, custom-domain and database-ownership rules. A stopped run removes,
 * stops or reassigns schedules and returns null. If the owner can no longer run the schedule,
 * ownership moves to the admin, and the request and zuId are rebuilt as the admin. Then the run
 * details go to the param map constructor given through setNext, which must be set before
 * validateSchedule is called.
 */
package com.adventnet.zoho.db.mail.process;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.mail.ZDBMailScheduleTask;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;

public class ZDBMailSchRunAccountValidator implements IZDBMailSchRunAccountValidator{

	IZDBMailSchRunParamMapConstructor paramMapConstructor;

	/**
	 * zuId is overwritten with the admin's id when ownership moves, so afterwards this object
	 * holds the admin, not the original owner.
	 */
	private long dbId,zuId;
	private Long zsoId;

	public  ZDBMailSchRunAccountValidator(Long dbId, Long zuId, Long zsoId){
		this.dbId=dbId;
		this.zuId=zuId;
		this.zsoId=zsoId;
	}

	@Override
	public void setNext(IZDBMailSchRunParamMapConstructor paramMapConstructor){
		this.paramMapConstructor=paramMapConstructor;
	}
	
	@Override
	public String[] validateSchedule(ZDBMailScheduleRunDetails schRunDetails) throws Exception{
		ZDBRequest req = schRunDetails.getRequest();
		long dbAdminZUId = ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbId, req);
		String ownerEmailId = ""; String fullName = "";
		String dbAdminfullName = ZDBZIDUtil.getFullName(dbAdminZUId);
		boolean isAdminClosed = ZDBZIDUtil.isClosedUser(dbAdminZUId);
		boolean disable = ZDBZIDUtil.isClosedUser(zuId);
		// A closed admin outranks every other case: all of the admin's schedules are unscheduled
		// and null stops the chain.
		if(isAdminClosed){
			ZDBMailScheduleTask.unscheduleAllDBAdminSchedules(dbAdminZUId, req);
			return null;
		}
		ZADomainMap dm = ZADomainAPI.getDomainMap(req);
		boolean isCustomDomain = dm.isCustomDomain();
		// On a custom domain a closed owner's schedules are removed outright instead of being
		// handed to the admin.
		if(disable & isCustomDomain){
			ZDBMailScheduleTask.unscheduleAllSchedulesByDBOwner(zuId, dbAdminZUId, req);
			return null;
		}
		if(disable){
			if(ZDBZIDUtil.isClosedUser(dbAdminZUId)){
				ZDBMailScheduleTask.unscheduleAllDBAdminSchedules(zuId, req);
				return null;
			}
			ZDBMailScheduleTask.changeAllSchedulesOwnerShipToAdmin(zuId, dbAdminZUId, dbId, true);
			fullName = dbAdminfullName;
			zuId = dbAdminZUId;
			ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
			// Later steps now run with a request built from the admin's name, email and id, and
			// with the original organisation id.
			req = new ZDBRequestInternalThreadImpl(fullName, ownerEmailId, null, zuId, zsoId);
		}
		// After the closed-owner branch this checks the admin, not the original owner.
		boolean isDBOwnerRAdmin = ZDBSecurityAPI.isUserDBOwner(dbId, zuId, req);
		if(!isDBOwnerRAdmin & isCustomDomain){
			ZDBMailScheduleTask.stopAllTheSchedulesByZUID(zuId, dbAdminZUId, req);
			return null;
		}
		// The !disable guard skips this block when ownership was already moved above, so it cannot
		// transfer twice in one call.
		if(!isDBOwnerRAdmin & !disable){
			if(ZDBZIDUtil.isClosedUser(dbAdminZUId)){
				ZDBMailScheduleTask.unscheduleAllDBAdminSchedules(zuId, req);
				return null;
			}
			ZDBMailScheduleTask.changeAllSchedulesOwnerShipToAdmin(zuId, dbAdminZUId, dbId, false);
			fullName = dbAdminfullName;
			zuId = dbAdminZUId;
			ownerEmailId = ZDBZIDUtil.getEmailIdFromZUID(zuId);
			req = new ZDBRequestInternalThreadImpl(fullName, ownerEmailId, null, zuId, zsoId);
		}
		// The possibly replaced request and the admin id go back into the shared run details for
		// the later handlers.
		schRunDetails.setRequest(req);
		schRunDetails.setDbAdminZUId(dbAdminZUId);
		return paramMapConstructor.constructParamMap(schRunDetails);
	}
}

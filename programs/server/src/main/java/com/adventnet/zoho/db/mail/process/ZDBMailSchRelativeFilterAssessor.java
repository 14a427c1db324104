package com.adventnet.zoho.db.mail.process;

import com.adventnet.zoho.db.mail.ZDBMailScheduleTask;

/**
 * The relative filter step of a run: a run asked for by hand (an administrator's run, as
 * ZDBMailScheduleTask.runSchedule passes it) is refused when a view of the schedule filters by a
 * date relative to now (see ZDBMailScheduleTask.isRelativeFilterAppliedToObjs); then the run itself.
 */
public class ZDBMailSchRelativeFilterAssessor implements IZDBMailSchRelativeFilterAssessor {

	private IZDBMailSchRunProcessor runProcessor;

	@Override
	public void setNext(IZDBMailSchRunProcessor runProcessor) {
		this.runProcessor = runProcessor;
	}

	@Override
	public String[] checkSchForRelativeFilters(ZDBMailScheduleRunDetails schRunDetails) throws Exception {
		if (schRunDetails.isUserTriggered()) {
			ZDBMailScheduleTask.isRelativeFilterAppliedToObjs(schRunDetails.getObjList(), schRunDetails.getRequest());
		}
		return runProcessor.processSchedule(schRunDetails);
	}
}

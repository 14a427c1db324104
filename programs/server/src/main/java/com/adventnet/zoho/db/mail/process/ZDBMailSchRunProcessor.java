package com.adventnet.zoho.db.mail.process;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.exportutil.ZDBExportServlet;
import com.adventnet.zoho.db.exportutil.ZDBExportUtil;

/** The plain run of a schedule: the views exported as the schedule's export type and mailed. */
public class ZDBMailSchRunProcessor implements IZDBMailSchRunProcessor {
	private final String exportType;

	public ZDBMailSchRunProcessor(String exportType) {
		this.exportType = exportType;
	}

	/** Exports the run's views into the file the OUTFILE option names and mails it to the run's receivers. */
	@Override
	public String[] processSchedule(ZDBMailScheduleRunDetails schRunDetails) throws Exception {
		ZDBRequest req = schRunDetails.getRequest();
		String outFile = ZDBExportUtil.getValidFileName(req.getParam("OUTFILE"));
		req.setAttribute("EXPFILENAME", outFile);
		req.setAttribute("__ISCOLDBEMAILSCHEDULER", true);
		return ZDBExportServlet.doExport(exportType, req, null, false, true, outFile, schRunDetails.getEmailIds());
	}
}

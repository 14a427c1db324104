package com.adventnet.zoho.db.mail.process;

import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.mail.ZDBMailScheduleAction;
import com.adventnet.zoho.db.mail.ZDBMailScheduleSettings;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;

import java.util.List;
import java.util.Map;

/**
 * The run of a schedule with share criteria for several receivers: one schedule for each receiver,
 * run once now, with the schedule's views and options and that receiver alone; each of them then
 * sends the views with the receiver's share criteria. A receiver's earlier one-time schedule of the
 * same name is replaced.
 */
public class ZDBShrCritMailSchCreator implements IZDBMailSchRunProcessor {
	private final Long dbId;
	private final Long zuId;
	private final String schName;
	private final boolean isMultiView;
	private final String zaId;
	private final Long instanceId;
	private final IZDBMailOneTimeSchParamMapCreator paramMapCreator;

	public ZDBShrCritMailSchCreator(Long dbId, Long zuId, String schName, boolean isMultiView, String zaId, Long instanceId, IZDBMailOneTimeSchParamMapCreator paramMapCreator) {
		this.dbId = dbId;
		this.zuId = zuId;
		this.schName = schName;
		this.isMultiView = isMultiView;
		this.zaId = zaId;
		this.instanceId = instanceId;
		this.paramMapCreator = paramMapCreator;
	}

	@Override
	public String[] processSchedule(ZDBMailScheduleRunDetails schRunDetails) throws Exception {
		String[] taskDetails = ZDBMailScheduleAction.MAIL_SCHEDULE_TASK_DETAILS;
		for (String emailId : schRunDetails.getEmailIds()) {
			Map<String, String> paramMap = paramMapCreator.getParamMap(emailId);
			String oneTimeSchName = paramMap.get("SCHNAME");
			String schVar = dbId + "_" + oneTimeSchName;
			Long pending = ZDBSchedulerUtil.getInstanceId(taskDetails[0], schVar, taskDetails[2]);
			if (pending != null) {
				ZDBSchedulerUtil.deleteSchedule(pending);
			}
			String sql = SQLQueryAPI.getSQLString("ZDBGetMailSchInstIdsByName", null, new Object[][]{{"DBID", dbId}, {"SCHNAME", oneTimeSchName}});
			for (Object earlier : (List<?>) SQLQueryAPI.getAsList(sql, 1, null)) {
				ZDBMailScheduleSettings.delZDBEmailScheduleEntries(((Number) earlier).longValue());
			}
			Long oneTimeInstanceId = ZDBMailScheduleAction.updateSchedule(schVar, String.class.getName(), paramMap.get("SCHPERIOD"), taskDetails, true, zuId, null);
			SQLQueryAPI.executeUpdate("ZDBAddMailSchForReceiver", new Object[][]{{"NEW_INSTANCE_ID", oneTimeInstanceId}, {"INSTANCE_ID", instanceId}, {"SCHNAME", oneTimeSchName}, {"EMAILID", emailId}, {"CREATEDTIME", System.currentTimeMillis()}}, null);
		}
		return new String[]{"SUCCESS"};
	}
}

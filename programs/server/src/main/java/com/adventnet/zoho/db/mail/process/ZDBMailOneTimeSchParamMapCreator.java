package com.adventnet.zoho.db.mail.process;

import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import java.util.HashMap;
import java.util.Map;

/** The parameters of the one-time schedule made for each receiver of a scheduled run: named after the schedule and the receiver, it runs now. */
public class ZDBMailOneTimeSchParamMapCreator implements IZDBMailOneTimeSchParamMapCreator {
	private final Long dbId;
	private final String schName;
	private final Long zuId;

	public ZDBMailOneTimeSchParamMapCreator(Long dbId, String schName, Long zuId) {
		this.dbId = dbId;
		this.schName = schName;
		this.zuId = zuId;
	}

	@Override
	public Map<String, String> getParamMap(String emailId) throws Exception {
		return paramMap(schName + "_" + emailId);
	}

	static Map<String, String> paramMap(String oneTimeSchName) {
		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("SCHNAME", oneTimeSchName);
		paramMap.put("SCHPERIOD", ZDBSchedulerUtil.getOneTimeSchedulerName(0));
		return paramMap;
	}
}

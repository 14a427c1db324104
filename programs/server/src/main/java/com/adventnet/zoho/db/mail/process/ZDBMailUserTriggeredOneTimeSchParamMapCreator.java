package com.adventnet.zoho.db.mail.process;

import java.util.Map;

/** The parameters of the one-time schedule made for each receiver of a run a user asked for: named apart from those of the scheduled runs, it runs now. */
public class ZDBMailUserTriggeredOneTimeSchParamMapCreator implements IZDBMailOneTimeSchParamMapCreator {
	private final Long dbId;
	private final String schName;
	private final Long zuId;

	public ZDBMailUserTriggeredOneTimeSchParamMapCreator(Long dbId, String schName, Long zuId) {
		this.dbId = dbId;
		this.schName = schName;
		this.zuId = zuId;
	}

	@Override
	public Map<String, String> getParamMap(String emailId) throws Exception {
		return ZDBMailOneTimeSchParamMapCreator.paramMap(schName + "_RunNow_" + emailId);
	}
}

package com.adventnet.zoho.db.mail.process;

/** The parameters of the one-time schedule made for each receiver of a run a user asked for. */
public class ZDBMailUserTriggeredOneTimeSchParamMapCreator implements IZDBMailOneTimeSchParamMapCreator {
	private final Long dbId;
	private final String schName;
	private final Long zuId;

	public ZDBMailUserTriggeredOneTimeSchParamMapCreator(Long dbId, String schName, Long zuId) {
		this.dbId = dbId;
		this.schName = schName;
		this.zuId = zuId;
	}
}

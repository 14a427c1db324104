package com.adventnet.zoho.db.mail.process;

/** The parameters of the one-time schedule made for each receiver of a scheduled run. */
public class ZDBMailOneTimeSchParamMapCreator implements IZDBMailOneTimeSchParamMapCreator {
	private final Long dbId;
	private final String schName;
	private final Long zuId;

	public ZDBMailOneTimeSchParamMapCreator(Long dbId, String schName, Long zuId) {
		this.dbId = dbId;
		this.schName = schName;
		this.zuId = zuId;
	}
}

package com.adventnet.zoho.db.mail.process;

/** The plain run of a schedule: the views exported as the schedule's export type and mailed. */
public class ZDBMailSchRunProcessor implements IZDBMailSchRunProcessor {
	private final String exportType;

	public ZDBMailSchRunProcessor(String exportType) {
		this.exportType = exportType;
	}
}

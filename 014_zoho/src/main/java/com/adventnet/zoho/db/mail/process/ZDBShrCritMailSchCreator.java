package com.adventnet.zoho.db.mail.process;

/** The run of a schedule with share criteria for several receivers: one schedule for each receiver. */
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
}

package com.zoho.reports.connector;

/** The stage history of a connector's deals: how long each stage lasted and how far each stage is from the first. */
public interface ZRStageHistory
{
	void doStageHistory() throws Exception;
}

package com.zoho.reports.connector.zcampaigns;

/** Constants of the Campaigns connector that the API servlet takes in (it uses none of their own yet). */
public interface ZCampaignsConstants
{
}

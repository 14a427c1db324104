package com.zoho.reports.connector.recruit;

/** Constants of the Recruit connector that the API servlets take in (they use none of their own yet). */
public interface RecruitConstants
{
}

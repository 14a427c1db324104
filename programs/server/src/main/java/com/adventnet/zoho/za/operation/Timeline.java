package com.adventnet.zoho.za.operation;

/**
 * Marks the date operations whose values lie on a time line (years, weeks of a year…), as opposed to
 * the recurring parts of a date.
 */
public interface Timeline
{
}

package com.adventnet.zoho.za.sheet;

/**
 * Marks the classes that build the SQL of the sheet views; they take their codes from ZAConstants.
 */
public interface ZASQLQueryConstants
{
}

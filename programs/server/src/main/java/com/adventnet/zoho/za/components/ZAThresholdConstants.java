package com.adventnet.zoho.za.components;

/**
 * The constants of chart thresholds, shared by the classes that draw or store them. Thresholds
 * are read as properties (ZATholdInst, see ZATholdProp); their values need no constant of their
 * own beyond those of ZAConstants.
 */
public interface ZAThresholdConstants
{
}

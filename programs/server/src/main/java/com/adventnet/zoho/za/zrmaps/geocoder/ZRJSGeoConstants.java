package com.adventnet.zoho.za.zrmaps.geocoder;

/**
 * The constants of the maps drawn in the browser, shared by the classes that build them. The map
 * JSON takes its keys from the geocoding and chart constants.
 */
public interface ZRJSGeoConstants
{
}

/*
 * String constants, each equal to its own name, for code that implements this interface. They name
 * column and parent-location fields and the lists for unknown, resolved and invalid custom
 * locations, geo columns and the geo hierarchy.
 */
package com.adventnet.zoho.za.zrmaps.customgeocoding;

public interface ZRCustomGeoConstants 
{
    String PAR_LOC_NAME= "PAR_LOC_NAME";
    String PAR_LOC_VALIDITY= "PAR_LOC_VALIDITY";
    String COLDISP_NAME = "COLDISP_NAME";
    String COLUMNID= "COLUMNID";
    String PARENTOBJID = "PARENTOBJID";
    String COLDISPLAYNAME = "COLDISPLAYNAME";
    String DISPLAYNAME = "DISPLAYNAME";
    String TBLDISPLAYNAME = "TBLDISPLAYNAME";
    String ISMULTITBL = "ISMULTITBL";
    
    String UNKNOWNLIST = "UNKNOWNLIST";
    String RESOLVEDLIST = "RESOLVEDLIST";
    String GEOHRCHYDET = "GEOHRCHYDET";
    String GEODET = "GEODET";
    String GEOCOLSLIST = "GEOCOLSLIST";
    String UNKNOWNLOCDET = "UNKNOWNLOCDET";
    String INVALIDCUSTOMLOCS = "INVALIDCUSTOMLOCS";
}

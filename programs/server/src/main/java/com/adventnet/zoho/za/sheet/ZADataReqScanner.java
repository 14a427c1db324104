/*
 * Extends the request scanner to read one extra XML element. An element tagged zadata, matched
 * ignoring case and surrounding spaces, is turned into a DataObject and stored as the ZADATA
 * request attribute. Every other element is handed to the parent parser. setDBSVParams fills
 * request parameters from a positional array.
 */
package com.adventnet.zoho.za.sheet;

import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.ZDBDataReqScanner;
import com.adventnet.zoho.za.ZDBAnalysisUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ZADataReqScanner extends ZDBDataReqScanner
{
    
    Document document;
    
    /**
     * CONSTRUCTOR
     * @param document : The XML Document
     */
    public ZADataReqScanner(Document document)
    {
        super( document );
    }
    
    public ZADataReqScanner()
    {
    }

    
    public void setDO( DataObject dobj )
    {
        reqAttr.put( "ZADATA", dobj );
    }
    
    /**
     * Needs at least four entries. Positions 0 to 3 become DBID, OBJID, PARENTVIEWID and
     * ZAGRIDTYPE as strings, so a null entry is stored as the text null; GRIDID is set to an empty
     * string.
     */
    public void setDBSVParams( Object[] dbsvParams )
    {
        reqParams.put( "GRIDID", "" );
        reqParams.put( "DBID", "" + dbsvParams[0]);
        reqParams.put( "OBJID", "" + dbsvParams[1]);
        reqParams.put( "PARENTVIEWID", "" + dbsvParams[2]);
        reqParams.put( "ZAGRIDTYPE", "" + dbsvParams[3]);
    }
    @Override
    protected void parseNode( Element element, ZDBRequest req ) throws Exception
    {     
        if( element.getTagName( ).trim( ).toLowerCase( ).equals( "zadata" ))
        {
            DataObject data =  ZDBAnalysisUtil.getDOFromXML( element, req );
            setDO( data );
        }
        else
        {
            super.parseNode( element, req );
        }
    }

    
    public static void main( String[] args ) throws Exception
    {
    	
    }

}

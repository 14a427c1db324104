/*
 * Column-type helper whose name-based lookup and data-based lookup both return null for every
 * input.
 */
package com.adventnet.zoho.db.onpremise.server.srl;

import com.adventnet.zoho.db.srl.ZDBSRLColTypeUtil;

import java.util.ArrayList;

public class ZROPSRLColTypeUtil extends ZDBSRLColTypeUtil  
    {
    @Override
    public Long getColTypeBasedOnColumnName(String colName, Long subType)
      {
        return null;
      }
    
     public String fetchColTypeWithData(String colName, Long subType, ArrayList<String> data)
      {
        return null;
      }
  }

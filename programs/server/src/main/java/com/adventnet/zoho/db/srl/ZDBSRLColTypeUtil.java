/*
 * Maps each column subtype to an SRL category, one of dimension, measure, both or none, using a
 * table filled once when the class loads. getColTypeForSubtype looks up a subtype in that table.
 * Subclasses must supply a lookup that works from a column name and object id.
 */
package com.adventnet.zoho.db.srl;

import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;

import java.util.HashMap;

public abstract class ZDBSRLColTypeUtil {
  /**
   * This is a public, mutable static map that every caller shares, so any change affects all
   * lookups.
   */
  public static HashMap<Long,Long> colTypeBasedOnSubType = new HashMap<Long,Long>();
  static 
  {
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.PLAIN, ZDBSRLConstants.DIMENSION);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.MULTI_LINE, ZDBSRLConstants.NONE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.EMAIL, ZDBSRLConstants.DIMENSION);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.NUMBER, ZDBSRLConstants.MEASURE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.POSITIVE_NUMBER, ZDBSRLConstants.MEASURE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.DECIMAL_NUMBER, ZDBSRLConstants.MEASURE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.CURRENCY, ZDBSRLConstants.MEASURE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.PERCENT, ZDBSRLConstants.MEASURE);
    // Both date subtypes map to BOTH, so they count as dimension and as measure.
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.DATE, ZDBSRLConstants.BOTH);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.BOOLEAN, ZDBSRLConstants.DIMENSION);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.FKCOL, ZDBSRLConstants.NONE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.DATATYPE, ZDBSRLConstants.NONE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.AUTO, ZDBSRLConstants.NONE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.REFCOL, ZDBSRLConstants.DIMENSION);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.FORMULA, ZDBSRLConstants.DIMENSION);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.DEFAULT, ZDBSRLConstants.NONE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.NAVIG, ZDBSRLConstants.NONE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.AUTO_NUMBER, ZDBSRLConstants.NONE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.URL, ZDBSRLConstants.DIMENSION);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.RELCOL, ZDBSRLConstants.NONE);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.GEO, ZDBSRLConstants.DIMENSION);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.DATE_AS_DATE, ZDBSRLConstants.BOTH);
    colTypeBasedOnSubType.put(ZDBUserDefinedTypeAPI.GEO_NUM, ZDBSRLConstants.DIMENSION);
  }
  
  /**
   * Returns null for a subtype that has no entry in the table.
   */
  public Long getColTypeForSubtype(Long subtype) {
    return colTypeBasedOnSubType.get(subtype);
  }
  
  public abstract Long getColTypeBasedOnColumnName(String columnName, Long objId);
}

package com.adventnet.zoho.db.nlp;

import com.zoho.nlp.datamodel.meta.ColumnPriority;
import com.zoho.nlp.matchfinder.dbmeta.ColumnType;

/**
 * Column type and priority of the NLP columns built for the RAZ data model, from the stored codes
 * as the NLP data model reads them.
 */
public class ZRRAZColumnUtil {

  /** Several type codes share one type; a code not listed gives NO_TYPE. */
  public static ColumnType getColumnType(String type) {
    switch (type) {
      case "1": return ColumnType.PLAIN;
      case "2": return ColumnType.MULTI_LINE;
      case "3": return ColumnType.EMAIL;
      case "4": return ColumnType.NUMBER;
      case "5": return ColumnType.POSITIVE_NUMBER;
      case "6": return ColumnType.DECIMAL_NUMBER;
      case "7": return ColumnType.CURRENCY;
      case "8": return ColumnType.PERCENT;
      case "9":
      case "22": return ColumnType.DATE;
      case "10": return ColumnType.BOOLEAN;
      case "13":
      case "18": return ColumnType.AUTO;
      case "19": return ColumnType.URL;
      case "21":
      case "23": return ColumnType.GEO;
    }
    return ColumnType.NO_TYPE;
  }

  /** 0 is low, 1 medium, 2 high; any other code gives DEFAULT. */
  public static ColumnPriority getColumnPriority(Integer columnPriorityNo) {
    if (columnPriorityNo != null) {
      switch (columnPriorityNo) {
        case 0: return ColumnPriority.LOW;
        case 1: return ColumnPriority.MEDIUM;
        case 2: return ColumnPriority.HIGH;
      }
    }
    return ColumnPriority.DEFAULT;
  }
}

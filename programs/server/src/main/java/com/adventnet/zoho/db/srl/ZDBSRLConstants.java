/*
 * Holds the SRL category codes, name prefixes, size limits and index constants.
 */
package com.adventnet.zoho.db.srl;

import com.zoho.sas.container.AppResources;

public class ZDBSRLConstants {
  
  /**
   * These four codes are the values stored in ZDBSRLColTypeUtil's subtype map.
   */
  public static final Long DIMENSION=0L;
  public static final Long MEASURE=1L;
  public static final Long BOTH=2L;
  public static final Long NONE=3L;

  public static final Integer SRL_OLD_COLUMN_COUNT = 3;
  public static final String SRL = "SRL_"; //No I18N
  public static final String MEASURE_STRING ="MEASURE_"; //No I18N
  public static final String DATE_STRING="DATE_"; //No I18N
  /**
   * Both limits can be set through AppResources, with defaults of 500 and 30.
   */
  public static final int ENUM_SRL_COUNT = AppResources.getInteger("zdb.tabledefnoptimizer.enumcount.srl",500);
  public static final int MAX_SRL_ENUM_ITEM_SIZE = AppResources.getInteger("zdb.tabledefnoptimizer.max.enumitem.size.srl",30);
  /**
   * Matches the three-character '$$$' separator used in the group_concat query.
   */
  public static final int GC_SEPARATOR_LENGTH=3;
  public static final Integer GC_CHAR_LENGTH_DEFAULT = 4000;
  public static final Integer GC_CHAR_LENGTH_MAX_VW = 32000;
  
  
  /**
   * The SMQ_ constants are distinct consecutive indexes from 0 to 9.
   */
  public static final int SMQ_COLID = 0;
  public static final int SMQ_OBJID = 1;
  public static final int SMQ_TABLENAME = 2;
  public static final int SMQ_COLTYPE = 3;
  public static final int SMQ_OBJDATAMODTIME = 4;
  public static final int SMQ_TEMPTABLEUSEDLAST = 5;
  public static final int SMQ_LASTTABDATAUPDATEDTIME=6;
  public static final int SMQ_TABLEENUMCOUNT=7;
  public static final int SMQ_COLNAME=8;
  public static final int SMQ_OBJIDFROMCOLMETA=9;
}

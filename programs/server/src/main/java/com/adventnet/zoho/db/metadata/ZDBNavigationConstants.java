/*
 * Names the array positions used to read and write row arrays for navigation and trash listings,
 * plus two display keys. The NF_ set lays out a view together with its folder. NTRV_ holds the
 * same view fields with the folder fields removed. TRASH_ describes trashed items. NF_ and NTRV_
 * agree only on positions 0 to 7, so an index from one set must not be used on an array built for
 * the other.
 */
package com.adventnet.zoho.db.metadata;

public interface ZDBNavigationConstants
{
   /**
    * Positions 0 to 7 describe the view itself and match NTRV_ one for one.
    */
   public static final int NF_VIEW_ID = 0;
   public static final int NF_VIEW_NAME = 1;
   public static final int NF_VIEW_TYPE = 2;
   public static final int NF_PARENT_ID = 3;
   public static final int NF_OWNER_ZUID = 4;
   public static final int NF_TRIM_VIEW_NAME = 5;
   public static final int NF_VIEW_DESC = 6;
   public static final int NF_VIEW_DISP_TYPE = 7;
   /**
    * Folder fields start here. From this slot on, NF_ positions no longer line up with NTRV_
    * positions.
    */
   public static final int NF_FOLD_ID = 8;
   public static final int NF_FOLD_NAME = 9;
   public static final int NF_FOLD_DESC = 10;
   public static final int NF_VIEW_ID_IN_FOLD = 11;
   public static final int NF_ISOWNER = 12;
   public static final int NF_TRIM_FOLD_NAME = 13;
   public static final int NF_FOLD_INDEX = 14;
   public static final int NF_TEMPLATE = 15;
   public static final int NF_VIEW_CLASSNAME = 16;
   public static final int NF_VIEW_CREATE_TIME = 17;
   public static final  int NF_LAST_DATA_MODIFY = 18;
   public static final int NF_LAST_DATA_MODIFY_BY = 19;
   public static final int NF_LAST_DESIGN_MODIFY = 20;
   public static final int NF_LAST_DESIGN_MODIFY_BY = 21;
   public static final int NF_SHARED_BY = 22;
   public static final int NF_CREATED_BY = 23;
   public static final int NF_ISDEFAULT = 24;
   public static final int NF_VIEWOWNER = 25;
   public static final int NF_PUBLICPERMLEVEL = 26;
   /**
    * Equals the number of NF_ slots (0 to 26), so it is the size an NF_ array needs. Any new field
    * needs a new index and a larger length.
    */
   public static final int NF_LENGTH = 27; 
   
   /**
    * NTRV_ drops the folder slots, so every field after position 7 sits at a lower index than its
    * NF_ counterpart.
    */
   public static final int NTRV_VIEW_ID = 0;
   public static final int NTRV_VIEW_NAME = 1;
   public static final int NTRV_VIEW_TYPE = 2;
   public static final int NTRV_PARENT_ID = 3;
   public static final int NTRV_OWNER_ZUID = 4;
   public static final int NTRV_TRIM_VIEW_NAME = 5;
   public static final int NTRV_VIEW_DESC = 6;
   public static final int NTRV_VIEW_DISP_TYPE = 7;
   /**
    * Ownership is at 8 here but at 12 in NF_. NTRV_ has no ISDEFAULT slot at all.
    */
   public static final int NTRV_ISOWNER = 8;
   public static final int NTRV_TEMPLATE = 9;
   public static final int NTRV_VIEW_CLASSNAME = 10;
   public static final int NTRV_VIEW_CREATE_TIME = 11;
   public static final  int NTRV_LAST_DATA_MODIFY = 12;
   public static final int NTRV_LAST_DATA_MODIFY_BY = 13;
   public static final int NTRV_LAST_DESIGN_MODIFY = 14;
   public static final int NTRV_LAST_DESIGN_MODIFY_BY = 15;
   public static final int NTRV_SHARED_BY = 16;
   public static final int NTRV_CREATED_BY = 17;
   public static final int NTRV_VIEWOWNER = 18;
   public static final int NTRV_PUBLICPERMLEVEL = 19;
   /**
    * Equals the number of NTRV_ slots (0 to 19).
    */
   public static final int NTRV_LENGTH = 20; 
   
   /**
    * The trash layout uses eight slots, 0 to 7, and has no length constant of its own.
    */
   public static final int TRASH_VIEW_ID = 0;
   public static final int TRASH_VIEW_DISPLAY_NAME = 1;
   public static final int TRASH_VIEW_TYPE = 2;
   public static final int TRASH_VIEW_PARENT_ID = 3;
   public static final int TRASH_VIEW_DESIGN_MOD = 4;
   public static final int TRASH_VIEW_CLASSNAME = 5;
   public static final int TRASHED_TIME = 6;
   public static final int TRASHED_BY = 7;
   
	/**
	 * These two values are dotted keys, not display text.
	 */
	public static final String N_ADMIN = "zrpt.pricing.manage_users.admin";
	public static final String N_ME = "zrpt.share.shareddetailview.me";
}

/*
 * Holds compile-time constants for one table: its mixed-case name in TABLE, and for each of eight
 * columns a name string equal to the field's own name, paired with a position from 1 to 8 in
 * declaration order. Java copies such constants into every class that reads them, so a changed
 * value reaches those classes only once they are recompiled.
 */
package com.adventnet.zrop;

/*
*This class represents the table block and populates the column values of ANNOUNCEMENTDETAILS table
*/
public final class ANNOUNCEMENTDETAILS {
	public static final String  TABLE = "AnnouncementDetails";
	public static final String  ID = "ID";
	public static final int ID_IDX = 1;
	public static final String  CREATOR_ID = "CREATOR_ID";
	public static final int CREATOR_ID_IDX = 2;
	public static final String  ANNOUNCEMENT_TITLE = "ANNOUNCEMENT_TITLE";
	public static final int ANNOUNCEMENT_TITLE_IDX = 3;
	public static final String  ANNOUNCEMENT_DESCRIPTION = "ANNOUNCEMENT_DESCRIPTION";
	public static final int ANNOUNCEMENT_DESCRIPTION_IDX = 4;
	public static final String  ANNOUNCEMENT_IMAGE = "ANNOUNCEMENT_IMAGE";
	public static final int ANNOUNCEMENT_IMAGE_IDX = 5;
	public static final String  SHOW_CARD = "SHOW_CARD";
	public static final int SHOW_CARD_IDX = 6;
	public static final String  LINK_HOLDER = "LINK_HOLDER";
	public static final int LINK_HOLDER_IDX = 7;
	public static final String  LINK_VALUE = "LINK_VALUE";
	public static final int LINK_VALUE_IDX = 8;
	 private ANNOUNCEMENTDETAILS() {
		//This class is not instantiated
	}
}

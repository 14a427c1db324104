/*
 * Each callback gets one saved item's metadata as a Hashtable, plus its content bytes, and returns
 * a status message string.
 */
package com.adventnet.zoho.remoteagent;

import java.util.Hashtable;

public interface RemoteAdapter {

	public String handleZohoDocument( Hashtable docinfo, byte[] docptr);
 
	public String handleZohoWorkBook( Hashtable sheetinfo, byte[] sheetptr);
  
	public String handleZohoPresentation( Hashtable showinfo, byte[] showptr);

	public String handleAutoSaveDraft(Hashtable draftinfo,byte[] autosaveptr);
}

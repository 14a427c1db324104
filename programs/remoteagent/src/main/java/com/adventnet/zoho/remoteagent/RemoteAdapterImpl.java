/*
 * Writes content handed to the agent into files in the current working directory, one fixed base
 * name per kind (writer, sheet, show, zoho_autosave). The extension comes from the "format" entry,
 * so each call overwrites the previous file of that kind and format. Every handler returns a
 * success or failure message instead of throwing.
 */
package com.adventnet.zoho.remoteagent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class RemoteAdapterImpl implements RemoteAdapter {

	/**
	 * Resolves name against the canonical working directory and rejects any result outside it. For
	 * base /opt/agent, "writer.doc" passes, but "x/../../etc/y" resolves to /etc/y and throws.
	 * Adding the separator to the prefix keeps /opt/agent2 from matching /opt/agent.
	 */
	private static File fileInWorkingDir(String name) throws IOException {
		File base = new File(".").getCanonicalFile();
		File f = new File(base, name).getCanonicalFile();
		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		if (!f.getPath().startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return f;
	}

	public String handleZohoDocument(Hashtable docinfo, byte[] docptr) {
      System.out.println(""+docinfo);
	  FileOutputStream fos = null;
      try{
        Object formatValue = docinfo.get("format");
        // A missing format key falls back to the extension "doc". Any other value, whatever its
        // type, is turned into a string.
        String format = (formatValue == null) ? null : ""+formatValue;
        if(format==null){
          format = "doc";
        }
		File f = fileInWorkingDir("writer."+format);
		fos  = new FileOutputStream(f);
		fos.write(docptr);
		fos.flush();
		fos.close();
		return "Document Saved Sucessfully";
      }catch(Exception exp){
        return "Unable to save the Document";	
      }finally{
         try{
		   // Closes the stream again if the write threw before the close in the try block; closing
		   // twice is harmless.
		   if(fos != null)
		     fos.close();
		  }catch(Exception ex){ ex.printStackTrace();}  
      }
    }

	public String handleZohoWorkBook(Hashtable sheetinfo, byte[] sheetptr) {
	  System.out.println(""+sheetinfo);
	  FileOutputStream fos = null;
      try{
        Object formatValue = sheetinfo.get("format");
        // With no format entry, the workbook is saved with the extension "xls".
        String format = (formatValue == null) ? null : ""+formatValue;
        if(format==null){
          format = "xls";
        }
		File f = fileInWorkingDir("sheet."+format);
		fos  = new FileOutputStream(f);
		fos.write(sheetptr);
		fos.flush();
		fos.close();
		return "WorkBook Saved Sucessfully";
		
      }catch(Exception exp){
        exp.printStackTrace();
        return "Unable to save the WorkBook";	
      }finally{
        try{
		  if(fos != null)
		    fos.close();
		}catch(Exception ex){ ex.printStackTrace();}  
     }
 	}

	public String handleZohoPresentation(Hashtable showinfo, byte[] showptr) {
	  System.out.println(""+showinfo);
	  FileOutputStream fos = null;
      try{
        Object formatValue = showinfo.get("format");
        String format = (formatValue == null) ? null : ""+formatValue;
        // With no format entry, the presentation is saved with the extension "ppt".
        if(format==null){
          format = "ppt";
        }
        File f = fileInWorkingDir("show."+format);
		fos  = new FileOutputStream(f);
		fos.write(showptr);
		fos.flush();
		fos.close();
		return "Presentation Saved Sucessfully";
      }catch(Exception exp){
        exp.printStackTrace();
        return "Unable to save the Presentation";	
      }finally{
        try{
		  if(fos != null)
		    fos.close();
		}catch(Exception ex){ ex.printStackTrace();}  

    } 
  }

public String handleAutoSaveDraft(Hashtable draftinfo,byte[] autosaveptr){
      System.out.println(""+draftinfo);
      FileOutputStream fos = null;
      try{
    // There is no default extension here: a missing format key gives the file name
    // "zoho_autosave.null".
    String format = ""+draftinfo.get("format");
        File f = fileInWorkingDir("zoho_autosave."+format);
    fos  = new FileOutputStream(f);
      fos.write(autosaveptr);
    fos.flush();
      fos.close();
      return "Document Saved Sucessfully";
      }catch(Exception exp){
        return "Unable to save the Document"; 
      }finally{
         try{
       if(fos != null)
         fos.close();
      }catch(Exception ex){ ex.printStackTrace();}
      }

  
}
 
}

// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.file;

public class CreatorFileAPI {
  public CreatorFileAPI() { }
  public Object addFile(String a0, java.io.InputStream a1) { throw new UnsupportedOperationException(); }
  public Object deleteFile(String a0) { throw new UnsupportedOperationException(); }
  public java.io.InputStream getFile(String a0) { throw new UnsupportedOperationException(); }
  public static com.zoho.creator.file.CreatorFileAPI getInstance() { throw new UnsupportedOperationException(); }
  public boolean isFileExist(String a0) { throw new UnsupportedOperationException(); }
}

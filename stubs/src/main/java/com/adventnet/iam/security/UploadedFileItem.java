// Stand-in for the sign-in service: a file of a multipart request, as SecurityFilter parsed it (or the error that stopped it being read).
package com.adventnet.iam.security;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;

public class UploadedFileItem {
  private String fieldName;
  private String fileName;
  private String contentType;
  private java.io.File file;
  private Exception exception;
  public UploadedFileItem() { }
  public UploadedFileItem(String fieldName, String fileName, String contentType, java.io.File file) {
    this.fieldName = fieldName;
    this.fileName = fileName;
    this.contentType = contentType;
    this.file = file;
  }
  /** A file that could not be read: the error says why. */
  UploadedFileItem(String fieldName, String fileName, Exception exception) {
    this(fieldName, fileName, null, null);
    this.exception = exception;
  }
  public String getFieldName() { return fieldName; }
  public String getFileName() { return fileName; }
  public String getRequestContentType() { return contentType; }
  public java.io.File getUploadedFile() { return file; }
  public Exception getException() { return exception; }
  public long getFileSize() { return file == null ? 0 : file.length(); }
  /** The file name's extension, without the dot; "" when it has none. */
  public String getExtension() {
    int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }
  /** The type the file's first bytes show, else the one its name shows, else the one the request gave. */
  public String getDetectedContentType() {
    String detected = null;
    if (file != null) {
      try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
        detected = URLConnection.guessContentTypeFromStream(in);
      } catch (IOException e) {
        detected = null;
      }
    }
    if (detected == null && fileName != null) {
      detected = URLConnection.guessContentTypeFromName(fileName);
    }
    return detected != null ? detected : contentType;
  }
}

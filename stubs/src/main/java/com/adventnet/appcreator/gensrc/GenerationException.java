// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.gensrc;

public class GenerationException extends java.lang.RuntimeException {
  public GenerationException() { }
  public GenerationException(String message) { super(message); }
  public GenerationException(String message, Throwable cause) { super(message, cause); }
  public GenerationException(Throwable cause) { super(cause); }
}

// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.gensrc;

public class GenerationException extends java.lang.RuntimeException {
  public GenerationException() { }
  public GenerationException(String a0) { super(a0); }
  public GenerationException(String a0, Throwable a1) { super(a0, a1); }
  public GenerationException(Throwable a0) { super(a0); }
}

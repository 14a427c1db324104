// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.packages.v2.bean;

public class SandboxBean {
  public SandboxBean() { }
  public boolean deleteEnvApps(String a0) { throw new UnsupportedOperationException(); }
}

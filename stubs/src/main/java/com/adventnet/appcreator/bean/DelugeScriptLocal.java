// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.bean;

public class DelugeScriptLocal {
  public DelugeScriptLocal() { }
  public void applyPatchForApp(String a0, Long a1, String a2, com.adventnet.appcreator.objects.CreatorRequest a3) { throw new UnsupportedOperationException(); }
  public String generateApplication(Long a0, String a1) { throw new UnsupportedOperationException(); }
}

// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public class Validation {
  public Validation() { }
  public static boolean isValidEmailAddress(String emailAddress) {
    return emailAddress != null && emailAddress.matches("[^@\\s]+@[^@\\s]+");
  }
}

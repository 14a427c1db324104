// Stand-in for the maker's application framework: messages meant for the console of the running server.
package com.adventnet.mfw;

public final class ConsoleOut {

  private ConsoleOut() {
  }

  public static void println(String message) {
    System.out.println(message);
  }
}

// Stand-in for the maker's licensing library.
package com.adventnet.tools.prevalent;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Messages meant for the console of the running server. */
public final class ConsoleOut {

    private ConsoleOut() {
    }

    public static void println(String message) {
        System.out.println(message);
    }
}

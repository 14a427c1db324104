// Stand-in for the maker's server framework (HA, startup and tools).
package com.zoho.mickey.ha;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class HAException extends Exception {

    public HAException(String message) {
        super(message);
    }

    public HAException(String message, Throwable cause) {
        super(message, cause);
    }

    public HAException(Throwable cause) {
        super(cause);
    }
}

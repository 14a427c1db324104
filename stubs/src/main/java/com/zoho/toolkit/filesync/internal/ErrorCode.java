// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.internal;

/** Why a file was not copied, from the exit value of the copy tool. */
public interface ErrorCode {

    int getExitValue();

    String getMessage();
}

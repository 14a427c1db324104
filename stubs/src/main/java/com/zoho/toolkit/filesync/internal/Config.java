// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.internal;

/** How files reach the other machine: robocopy over a Windows share or rsync over SSH. */
public interface Config {

    String getUsername();

    boolean isUseCredentials();
}

// Stand-in for the maker's licensing library: it always refuses (no licence validates, no licence details, no evaluation days).
package com.adventnet.tools.prevalent;

import java.util.Vector;

/** Reads the users that a licence file is for: none, as no licence file is read here. */
public class CMDClass {

    public Vector getUserList(String licenseFile) {
        LUtil.refuse();
        return new Vector();
    }
}

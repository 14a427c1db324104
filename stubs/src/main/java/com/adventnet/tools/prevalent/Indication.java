// Stand-in for the maker's licensing library: it always refuses (no licence validates, no licence details, no evaluation days).
package com.adventnet.tools.prevalent;

/** Whether the licence agreement was accepted before; it never was here. */
public final class Indication {

    private static final Indication INSTANCE = new Indication();

    private Indication() {
    }

    public static Indication getInstance() {
        return INSTANCE;
    }

    public void resetFlag() {
    }

    public void deSerialize() {
    }

    public boolean getFirstTimeUser() {
        return true;
    }
}

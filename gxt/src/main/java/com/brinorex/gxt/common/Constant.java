package com.brinorex.gxt.common;

/**
 * Settings shared by the gxt utilities.
 */
public class Constant {

    /**
     * When true, JTSFactory.printGeometry writes each geometry it is given to standard output.
     * Off by default.
     */
    public static boolean DEBUG_MODE = false;
}

/*
 * Holds a single compile-time debug switch, which is currently turned off.
 */
package com.oblevex.store;

public class L {
    public static final boolean DBG = false;
}

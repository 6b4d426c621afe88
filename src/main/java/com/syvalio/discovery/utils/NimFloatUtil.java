/*
 * Compares two floats within an absolute tolerance of 0.001.
 */
package com.syvalio.discovery.utils;

public class NimFloatUtil {
    public static boolean approximatelyEqual(float f1, float f2) {
        return Math.abs(f1 - f2) < 0.001;
    }
}

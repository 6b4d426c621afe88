/*
 * Orders dotted version strings by their numeric segments.
 */
package com.syvalio.discovery.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

public class VersionComparator implements Serializable, Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareVersions((String) lhs, (String) rhs);
    }

    /**
     * The shorter list is padded with "0", so "1.2" equals "1.2.0". Segments compare as integers
     * from left to right, and the first difference is returned, so "1.10" against "1.9" gives 1. A
     * non-numeric segment is logged and counts as 0, making "1.a" equal to "1.0".
     */
    public static int compareVersions(String str1, String str2) {
        List<String> vals1 = new ArrayList<>(Arrays.asList(str1.split("\\.")));
        List<String> vals2 = new ArrayList<>(Arrays.asList(str2.split("\\.")));
        while (vals1.size() < vals2.size()) {
            vals1.add("0");
        }
        while (vals2.size() < vals1.size()) {
            vals2.add("0");
        }
        int i = 0;
        while (i < vals1.size()) {
            int val1;
            try {
                val1 = Integer.parseInt(vals1.get(i));
            } catch (NumberFormatException e) {
                Timber.e(e, "Version has non-numerical elements");
                val1 = 0;
            }
            int val2;
            try {
                val2 = Integer.parseInt(vals2.get(i));
            } catch (NumberFormatException e2) {
                Timber.e(e2, "Version has non-numerical elements");
                val2 = 0;
            }
            if (val1 != val2) {
                return val1 - val2;
            }
            i++;
        }
        return 0;
    }
}

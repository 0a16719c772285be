package com.ai.ipu.basic.string;

/**
 * Stand-in for the maker's string helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}

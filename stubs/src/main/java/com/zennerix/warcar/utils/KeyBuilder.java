package com.zennerix.warcar.utils;

/**
 * Stand-in for the maker's warcar utils (not available here): joins key parts with ':'.
 */
public class KeyBuilder {
    public static String build(String... parts) {
        return String.join(":", parts);
    }
}

package com.lannedor.vktattoo.util;

/**
 * Stream filters, in the order of the filter_stream titles; the code is the page position.
 */
public enum FilterStreamType {
    Latest, Popular, Top;

    public int getCode() {
        // The code is the ordinal, so reordering the constants changes every code.
        return ordinal();
    }

    public static FilterStreamType fromCode(int code) {
        // A code outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return values()[code];
    }
}

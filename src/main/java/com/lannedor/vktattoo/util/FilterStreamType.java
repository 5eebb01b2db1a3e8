package com.lannedor.vktattoo.util;

/**
 * Stream filters, in the order of the filter_stream titles; the code is the page position.
 */
public enum FilterStreamType {
    Latest(0), Popular(1), Top(2);

    private final int code;

    FilterStreamType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code gives Latest.
     */
    public static FilterStreamType fromCode(int code) {
        for (FilterStreamType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return Latest;
    }
}

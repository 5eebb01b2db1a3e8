// Part of the ProviGen stand-in (the library is not served anywhere reachable): reads a contract
// interface's table name and columns from its annotations.
package com.tjeannin.provigen.helper;

import android.net.Uri;

import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Contracts {
    private Contracts() {
    }

    /**
     * The last path segment of the contract's @ContentUri field.
     */
    public static String tableName(Class contract) {
        try {
            for (Field field : contract.getFields()) {
                if (field.isAnnotationPresent(ContentUri.class)) {
                    return ((Uri) field.get(null)).getLastPathSegment();
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException(contract.getName() + " has no @ContentUri field");
    }

    /**
     * Column name to SQLite type for each @Column constant, in declaration order.
     */
    static Map<String, Column.Type> columns(Class contract) {
        Map<String, Column.Type> columns = new LinkedHashMap<String, Column.Type>();
        try {
            for (Field field : contract.getFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    columns.put((String) field.get(null), column.value());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return columns;
    }
}

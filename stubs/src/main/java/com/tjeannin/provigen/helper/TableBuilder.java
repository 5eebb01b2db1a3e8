// Stand-in for ProviGen's TableBuilder (the library is not served anywhere reachable): creates a
// contract's table, an _id key plus its @Column columns, with the added constraints.
package com.tjeannin.provigen.helper;

import android.database.sqlite.SQLiteDatabase;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;

import java.util.Map;

public class TableBuilder {
    private final Class contract;
    private final StringBuilder constraints = new StringBuilder();

    public TableBuilder(Class contract) {
        this.contract = contract;
    }

    /**
     * Adds a table constraint on one column, e.g. ("mongoId", "UNIQUE", "REPLACE") gives
     * UNIQUE ("mongoId") ON CONFLICT REPLACE.
     */
    public TableBuilder addConstraint(String columnName, String constraintType, String constraintConflictClause) {
        constraints.append(", ").append(constraintType).append(" (\"").append(columnName)
                .append("\") ON CONFLICT ").append(constraintConflictClause);
        return this;
    }

    public void createTable(SQLiteDatabase database) {
        StringBuilder sql = new StringBuilder("CREATE TABLE \"").append(Contracts.tableName(contract))
                .append("\" (\"").append(ProviGenBaseContract._ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Column.Type> column : Contracts.columns(contract).entrySet()) {
            if (!ProviGenBaseContract._ID.equals(column.getKey())) {
                sql.append(", \"").append(column.getKey()).append("\" ").append(column.getValue().name());
            }
        }
        sql.append(constraints).append(")");
        database.execSQL(sql.toString());
    }
}

// Stand-in for ProviGen's TableUpdater (the library is not served anywhere reachable): adds the
// contract's @Column columns that the table on disk lacks, keeping its rows.
package com.tjeannin.provigen.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tjeannin.provigen.annotation.Column;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TableUpdater {

    public static void addMissingColumns(SQLiteDatabase database, Class contract) {
        String table = Contracts.tableName(contract);
        Set<String> existing = new HashSet<String>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        for (Map.Entry<String, Column.Type> column : Contracts.columns(contract).entrySet()) {
            if (!existing.contains(column.getKey())) {
                database.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column.getKey() + "\" "
                        + column.getValue().name());
            }
        }
    }
}

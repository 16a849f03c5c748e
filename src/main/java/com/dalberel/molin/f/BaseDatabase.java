package com.dalberel.molin.f;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SQLite database whose name, schema and version the subclass gives. Rows come back as maps of
 * column name to value: Integer for INTEGER columns, String for TEXT.
 */
public abstract class BaseDatabase {
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public BaseDatabase(final Context context) {
        helper = new SQLiteOpenHelper(context, getDatabaseName(context), null, getDatabaseVersion(context)) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : getCreateSql(context)) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (String sql : getUpgradeSql(context)) {
                    db.execSQL(sql);
                }
            }
        };
    }

    protected abstract String getDatabaseName(Context ctx);

    protected abstract String[] getCreateSql(Context ctx);

    protected abstract int getDatabaseVersion(Context ctx);

    protected abstract String[] getUpgradeSql(Context ctx);

    public void open() {
        database = helper.getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public long insert(String table, Map<String, Object> data) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                values.putNull(entry.getKey());
            } else if (value instanceof Number) {
                values.put(entry.getKey(), ((Number) value).longValue());
            } else {
                values.put(entry.getKey(), value.toString());
            }
        }
        return database.insert(table, null, values);
    }

    /**
     * Deletes the rows where each column equals the value at the same index.
     */
    public int delete(String table, String[] columns, String[] values) {
        StringBuilder where = new StringBuilder();
        for (String column : columns) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(column).append("=?");
        }
        return database.delete(table, where.toString(), values);
    }

    public List<HashMap> query(String sql, String[] args) {
        List<HashMap> rows = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getInt(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(cursor.getColumnName(i), null);
                            break;
                        default:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }
}

// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (its native library
// does not load on the JVM): hands every call on to android.database.sqlite.SQLiteDatabase, with no
// encryption. Keys are accepted and ignored, PRAGMA key / cipher_* statements do nothing,
// ATTACH ... KEY '...' attaches the file in plain text, and SELECT sqlcipher_export('x') copies the
// schema, the rows and the user_version of the main database into the attached database x.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    private static final Pattern CIPHER_PRAGMA =
            Pattern.compile("^\\s*PRAGMA\\s+(?:key|cipher_\\w*)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTACH =
            Pattern.compile("^\\s*ATTACH\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTACH_KEY =
            Pattern.compile("\\s+KEY\\s+'(?:[^']|'')*'(?=\\s*;?\\s*$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile(
            "^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE = Pattern.compile(
            "^\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; android.database.sqlite needs nothing loaded. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
    }

    public void execSQL(String sql) {
        if (CIPHER_PRAGMA.matcher(sql).find()) {
            return; // nothing is encrypted, so there is no key or cipher setting to apply
        }
        Matcher export = EXPORT.matcher(sql);
        if (export.find()) {
            export(export.group(1).replace("''", "'"));
            return;
        }
        if (ATTACH.matcher(sql).find()) {
            sql = ATTACH_KEY.matcher(sql).replaceFirst("");
        }
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CursorAdapter(db.rawQuery(sql, selectionArgs));
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy) {
        return new CursorAdapter(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) {
        return db.replaceOrThrow(table, nullColumnHack, initialValues);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }

    /**
     * sqlcipher_export(target): creates every table of main in the attached database target and
     * copies its rows, then the AUTOINCREMENT counters, then the indexes, views and triggers, and
     * last the user_version.
     */
    private void export(String target) {
        String to = "\"" + target.replace("\"", "\"\"") + "\".";
        List<String[]> tables = new ArrayList<String[]>();
        List<String> others = new ArrayList<String>();
        boolean hasSequence = false;
        android.database.Cursor cursor = db.rawQuery(
                "SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                String type = cursor.getString(0);
                String name = cursor.getString(1);
                if (name.equals("sqlite_sequence")) {
                    hasSequence = true;
                } else if (name.startsWith("sqlite_")) {
                    // other internal tables (statistics) are not part of the schema to copy
                } else if (type.equals("table")) {
                    tables.add(new String[]{name, cursor.getString(2)});
                } else {
                    others.add(cursor.getString(2));
                }
            }
        } finally {
            cursor.close();
        }
        long userVersion = DatabaseUtils.longForQuery(db, "PRAGMA main.user_version", null);

        db.beginTransaction();
        try {
            for (String[] table : tables) {
                String name = "\"" + table[0].replace("\"", "\"\"") + "\"";
                db.execSQL(qualify(table[1], to));
                db.execSQL("INSERT INTO " + to + name + " SELECT * FROM main." + name);
            }
            if (hasSequence) {
                db.execSQL("DELETE FROM " + to + "sqlite_sequence");
                db.execSQL("INSERT INTO " + to + "sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            for (String sql : others) {
                db.execSQL(qualify(sql, to));
            }
            db.execSQL("PRAGMA " + to + "user_version = " + userVersion);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Puts the schema prefix before the object name of a CREATE statement from sqlite_master. */
    private static String qualify(String createSql, String schemaPrefix) {
        Matcher m = CREATE.matcher(createSql);
        if (!m.find()) {
            throw new SQLiteException("sqlcipher_export cannot copy: " + createSql);
        }
        return createSql.substring(0, m.end()) + schemaPrefix + createSql.substring(m.end());
    }

    private static final class CursorAdapter extends CursorWrapper implements net.sqlcipher.Cursor {
        CursorAdapter(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}

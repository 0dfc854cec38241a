// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook: called by
// SQLiteOpenHelper on every open, before (preKey) and after (postKey) the key would be applied.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}

/*
 * Keying hook for the helper's database: before the key is applied, preKey sets SQLCipher's
 * default KDF iteration to 4000 once migrateKdfIteration has stored the KDF_fix flag.
 */
package app.database;

import android.content.Context;

import com.ralravik.eclassteacher.includes.MyApplication;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class DatabaseKeyHook implements SQLiteDatabaseHook {

	public final Context context;
	public DatabaseKeyHook(Context context) {
		this.context = context;
	}

	@Override
	public void preKey(SQLiteDatabase database) {
		Boolean migrated = context.getSharedPreferences(
				"SQLCipher_fix", Context.MODE_PRIVATE).getBoolean("KDF_fix", false);

		if(migrated) {

			// Without the flag the library's default count applies.
			database.rawExecSQL("PRAGMA cipher_default_kdf_iter = 4000;");
			MyApplication.isDebugBuild();
		}
	}

	@Override
	public void postKey(SQLiteDatabase database) {
	}
}

/*
 * Looks up a row in the Users table that matches both the user name and the password, and answers
 * it as a JSON object. initialize must have created the table first. Otherwise the query throws,
 * and validate answers null just as it does for a mismatch.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONObject;

/**
 * Checks a user name and password against the Users table of the session database.
 */
public final class UserValidator {
	private final SessionDatabase database;

	public UserValidator(Context context) {
		this.database = new SessionDatabase(context);
	}

	/** Prepares the Users table. */
	public void initialize() {
		this.database.createUsersTable();
	}

	/** The user's name and session mask when the password matches; null otherwise. */
	public JSONObject validate(String username, String password) {
		SqlDbHelper helper = this.database.getSQLDatabase();
		SQLiteDatabase db = helper.getWriter();
		Cursor cursor = null;
		try {
			// Both values are bound as query arguments rather than spliced into the SQL, so quotes
			// in a name or password need no escaping.
			cursor = db.rawQuery("SELECT " + SessionDatabase.COL_SESSION_MASK + " FROM " + SessionDatabase.TABLE_USERS
					+ " WHERE " + SessionDatabase.COL_USERNAME + " = ? AND " + SessionDatabase.COL_PASSWORD + " = ?",
					new String[] {username, password});
			if (!cursor.moveToFirst())
				return null;
			JSONObject user = new JSONObject();
			user.put(SessionDatabase.COL_USERNAME, username);
			// Column 0 is the session mask, the only column the query selects.
			user.put(SessionDatabase.COL_SESSION_MASK, cursor.getString(0));
			return user;
		} catch (Exception e) {
			Log.d("PTS_UserValidator", "validate: Exception: " + e.getMessage());
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			// Pairs with the getWriter call above; the cursor is closed first so the helper is
			// released with nothing still reading.
			if (db != null)
				helper.release();
		}
	}
}

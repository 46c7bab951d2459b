/*
 * Wraps one lazily opened, reference-counted SQLite connection shared by every caller of this
 * helper. Each operation takes a reference through getWriter, runs its statement, and gives the
 * reference back through release. The connection is closed when the count drops to zero, unless
 * keepOpen is set. Failures are logged and turned into return values: -1, false, or a fallback id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SqlDbHelper extends SQLiteOpenHelper {
	/**
	 * References handed out by getWriter and not yet returned through release; it is reset to 0
	 * when the connection closes.
	 */
	private int refCount = 0;
	private SQLiteDatabase database = null;
	/**
	 * When true, release leaves the connection open even after the last reference is returned.
	 */
	private Boolean keepOpen = false;
	/**
	 * Guards database and refCount so that concurrent getWriter and release calls share one
	 * connection.
	 */
	private Lock lock = new ReentrantLock();
	
	public SqlDbHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}
	
	/**
	 * Only logs: tables are built later through createTable rather than here.
	 */
	@Override public final void onCreate(SQLiteDatabase db) {
		try {
			Log.d("PTS_SqlDBHelper", ".oncreate");
		} catch (Exception e) {
			Log.d("PTS_SqlDBHelper", "oncreate: unknown exception");
		}
	}
	
	@Override public final void onUpgrade (SQLiteDatabase db,
							int oldVersion, int newVersion) {
		try {
			Log.d("PTS_SqlDBHelper", ".onupgrade");
		} catch (Exception e) {
			Log.d("PTS_SqlDBHelper", "onUpgrade: unknown exception");
		}
	}
	
	private long doInsert(String table, ContentValues values) {
		// -1 is returned when no connection was obtained or the insert threw.
		long newId = -1;
		SQLiteDatabase db = null;
		try {
			db = getWriter();

			if (null != db) {
				newId = db.insert(table,  null, values);
			}
		} catch (Exception e) {
			Log.d("PTS_SqlDBHelper", "_doInsert: Exception - " + e.getMessage());
		} finally {
            // Releases only when getWriter produced a connection, because a failed open does not
            // raise refCount.
            if (null != db) {
            	release();
            }
		}
		return newId;
	}

	/**
	 * Returns the highest ROWID in the table plus count. For example, if the top ROWID is 41 and
	 * count is 3, the result is 44. An empty table gives count itself.
	 */
	public final long nextRecordId(String table, int count) {
		Cursor cur = null;
		long id = 0;
		SQLiteDatabase db = null;

		try {
			db = getWriter();
			cur = db.rawQuery("SELECT ROWID FROM "  + table 
							+ " ORDER BY ROWID DESC limit 1", null);

			if (null != cur) {
				if (cur.moveToFirst()) {
					id = cur.getLong(0);
				}
			}

			id = id + count;
		} catch (Exception e) {
			Log.d("PTS_SqlDBHelper", "getNextRecId: Exception - " + e.getMessage());
			// If the query fails, for example because the table is missing, the method falls back
			// to count as if the table were empty.
			id = count;
		} finally {
            if (null != cur) {
            	cur.close();
            }
            if (null != db) {
            	release();
            }
		}
		return id;
	}

	public final long insert(String table, ContentValues values) {
		return doInsert(table, values);
	}
	
	/* Read/Write access */
	public final SQLiteDatabase getWriter() {
		lock.lock();
		
		try {
			// Opens the connection on the first request or after release has closed it.
			if (database == null) {
				database = getWritableDatabase();
			}

			// Counted only after a successful open. If the open throws, the count is unchanged and
			// a null database may be returned.
			refCount++;
		} catch (Exception e) {
			Log.d("PTS_SqlDBHelper", "getPTSDBWriter: Exception: " + e.getMessage());
			Log.d("PTS_SqlDBHelper", "getPTSDBWriter: OnException-RefCounter= " + Integer.toString(refCount));
		} finally {
			lock.unlock();
		}

		return database;
	}
	
	/** Opens a transaction on the shared database, holding a reference until endTransaction. */
	public final void beginTransaction() {
		// This reference stays held until endTransaction, which keeps the connection open for the
		// whole transaction.
		SQLiteDatabase db = getWriter();
		if (null != db) {
			db.beginTransaction();
		}
	}

	/** Commits the transaction that beginTransaction opened and drops its reference. */
	public final void endTransaction() {
		// Always marks the transaction successful, so everything since beginTransaction is
		// committed. The release drops the reference taken in beginTransaction.
		if (null != database) {
			database.setTransactionSuccessful();
			database.endTransaction();
			release();
		}
	}

	public final Boolean doesTableExist(String tableName) {
		Boolean exists = false;
		Cursor cur = null;
		SQLiteDatabase db = null;

		try {
			db = getWriter();
			// A null or empty name skips the query and yields false, but the reference taken above
			// is still released.
			if ((null != tableName) && (tableName.length() > 0)) {
				if (null != db) {
					cur = db.rawQuery(
							"SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
							new String[]{"table", tableName});
					// COUNT(*) always yields one row, so a count of zero means the table is
					// absent.
					if (cur.moveToFirst()) {
						exists = (cur.getInt(0) > 0);
					}
				}
			}   
		} catch (Exception e) {
			exists = false;
			Log.d("PTS_SqlDBHelper", "EXCEPTION doesTableExist: " + e.getMessage());
			StackTraceElement[] elems = e.getStackTrace();
		    for (StackTraceElement elem : elems) {
		    	if (null != elem) {
		    		Log.d("PTS_SqlDBHelper", elem.getMethodName() + 
		    								 "on line: " + Integer.toString(elem.getLineNumber()));
		    	}
		    }
		} finally {
            if (null != cur) {
            	cur.close();
            }
            if (null != db) {
            	release();
            }
		}	
		
        return exists;
	}
	
	
	/**
	 * Builds "CREATE TABLE IF NOT EXISTS t(a <type> PRIMARY KEY AUTOINCREMENT,b <type>)" from the
	 * fields in order. Here a has primaryKey and visible set, while b has neither.
	 */
	public final Boolean createTable(String tableName, Vector<DbField> tableFields, 
			 				  Boolean dropFirst)
	{
		String sql = "";
		Boolean created = false;
		try {
			if (dropFirst) {
				runSql("DROP TABLE IF EXISTS " + tableName);
			}

			sql = "CREATE TABLE IF NOT EXISTS " + tableName;
			// An empty field list produces the statement with no column list at all.
			if (!tableFields.isEmpty()) {
				sql += "(";
				Boolean first_time = true;
				for (DbField df : tableFields) {
					if (!first_time) sql += ",";
					first_time = false;
					sql += df.name + " " + df.getSqlType();	
					
					if (df.primaryKey) {
						sql += " PRIMARY KEY";
					}
					
					if (df.visible) {
						sql += " AUTOINCREMENT";
					}
				}
				sql += ")"; 
			}

			created = runSql(sql);
		} catch (Exception e) {
			Log.d("PTS_SqlDBHelper", "createTable Exception: " + e.getMessage());
		};
        return created;
	}
	
	public final void setKeepOpen(Boolean keepIt) {
		keepOpen = keepIt;
	}
	
	/**
	 * Drops one reference when the helper is collected.
	 */
	@Override protected final void finalize() {
		release();
	};

	public final Boolean execSql(String sql) {
		return runSql(sql);
	}

	private Boolean runSql(String sql) {
		Boolean success = false;
		SQLiteDatabase db = null;

		try {
			// If getWriter returns null, execSQL throws and the method reports false without
			// releasing.
			db = getWriter();
			db.execSQL(sql);
			success = true;
		} catch (Exception e) {
            success = false;
			Log.d("PTS_SqlDBHelper", "_doSQL:Exception: " + e.getMessage());
			StackTraceElement[] elems = e.getStackTrace();
		    for (StackTraceElement elem : elems) {
		    	if (null != elem) {
		    		Log.d("PTS_SqlDBHelper", elem.getMethodName() + 
		    				                 "on line: " + Integer.toString(elem.getLineNumber()));
		    	}
		    }
		} finally {
            if (null != db) {
            	try {
            		release();
                } catch (Exception e) {
                    Log.d("PTS_SqlDBHelper", "_doSQL: Exception in finally clause: " + e.getMessage());
                }
            }
        }
        return success;
	}
	
	
	/**
	 * Returns one reference and closes the connection once none remain and keepOpen is false.
	 */
	public final void release() {
		
		try {
			lock.lock();
			refCount--;
			lock.unlock();
            if ((refCount <= 0) && (!keepOpen)) {
                lock.lock();			
                try {
                    // The count is checked again under the lock, because another thread may have
                    // taken a reference between the two lock sections.
                    if ((null != database) && (refCount <= 0)) {
                        database.close();
                        database = null;
                        refCount = 0;
                    }
                } catch (Exception e) {
                    Log.d("PTS_SqlDBHelper", "_fullyCloseDB: Exception: " + e.getMessage());
                    StackTraceElement[] elems = e.getStackTrace();
                    for (StackTraceElement elem : elems) {
                        if (null != elem) {
                            Log.d("PTS_SqlDBHelper", elem.getMethodName() +
                                    "on line: " + Integer.toString(elem.getLineNumber()));
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
		} catch (Exception e) {
			Log.d("PTS_SqlDBHelper", "closePTSDBWriter: Exception: " + e.getMessage());
		}
	}
}

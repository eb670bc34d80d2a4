/*
 * SQLiteOpenHelper that creates and migrates the payment_list table and wraps one writable
 * connection. open must be called before any query method, since they all use mDatabase, and close
 * only after open.
 */
package dortatro.cardpayment.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper {
	
	private SQLiteDatabase mDatabase;
	
	public DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBInfo.APPROVAL_LIST_CREAD_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Old versions below 3 drop the table, losing all stored rows, and rebuild it from
			// DBInfo.
			if(oldVersion < 3) {
				db.execSQL("DROP TABLE IF EXISTS " + DBInfo.APPROVAL_LIST_TABLE);		
				onCreate(db);
			} else if (oldVersion == 3) {
                db.execSQL("ALTER TABLE " + DBInfo.APPROVAL_LIST_TABLE
                        + " ADD COLUMN " + DBInfo.APPROVAL_LIST_CANCEL_FLAG + " TEXT;");
			}

	}
	
	public void open() throws SQLException { mDatabase = getWritableDatabase(); }
	public void close() { mDatabase.close(); }
	

	/**
	 * Returns the number of result rows, not a counted value, so SELECT COUNT(*) would yield 1.
	 */
	public int getCount(String query) {
		Cursor cursor = mDatabase.rawQuery(query, null);
		
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();
    	
    	return count;		
	}
	
	
	public void insertQuery(String table, ContentValues row) {
		mDatabase.insert(table, null, row);
	}
	
	
	public Cursor selectQuery(String query) {
		return mDatabase.rawQuery(query, null);
	}
	
	/**
	 * where is passed unescaped with no arguments. The result is true when at least one row was
	 * deleted, and updateColumn below reports updated rows the same way.
	 */
	public boolean deleteQuery(String table, String where) {
		return mDatabase.delete(table, where, null) > 0;
	}
		
	public boolean updateColumn(String table, ContentValues values, String where)
	{
		return mDatabase.update(table,  values,  where, null) > 0;
	}
}

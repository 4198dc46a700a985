/*
 * Keeps a local SQLite table that maps an origin id to a report status, so a status can be looked
 * up later by that id. The constructor opens the writable database through the nested
 * SQLiteOpenHelper, which creates the table on first use. getReportStatus reads one status, and
 * saveReportStatus updates or inserts one.
 */
package com.draratia.android.house.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ReportManager {
    
    private static final String DATABASE_NAME = "report.db";
    private static final String TABLE_NAME = "report";
    
    public static final String COLUMN_LOCAL_ID = "id";
    public static final String COLUMN_ORIGIN_ID = "origin_id";
    public static final String COLUMN_STATUS = "status";
    /**
     * Opened once in the constructor; after closeDatabase nothing reopens it, so further use needs
     * a new ReportManager.
     */
    private SQLiteDatabase mDatabase;
    private DatabaseHelper mOpenHelper;
    private static final String TAG = "ReportManager";
    
    public ReportManager(Context context) {
        mOpenHelper = new DatabaseHelper(context);
        initDB();
    }
    
    public void closeDatabase() {
        if (mDatabase != null 
                && mDatabase.isOpen()) {
            mDatabase.close();
        }
    }
    
    private void initDB() {
        if (mDatabase == null) {
            mDatabase = mOpenHelper.getWritableDatabase();
        } 
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        private final static int DATABASE_VERSION = 1;
        
        private static final String createTableSql = " CREATE TABLE " + TABLE_NAME + "("
                + COLUMN_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_ORIGIN_ID + " INTEGER , "
                + COLUMN_STATUS + " INTEGER );";
        
        
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failure to create the table is swallowed; later reads then fail into their default
            // of -1.
            try {
                db.execSQL(createTableSql);
            } catch(Exception e) {}
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Raising DATABASE_VERSION drops the table, and every stored status is lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
        
    }
    
    /**
     * Returns -1 when no row has the origin id or the query fails. If several rows share the id,
     * the first row's status is returned.
     */
    public int getReportStatus(long originId) {
        int status = -1;
        Cursor cursor = null;
        try {
            String[] columns = { COLUMN_STATUS };
            String where = COLUMN_ORIGIN_ID + " = " + originId;
            cursor = mDatabase.query(TABLE_NAME, columns, where, null, null, null, null);
            if (cursor != null 
                    && cursor.getCount() > 0) {
                cursor.moveToFirst();
                status= cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
            }
        } catch(Exception e) {
            Log.e(TAG,e.toString());
        } finally {
            if (cursor != null 
                    && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return status;
    }
    
    /**
     * Ignores non-positive ids and statuses. A status already stored for the origin id is
     * replaced; only a new origin id adds a row.
     */
    public void saveReportStatus(long originId, int status) {
        if (originId > 0 && status > 0) {
            ContentValues reportValue = new ContentValues();
            reportValue.put(COLUMN_ORIGIN_ID, originId);
            reportValue.put(COLUMN_STATUS, status);
            if (mDatabase.update(TABLE_NAME, reportValue, COLUMN_ORIGIN_ID + " = ?",
                    new String[] { String.valueOf(originId) }) == 0) {
                mDatabase.insert(TABLE_NAME, null, reportValue);
            }
        }
    }
    
}

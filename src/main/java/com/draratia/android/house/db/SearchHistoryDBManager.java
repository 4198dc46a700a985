/*
 * Keeps a local SQLite table of past property searches, one row per distinct search. The
 * constructor opens a writable connection through the nested helper and then adds three later
 * columns; the public methods all share that connection until closeDatabase releases it. Inserts
 * first run a duplicate check and then turn the record into ContentValues. Reads select every
 * column in one fixed order and map each cursor row back by position. Because of that, the column
 * order in ALLCOLUMN, the read mapper and the CREATE TABLE text must stay in step.
 */
package com.draratia.android.house.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draratia.android.house.House;
import com.draratia.android.house.data.SearchHistory;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDBManager {
	/**
	 * Shared connection for every query. It is null before establishDB and after closeDatabase,
	 * and any call made while it is null ends in its catch block.
	 */
	private SQLiteDatabase mDb;
	private DatabaseHelper mOpenHelper;
	
	private static final String DATABASE_NAME = "history.db";
	private static final String SEARCH_TABLE_NAME = "search_history";
	
	/**
	 * These names serve as column names in the CREATE TABLE text, in the hand-built SQL and as
	 * ContentValues keys. Renaming one changes only tables created afterwards.
	 */
	public static final String LOCAL_ID = "local_id";
	public static final String RESULT_TYPE = "result_type";
	public static final String AGENCY_TYPE = "agency_type";
	public static final String LATITUDE_LOWER = "latitude_lower";
	public static final String LATITUDE_UPPER = "latitude_upper";
	public static final String LONGTITUDE_LOWER = "longtitude_lower";
	public static final String LONGTITUDE_UPPER = "longtitude_upper";
	public static final String PRICE_LOWER = "price_lower";
	public static final String PRICE_UPPER = "price_upper";
	public static final String RENT_TYPE = "rent_type";
	public static final String Q = "q";
	public static final String ROOM_NUMBER = "room_number";
	public static final String AREA_UPPER = "area_upper";
	public static final String AREA_LOWER = "area_lower";
	public static final String TIME_UPPER = "time_upper";
	public static final String TIME_LOWER = "time_lower";
	public static final String SITE_NAME = "site_name";
	public static final String LAST_ORIGIN_ID = "last_origin_id";
	public static final String RECENT_PUBLISH_TIME = "recent_publish_time";
	public static final String LATITUDE = "latitude";
	public static final String LONGTITUDE = "longtitude"; 
	public static final String DISTANCE_LENGTH = "distance_length";
	public static final String LAST_TIME = "last_time";
	public static final String ZOOM = "zoom";
	public static final String CITY = "city";
	public static final String FLOOR = "floor";
	public static final String TIME = "time";
	public static final String IMAGE = "image";
	
	/**
	 * A single-element array holding one comma-joined string, which querySearchHistoryData uses as
	 * its select list. The order sets the cursor indices the read mapper expects, from local_id at
	 * 0 to image at 27.
	 */
	public static final String[] ALLCOLUMN = {LOCAL_ID + " , " 
									+ RESULT_TYPE + " , "
									+ AGENCY_TYPE + " , "
									+ LATITUDE_LOWER + " , "
									+ LATITUDE_UPPER + " , "
									+ LONGTITUDE_LOWER + " , "
									+ LONGTITUDE_UPPER + " , "
									+ PRICE_LOWER + " , "
									+ PRICE_UPPER + " , "
									+ RENT_TYPE + " , "
									+ Q + " , "
									+ ROOM_NUMBER + " , "
									+ AREA_UPPER + " , "
									+ AREA_LOWER + " , "
									+ TIME_UPPER + " , "
									+ TIME_LOWER + " , "
									+ SITE_NAME + " , "
									+ LAST_ORIGIN_ID + " , "
									+ RECENT_PUBLISH_TIME + " , "
									+ LATITUDE + " , "
									+ LONGTITUDE + " , "
									+ DISTANCE_LENGTH + " , "
									+ LAST_TIME + " , "
									+ ZOOM + " , "
									+ CITY + " , "
									+ FLOOR + " , "
									+ TIME + " , "
									+ IMAGE };
	
	/**
	 * Opens the database at once, so the first construction also runs the helper's onCreate or
	 * onUpgrade and then alterDB.
	 */
	public SearchHistoryDBManager(Context context) {
		mOpenHelper = new DatabaseHelper(context);
		establishDB();
	}
	
	/**
	 * Safe to call twice because mDb is checked first. establishDB is only called from the
	 * constructor, so a closed manager is never reopened.
	 */
	public void closeDatabase() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}
	
	/**
	 * Returns rows oldest first by local_id. A limit of 0 drops the LIMIT clause and ignores
	 * offset. Limit 10 with offset 20 gives rows 21 to 30.
	 */
	public List<SearchHistory> querySearchHistoryData(int limit, int offset) {
		List<SearchHistory> searchHistoryLists = new ArrayList<SearchHistory>();		
		Cursor cursor = null;
		
		String limitStr = " LIMIT " + limit
		                  + " OFFSET " + offset;
		if (limit == 0) {
		  limitStr = "";
		}
		String orderStr = " ORDER BY " + LOCAL_ID + " ASC ";
		String sql = " SELECT " + ALLCOLUMN[0] + " FROM " + SEARCH_TABLE_NAME + orderStr + " " + limitStr;
		try {
			cursor = mDb.rawQuery(sql, null);
			if ( cursor == null || cursor.getCount() < 0 ) {
				return searchHistoryLists;
			}
			if (cursor.getCount() != 0) {
				// An empty result skips the loop and returns the empty list.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					SearchHistory shd = setAllColumnCursorToSearchHistoryData(cursor);
					searchHistoryLists.add(shd);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			
		} finally {
			// Runs on every path, including the early return and after an exception, in which case
			// the rows mapped so far are still returned.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			cursor = null; 
		}
		return searchHistoryLists;
	}
	
	/**
	 * Returns true whenever the statement runs, even when no row has that id, because execSQL
	 * reports no row count.
	 */
	public boolean deleteSearchHistoryDataById(int localId) {
		boolean ret = false;
		String deleteSql = " DELETE FROM " + SEARCH_TABLE_NAME
					       + " WHERE " + LOCAL_ID + " = " + localId;
		try {
			mDb.execSQL(deleteSql);
			ret = true;
		} catch (Exception e ) {
			
		}

		return ret;
	}
	
	/**
	 * Returns false for a duplicate, for an insert result of -1 and for any exception. The
	 * duplicate check and the insert are separate statements.
	 */
	public boolean insertSearch(SearchHistory searchHistoryData) {
		boolean ret = false; 
		try {
			if (!isRecordDuplicate(searchHistoryData)) {
				ContentValues contentValue = encapsulateSearchHistoryAllColumns(searchHistoryData);
				ret = mDb.insert(SEARCH_TABLE_NAME, null, contentValue) != -1;
			}
		} catch (Exception e) {
			
		}
		
		return ret;
	}
	
	/**
	 * Leaves out local_id so that AUTOINCREMENT assigns it.
	 */
	private ContentValues encapsulateSearchHistoryAllColumns(SearchHistory searchHistoryData) {
		ContentValues contentValue = new ContentValues();
		contentValue.put(RESULT_TYPE, searchHistoryData.getmResultType());
		contentValue.put(AGENCY_TYPE, searchHistoryData.getmAgencyType());
		contentValue.put(LATITUDE_LOWER, searchHistoryData.getmLatitudeLower());
		contentValue.put(LATITUDE_UPPER, searchHistoryData.getmLatitudeUpper());
		contentValue.put(LONGTITUDE_LOWER, searchHistoryData.getmLongitudeLower());
		contentValue.put(LONGTITUDE_UPPER, searchHistoryData.getmLongitudeUpper());
	  	contentValue.put(PRICE_LOWER, searchHistoryData.getmPriceLower());
		contentValue.put(PRICE_UPPER, searchHistoryData.getmPriceUpper());
		contentValue.put(RENT_TYPE, searchHistoryData.getmRentType());
		contentValue.put(Q, searchHistoryData.getmQ());
		contentValue.put(ROOM_NUMBER, searchHistoryData.getmRoomNumber());
		contentValue.put(AREA_UPPER, searchHistoryData.getmAreaUpper());
		contentValue.put(AREA_LOWER, searchHistoryData.getmAreaLower());
		contentValue.put(TIME_UPPER, searchHistoryData.getmTimeUpper());
		contentValue.put(TIME_LOWER, searchHistoryData.getmTimeLower());
		contentValue.put(SITE_NAME, searchHistoryData.getmAddressName());
		contentValue.put(LAST_ORIGIN_ID, searchHistoryData.getmLastOriginId());
		contentValue.put(RECENT_PUBLISH_TIME, searchHistoryData.getmRecentPublishTime());
		contentValue.put(LATITUDE, searchHistoryData.getmLatitude());
		contentValue.put(LONGTITUDE, searchHistoryData.getmLongitude());
		contentValue.put(DISTANCE_LENGTH, searchHistoryData.getmDistance());
		// Stamps whole seconds of the current time. 5500 ms becomes 5. The column is VARCHAR, so
		// SQLite stores the number as text.
		contentValue.put(LAST_TIME, System.currentTimeMillis()/1000L);
		contentValue.put(ZOOM, searchHistoryData.getmZoom());
		contentValue.put(CITY, searchHistoryData.getmCity());

		// Floor, time and image come straight from public fields rather than getters.
		contentValue.put(FLOOR, searchHistoryData.mFloor);
		contentValue.put(TIME, searchHistoryData.mTime);
		contentValue.put(IMAGE, searchHistoryData.mImage);
		return contentValue;
	}
	
	/**
	 * The caller must have the cursor on a row selected with ALLCOLUMN, because every value is
	 * read by index.
	 */
	private SearchHistory setAllColumnCursorToSearchHistoryData(Cursor cursor) {
		SearchHistory shd = new SearchHistory();
		shd.setmLocalId(cursor.getInt(0));
		shd.setmResultType(cursor.getInt(1));
		shd.setmAgencyType(cursor.getInt(2));
		shd.setmLatitudeLower(cursor.getDouble(3));
		shd.setmLatitudeUpper(cursor.getDouble(4));
		shd.setmLongitudeLower(cursor.getDouble(5));
		shd.setmLongitudeUpper(cursor.getDouble(6));
		shd.setmPriceLower(cursor.getInt(7));
		shd.setmPriceUpper(cursor.getInt(8));
		shd.setmRentType(cursor.getInt(9));
		shd.setmQ(cursor.getString(10));
		shd.setmRoomNumber(cursor.getInt(11));
		shd.setmAreaUpper(cursor.getInt(12));
		shd.setmAreaLower(cursor.getInt(13));
		shd.setmTimeUpper(cursor.getLong(14));
		shd.setmTimeLower(cursor.getLong(15));
		shd.setmAddressName(cursor.getString(16));
		shd.setmLastOriginId(cursor.getLong(17));
		shd.setmRecentPublishTime(cursor.getString(18));
		shd.setmLatitude(cursor.getDouble(19));
		shd.setmLongitude(cursor.getDouble(20));
		shd.setmDistance(cursor.getInt(21));
		// Read as a string to match the VARCHAR column, so a stored 5 comes back as "5".
		shd.setmLastTime(cursor.getString(22));
		shd.setmZoom(cursor.getInt(23));
		shd.setmCity(cursor.getString(24));
		shd.mFloor = cursor.getInt(25);
		shd.mTime = cursor.getInt(26);
		shd.mImage = cursor.getInt(27);
		return shd;
	}
	
	private void establishDB() {	
		if (mDb == null) {
			// alterDB runs after every open, so even a freshly created table gets the ALTER
			// attempts.
			mDb = mOpenHelper.getWritableDatabase();
			alterDB();
		}
	}
	
	// Adds columns missing from older tables; fails harmlessly once they exist.
	private void alterDB() {
		String createFloor = " ALTER TABLE " + SEARCH_TABLE_NAME +
		                " ADD " + FLOOR + " INTEGER";
		String createTime = " ALTER TABLE " + SEARCH_TABLE_NAME +
        " ADD " + TIME + " INTEGER";
		String createImage = " ALTER TABLE " + SEARCH_TABLE_NAME +
        " ADD " + IMAGE + " INTEGER";
		try {
			// The three statements run in order inside one try, so the first one that throws stops
			// the rest. On a table built from createTableSql the first one already throws.
			mDb.execSQL(createFloor);
			mDb.execSQL(createTime);
			mDb.execSQL(createImage);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * The value is placed unquoted into the SQL, so the caller must pass something SQLite reads as
	 * a literal, such as a number or an already quoted string. It reports true whatever happens.
	 */
	public boolean updateRecentUpdateTime(String updataTime, int localId) {
		String sql = " UPDATE " + SEARCH_TABLE_NAME 
		             + "  SET " + RECENT_PUBLISH_TIME + " = " + updataTime 
		             + " WHERE " + LOCAL_ID + " = " + localId;
		try {
		  mDb.execSQL(sql);
		} catch (Exception e) {
		  e.toString();
		}
		return true;
	}
	
	/**
	 * Same unquoted splice as updateRecentUpdateTime, here for last_time, with no result reported.
	 */
	public void updateLastTime(String time, int id) {
		String sql = " UPDATE " + SEARCH_TABLE_NAME 
	             	 + "  SET " + LAST_TIME + " = " + time 
	             	 + " WHERE " + LOCAL_ID + " = " + id;
		try {
		  mDb.execSQL(sql);
		} catch (Exception e) {
		  e.toString();
		}
	}
	
	/**
	 * SQL narrows the rows by exact equality on the numeric criteria, floor, time and image. The
	 * site name is bound as a parameter through String.valueOf, so a null name is compared as the
	 * text "null". Latitude, longitude and q are then checked in Java. The bounds, zoom, city and
	 * last_origin_id play no part in the check.
	 */
	private boolean isRecordDuplicate(SearchHistory searchHistoryData) {	
		String testSql = " SELECT " + LATITUDE
							  + " , " + LONGTITUDE 
							  + " , " + Q
							  + " FROM " + SEARCH_TABLE_NAME
							  + " WHERE " + RESULT_TYPE + " = " + searchHistoryData.getmResultType()
							  + " AND " + AGENCY_TYPE + " = " + searchHistoryData.getmAgencyType()
							  + " AND " + PRICE_LOWER + " = " + searchHistoryData.getmPriceLower()
							  + " AND " + PRICE_UPPER + " = " + searchHistoryData.getmPriceUpper()
							  + " AND " + RENT_TYPE + " = " + searchHistoryData.getmRentType()
							  + " AND " + ROOM_NUMBER + " = " + searchHistoryData.getmRoomNumber()
							  + " AND " + AREA_UPPER + " = " + searchHistoryData.getmAreaUpper()
							  + " AND " + AREA_LOWER + " = " + searchHistoryData.getmAreaLower()
							  + " AND " + TIME_UPPER + " = " + searchHistoryData.getmTimeUpper()
							  + " AND " + TIME_LOWER + " = " + searchHistoryData.getmTimeLower()
							  + " AND " + SITE_NAME + " = ?"
							  + "  AND " + DISTANCE_LENGTH + " = " + searchHistoryData.getmDistance()
							  + " AND " + FLOOR + " = " + searchHistoryData.mFloor
							  + " AND " + TIME + " = " + searchHistoryData.mTime
							  + " AND " + IMAGE + " = " + searchHistoryData.mImage;
		Cursor cursor = null;
		try {
			double latitudeValue;
			double longtitudeValue;
			cursor = mDb.rawQuery(testSql, new String[] { String.valueOf(searchHistoryData.getmAddressName()) });
			// The first matching row returns true. No match, or any exception, falls through to
			// false once finally has closed the cursor.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					latitudeValue = cursor.getDouble(0);
					longtitudeValue = cursor.getDouble(1);
					// Exact double comparison: 31.2 against 31.2000001 is a different search.
					if ( latitudeValue - searchHistoryData.getmLatitude() == 0
						&& longtitudeValue - searchHistoryData.getmLongitude() == 0) {
						String q = searchHistoryData.getmQ();
						String cq = cursor.getString(2);
						// q matches when both values are null, never when only one is null, and
						// otherwise by equals.
						if ( q == null && cq == null ) {
							return true;
						}
						
						if ( ( q == null && cq != null )
								|| ( q != null && cq == null ) ) {
							cursor.moveToNext();
							continue;
						}
						
						if (q.equals(cq)) {
							return true;
						}
					} 
					cursor.moveToNext();
				}
			} 
		} catch (Exception e) {
			
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			cursor = null;
		}
		
		return false;
	}
	
	/**
	 * Creates the table on first open and rebuilds it when the schema version given to the
	 * constructor rises.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Lists the columns in the same order as ALLCOLUMN so the read mapper's indices line up.
		 * It already includes floor, time and image.
		 */
		public static final String createTableSql = " CREATE TABLE " + SEARCH_TABLE_NAME + " ( "
													+ LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
													+ RESULT_TYPE + " INTEGER , "
													+ AGENCY_TYPE + " INTEGER , "
													+ LATITUDE_LOWER + " REAL , "
													+ LATITUDE_UPPER + " REAL , "
													+ LONGTITUDE_LOWER + " REAL , "
													+ LONGTITUDE_UPPER + " REAL , "
													+ PRICE_LOWER + " INTEGER , "
													+ PRICE_UPPER + " INTEGER , "
													+ RENT_TYPE + " INTEGER , "
													+ Q + " VARCHAR , "
													+ ROOM_NUMBER + " INTEGER , "
													+ AREA_UPPER + " INTEGER , "
													+ AREA_LOWER + " INTEGER , "
													+ TIME_UPPER + " INTEGER , "
													+ TIME_LOWER + " INTEGER , "
													+ SITE_NAME + " VARCHAR , "
													+ LAST_ORIGIN_ID + " INTEGER , "
													+ RECENT_PUBLISH_TIME + " VARCHAR , "
													+ LATITUDE + " REAL , "
										    		+ LONGTITUDE + " REAL , "
										    		+ DISTANCE_LENGTH + " INTEGER ,"
										    		+ LAST_TIME + " VARCHAR ,"
										    		+ ZOOM + " INTEGER , "
										    		+ CITY + " VARCHAR, "
										    		+ FLOOR + " INTEGER , "
										    		+ TIME + " INTEGER , "
										    		+ IMAGE + " INTEGER"
										    		+ ");";
		
		/**
		 * Raising the schema version makes onUpgrade drop all saved history.
		 */
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, House.DATABASE_VERSION);
		}	
		
	    @Override
		public void onCreate(SQLiteDatabase db) {
	    	try {
	    		db.execSQL(createTableSql);
	    	} catch (Exception e) {
	    		
	    	}
	    }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// After the drop, onCreate builds an empty table with the full current schema. alterDB
			// then finds all three later columns already present.
			db.execSQL("DROP TABLE IF EXISTS " + SEARCH_TABLE_NAME);
			onCreate(db);
		}
	}
}

/*
 * Stores rental listing details in a local SQLite table, one row per origin id, and tracks whether
 * each row is favourited, called, or both. Callers save or remove a favourite or a called entry by
 * origin id. A row stays in the table while at least one of its two flags is set; clearing the
 * last flag deletes the row. Every read and write goes through the single writable database opened
 * in the constructor and shared by all methods until closeDatabase. Rows are mapped to and from
 * ItemDetail objects, with the image list packed into one delimited string column.
 */
package com.draratia.android.house.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draratia.android.house.data.ItemDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Keep one instance per open database, because the constructor opens the connection and every
 * other public method assumes it is still open; after closeDatabase, each query fails inside its
 * own catch block and returns an empty list, null or nothing.
 */
public class DetailDBManager {
	private static final String TAG = "DetailDBManager";
	private static final String DATABASE_NAME = "detail.db";
	private static final String TABLE_NAME = "house_detail";
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * The master and ext columns are part of the CREATE statement, but the url column is not,
		 * so a fresh install and a version 1 upgrade both get url from the same ALTER statement
		 * below. The constants it concatenates are compile-time constants of the outer class, so
		 * declaring them further down is legal.
		 */
		public static final String createTableSql = " CREATE TABLE "
				+ TABLE_NAME + " ( " + DETAIL_LOCAL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DETAIL_ORIGIN_ID
				+ " INTEGER , " + DETAIL_ROOM_TYPE + " VARCHAR , "
				+ DETAIL_TOWARD + " VARCHAR , " + DETAIL_TITLE + " VARCHAR , "
				+ DETAIL_AREA + " INTEGER , " + DETAIL_CONTACT_PERSON
				+ " VARCHAR , " + DETAIL_PHONE + " VARCHAR , "
				+ DETAIL_THUMBNAIL + " VARCHAR , " + DETAIL_AGENCY_STATUS
				+ " VARCHAR , " + DETAIL_ADDRESS + " VARCHAR , "
				+ DETAIL_FROM_SITE + " VARCHAR , " + DETAIL_PRICE
				+ " INTEGER , " + DETAIL_PUBLISH_TIME + " VARCHAR , "
				+ DETAIL_ABSTRACT + " VARCHAR , " + DETAIL_IMAGES
				+ " VARCHAR , " + DETAIL_CALLEDTIMES + " INTEGER , "
				+ DETAIL_LAST_CALLED_TIME + " INTEGER , "
				+ DETAIL_FAVOURITE + " INTEGER ," + DETAIL_CALLED + " INTEGER ,"
				+ DETAIL_CONTACT_PATH + " VARCHAR ," + DETAIL_FLOOR
				+ " VARCHAR ," + DETAIL_LONGITUDE + " REAL ,"
				+ DETAIL_LATITUDE + " REAL ," + DETAIL_AGENCY_NAME
				+ " VARCHAR ," + DETAIL_AVERAGE_PRICE + " INTEGER ,"
				+ DETAIL_COMMUNITY_NAME + " VARCHAR ," + DETAIL_MASTER_NUMBER
				+ " VARCHAR ," + DETAIL_EXT_NUMBER + " VARCHAR );";
		public static final String addUrlSql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
				+ DETAIL_URL + " VARCHAR;";

		public DatabaseHelper(Context context) {
			// Schema version 2 adds the url column to version 1. Raising it again runs onUpgrade,
			// which drops the table and every saved favourite and called row with it.
			super(context, DATABASE_NAME, null, 2);
		}

		/**
		 * Runs only when the database file has no version yet. It creates the table and then adds
		 * the url column, in that order, because the ALTER needs the table to exist. Any SQL error
		 * is swallowed here.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(createTableSql);
				db.execSQL(addUrlSql);
			} catch (Exception e) {

			}
		}

		/**
		 * A version 1 database only needs the url column added, and its rows are kept. Any other
		 * older version drops the table and rebuilds it through onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 1) {
				db.execSQL(addUrlSql);
				return;
			}
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

	}

	private SQLiteDatabase mDatabase;
	private DatabaseHelper mOpenHelper;

	/**
	 * getWritableDatabase inside initDB is what triggers onCreate or onUpgrade, so the schema is
	 * current before any method below can run.
	 */
	public DetailDBManager(Context context) {
		mOpenHelper = new DatabaseHelper(context);
		initDB();
	}

	public void closeDatabase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
		}
	}

	/**
	 * Integer flag values stored in the favourite and called columns; a row is favourited or
	 * called only when its column holds exactly 1.
	 */
	public static final int VALUE_DETAIL_UNFAVOURITE = 0;
	public static final int VALUE_DETAIL_FAVOURITE = 1;
	public static final int VALUE_DETAIL_CALLED = 1;
	public static final int VALUE_DETAIL_UNCALLED = 0;

	public static final String DETAIL_LOCAL_ID = "_id";
	public static final String DETAIL_AVERAGE_PRICE = "average_price";
	public static final String DETAIL_ORIGIN_ID = "origin_id";
	public static final String DETAIL_AREA = "area";
	public static final String DETAIL_PHONE = "phone";
	public static final String DETAIL_THUMBNAIL = "thumbnail";
	public static final String DETAIL_TITLE = "title";
	public static final String DETAIL_TOWARD = "toward";
	public static final String DETAIL_FROM_SITE = "from_site";
	public static final String DETAIL_ABSTRACT = "abstract";
	public static final String DETAIL_FLOOR = "floor";
	public static final String DETAIL_CONTACT_PERSON = "contact_person";
	public static final String DETAIL_ADDRESS = "address";
	public static final String DETAIL_CONTACT_PATH = "contact_path";
	public static final String DETAIL_LATITUDE = "latitude";
	public static final String DETAIL_LONGITUDE = "longitude";
	public static final String DETAIL_CALLEDTIMES = "called_times";
	public static final String DETAIL_PRICE = "price";
	public static final String DETAIL_PUBLISH_TIME = "public_time";
	public static final String DETAIL_IMAGES = "images";
	public static final String DETAIL_ROOM_TYPE = "room";
	public static final String DETAIL_LAST_CALLED_TIME = "last_called_time";
	public static final String DETAIL_FAVOURITE = "favourite";
	public static final String DETAIL_CALLED = "called";
	public static final String DETAIL_AGENCY_STATUS = "agency_status";
	public static final String DETAIL_AGENCY_NAME = "agency_name";
	public static final String DETAIL_COMMUNITY_NAME = "community_name";
	public static final String DETAIL_MASTER_NUMBER = "master";
	public static final String DETAIL_EXT_NUMBER = "ext";
	public static final String DETAIL_URL = "url";

	/**
	 * Separator joining image strings into the images column. split treats it as a regex, but none
	 * of its characters are special, so it matches literally; an image string that contains this
	 * sequence reads back as two entries.
	 */
	private static final String IMAGESARRAYSPLITEFLAG = "<<###>>";

	public List<ItemDetail> getFavouritedDetailData() {
		List<ItemDetail> favouriteList = new ArrayList<ItemDetail>();
		Cursor cursor = null;
		try {
			// The flag setters store Boolean true, which Android binds as the integer 1, so rows
			// flagged through either path match this filter.
			String selection = DETAIL_FAVOURITE + " = "+VALUE_DETAIL_FAVOURITE;
			// Passing null columns selects every column, which encapsulateCursorInDetailData
			// needs, since it reads each column by name.
			cursor = mDatabase.query(TABLE_NAME, null, selection, null, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ItemDetail curData = encapsulateCursorInDetailData(cursor);
					favouriteList.add(curData);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// return whatever was read so far
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return favouriteList;
	}

	public List<ItemDetail> getCalledDetailData() {
		List<ItemDetail> calledList = new ArrayList<ItemDetail>();
		Cursor cursor = null;
		try {
			// Same scan as the favourites query, but filtered on the called flag, so a row that is
			// both favourited and called shows up in both lists.
			String selection = DETAIL_CALLED + " = "+VALUE_DETAIL_CALLED;
			cursor = mDatabase.query(TABLE_NAME, null, selection, null, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ItemDetail curData = encapsulateCursorInDetailData(cursor);
					calledList.add(curData);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// return whatever was read so far
			Log.e(TAG, e.toString());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return calledList;
	}

	/**
	 * Always returns true. If no row has this origin id, nothing happens; if the row was also
	 * called, only its favourite flag is cleared so it stays in the called list; otherwise the
	 * whole row is deleted.
	 */
	public boolean removeFavouriteDetail(long originId) {
		boolean result = true;
		ItemDetail originDetailData = getDetailData(originId);
		if (null != originDetailData) {
			if (!originDetailData.mCalled) {
				removeDetailData(originId);
			} else {
				setDetailUnFavourite(originDetailData);
			}
		}
		return result;
	}

	/**
	 * Mirror of removeFavouriteDetail with the two flags swapped: the row survives only if it is
	 * still favourited.
	 */
	public boolean removeCalledDetail(long originId) {
		boolean result = true;
		ItemDetail originDetailData = getDetailData(originId);
		if (null != originDetailData) {
			if (!originDetailData.mFavourite) {
				removeDetailData(originId);
			} else {
				setDetailUnCalled(originDetailData);
			}
		}
		return result;
	}

	/**
	 * Looks the row up again before deleting; when no row exists, no delete is issued. The delete
	 * removes every row with this origin id, not just the first.
	 */
	private boolean removeDetailData(long originId) {
		boolean result = false;

		ItemDetail originDetailData = getDetailData(originId);
		if (null == originDetailData) {
			result = true;
		} else {

			try {
				// The origin id is a long, so concatenating it into the clause produces a plain
				// numeric comparison such as origin_id = 42.
				String whereClause = DETAIL_ORIGIN_ID + " = " + originId;
				mDatabase.delete(TABLE_NAME, whereClause, null);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		return result;

	}

	/**
	 * Returns the first row for this origin id, or null when none exists or the query throws.
	 * Callers use the null result to choose between inserting a new row and updating an existing
	 * one.
	 */
	public ItemDetail getDetailData(long originId) {
		ItemDetail detailData = null;
		Cursor cursor = null;
		try {
			String selection = DETAIL_ORIGIN_ID + " = " + originId;
			cursor = mDatabase.query(TABLE_NAME, null, selection, null, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				detailData = encapsulateCursorInDetailData(cursor);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return detailData;
	}

	/**
	 * For an existing row, only the called flag and last called time are updated; the other fields
	 * of detailData are not written and the stored values stay. For a new row, the passed object
	 * itself is marked called and timestamped before insertion, so the caller sees those changes.
	 */
	public void saveCalledDetail(ItemDetail detailData) {
		long originId = detailData.mOriginId;
		ItemDetail originDetailData = getDetailData(originId);
		if (null != originDetailData) {
			setDetailCalled(detailData);
		} else {
			detailData.mCalled = true;
			detailData.mLastCalledTime = System.currentTimeMillis();
			saveDetail(detailData);
		}
	}

	/**
	 * Only mOriginId is read from detailData, to build the where clause; the timestamp comes from
	 * the clock at update time, not from the object.
	 */
	private void setDetailCalled(ItemDetail detailData) {
		try {
			long originId = detailData.mOriginId;
			ContentValues values = new ContentValues();
			values.put(DETAIL_CALLED, true);
			values.put(DETAIL_LAST_CALLED_TIME, System.currentTimeMillis());

			String whereClause = DETAIL_ORIGIN_ID + " = " + originId;

			mDatabase.update(TABLE_NAME, values, whereClause, null);
		} catch (Exception e) {
			// ignore
		}

	}

	/**
	 * Clears only the called flag; last called time is left as it was.
	 */
	private void setDetailUnCalled(ItemDetail detailData) {
		try {

			long originId = detailData.mOriginId;
			ContentValues values = new ContentValues();
			values.put(DETAIL_CALLED, false);

			String whereClause = DETAIL_ORIGIN_ID + " = " + originId;

			mDatabase.update(TABLE_NAME, values, whereClause, null);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Skips the update when the row is already favourited. A new row is inserted with mFavourite
	 * set on the caller's object, and its called flag is whatever that object already holds.
	 */
	public void saveFavouriteDetail(ItemDetail detailData) {
		long originId = detailData.mOriginId;
		ItemDetail originDetailData = getDetailData(originId);
		if (null != originDetailData) {
			if (!originDetailData.mFavourite) {
				setDetailFavourite(detailData);
			}
		} else {
			detailData.mFavourite = true;
			saveDetail(detailData);
		}

	}

	private void setDetailFavourite(ItemDetail detailData) {
		try {
			long originId = detailData.mOriginId;

			ContentValues values = new ContentValues();

			values.put(DETAIL_FAVOURITE, true);

			String whereClause = DETAIL_ORIGIN_ID + " = " + originId;

			mDatabase.update(TABLE_NAME, values, whereClause, null);
		} catch (Exception e) {
			// ignore
		}
	}

	private void setDetailUnFavourite(ItemDetail detailData) {
		try {
			long originId = detailData.mOriginId;

			ContentValues values = new ContentValues();

			values.put(DETAIL_FAVOURITE, false);

			String whereClause = DETAIL_ORIGIN_ID + " = " + originId;

			mDatabase.update(TABLE_NAME, values, whereClause, null);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * SQLiteDatabase.insert reports most SQL failures by returning -1 rather than throwing, and
	 * that return value is not checked here, so a failed insert is silent.
	 */
	private void saveDetail(ItemDetail detailData) {
		try {
			ContentValues detailContentValue = encapsulateDetailInContentValue(detailData);
			mDatabase.insert(TABLE_NAME, null, detailContentValue);
		} catch (Exception e) {
			// replace-(insert)录入那个数据异常
			Log.e(TAG, e.toString());
		}

	}

	/**
	 * Returns the origin ids of every stored row, favourited or called, in the order the query
	 * yields them; the list is empty when the table is empty or the query fails.
	 */
	public List<Long> getExistingItemIdList() {
		List<Long> existList = new ArrayList<Long>();
		Cursor cursor = null;
		String[] columns = new String[] { DETAIL_ORIGIN_ID };
		try {
			cursor = mDatabase.query(TABLE_NAME, columns, null, null, null,
					null, null);
			// The isClosed check guards against a cursor closed elsewhere before reading; an empty
			// result leaves the list empty.
			if (null != cursor && !cursor.isClosed() && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					existList.add(cursor.getLong(cursor
							.getColumnIndex(DETAIL_ORIGIN_ID)));
					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			// return whatever was read so far
			Log.e(TAG, e.toString());
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return existList;
	}

	/**
	 * Reads the cursor's current row without moving it, so the caller must have positioned it.
	 * getColumnIndex returns -1 for a missing column, which makes the matching getter throw, and
	 * the calling method's catch block then stops the scan.
	 */
	private ItemDetail encapsulateCursorInDetailData(Cursor c) {
		ItemDetail dd = new ItemDetail();
		dd.mOriginId = c.getLong(c.getColumnIndex(DETAIL_ORIGIN_ID));
		dd.mAbstract = c.getString(c.getColumnIndex(DETAIL_ABSTRACT));
		dd.mAddress = c.getString(c.getColumnIndex(DETAIL_ADDRESS));
		dd.mAgencyName = c.getString(c.getColumnIndex(DETAIL_AGENCY_NAME));
		dd.mAgencyStatus = c.getString(c.getColumnIndex(DETAIL_AGENCY_STATUS));
		dd.mArea = c.getInt(c.getColumnIndex(DETAIL_AREA));
		dd.mCommunityName = c.getString(c.getColumnIndex(DETAIL_COMMUNITY_NAME));
		// Any stored value other than 1, including 0 or a NULL read as 0, maps to false.
		int called = c.getInt(c.getColumnIndex(DETAIL_CALLED));
		if (called == VALUE_DETAIL_CALLED) {
			dd.mCalled = true;
		} else {
			dd.mCalled = false;
		}
		dd.mCalledTimes = c.getInt(c.getColumnIndex(DETAIL_CALLEDTIMES));
		dd.mContactPath = c.getString(c.getColumnIndex(DETAIL_CONTACT_PATH));
		dd.mContactPerson = c.getString(c.getColumnIndex(DETAIL_CONTACT_PERSON));
		int favourited = c.getInt(c.getColumnIndex(DETAIL_FAVOURITE));
		if (favourited == VALUE_DETAIL_FAVOURITE) {
			dd.mFavourite = true;
		} else {
			dd.mFavourite = false;
		}
		dd.mFloor = c.getString(c.getColumnIndex(DETAIL_FLOOR));
		dd.mFromSite = c.getString(c.getColumnIndex(DETAIL_FROM_SITE));
		// A NULL images column becomes an empty array; a stored empty string becomes a one-element
		// array holding an empty string.
		dd.mImages = dealStrToImageArray(c.getString(c
				.getColumnIndex(DETAIL_IMAGES)));
		dd.mLastCalledTime = c
				.getLong(c.getColumnIndex(DETAIL_LAST_CALLED_TIME));
		dd.mLatitude = c.getDouble(c.getColumnIndex(DETAIL_LATITUDE));
		dd.mLongitude = c.getDouble(c.getColumnIndex(DETAIL_LONGITUDE));
		dd.mPhone = c.getString(c.getColumnIndex(DETAIL_PHONE));
		dd.mMasterNumber = c.getString(c.getColumnIndex(DETAIL_MASTER_NUMBER));
		dd.mExtNumber = c.getString(c.getColumnIndex(DETAIL_EXT_NUMBER));
		dd.mPrice = c.getInt(c.getColumnIndex(DETAIL_PRICE));
		dd.mPublishTime = c.getString(c.getColumnIndex(DETAIL_PUBLISH_TIME));
		dd.mRoom = c.getString(c.getColumnIndex(DETAIL_ROOM_TYPE));
		dd.mThumbnail = c.getString(c.getColumnIndex(DETAIL_THUMBNAIL));
		dd.mTitle = c.getString(c.getColumnIndex(DETAIL_TITLE));
		dd.mToward = c.getString(c.getColumnIndex(DETAIL_TOWARD));
		dd.mAveragePrice = c.getInt(c.getColumnIndex(DETAIL_AVERAGE_PRICE));
		dd.mUrl = c.getString(c.getColumnIndex(DETAIL_URL));
		return dd;

	}

	/**
	 * The _id column is left out so SQLite's AUTOINCREMENT assigns it. Every other schema column
	 * is filled from detailData, and the two boolean flags become 1 or 0.
	 */
	private ContentValues encapsulateDetailInContentValue(ItemDetail detailData) {
		ContentValues contentValues = new ContentValues();

		contentValues.put(DETAIL_ORIGIN_ID, detailData.mOriginId);
		contentValues.put(DETAIL_ROOM_TYPE, detailData.mRoom);
		contentValues.put(DETAIL_TOWARD, detailData.mToward);
		contentValues.put(DETAIL_TITLE, detailData.mTitle);
		contentValues.put(DETAIL_AREA, detailData.mArea);
		contentValues.put(DETAIL_CONTACT_PERSON, detailData.mContactPerson);
		contentValues.put(DETAIL_PHONE, detailData.mPhone);
		contentValues.put(DETAIL_MASTER_NUMBER, detailData.mMasterNumber);
		contentValues.put(DETAIL_EXT_NUMBER, detailData.mExtNumber);
		contentValues.put(DETAIL_THUMBNAIL, detailData.mThumbnail);
		contentValues.put(DETAIL_AGENCY_STATUS, detailData.mAgencyStatus);
		contentValues.put(DETAIL_ADDRESS, detailData.mAddress);
		contentValues.put(DETAIL_FROM_SITE, detailData.mFromSite);
		contentValues.put(DETAIL_PRICE, detailData.mPrice);
		contentValues.put(DETAIL_PUBLISH_TIME, detailData.mPublishTime);
		contentValues.put(DETAIL_ABSTRACT, detailData.mAbstract);
		contentValues.put(DETAIL_COMMUNITY_NAME, detailData.mCommunityName);
		// The images array is stored as one delimited string; dealStrToImageArray reverses this
		// when reading.
		String imagesToStr = dealImagesToStr(detailData);
		contentValues.put(DETAIL_IMAGES, imagesToStr);
		contentValues.put(DETAIL_CALLEDTIMES, detailData.mCalledTimes);
		contentValues.put(DETAIL_LAST_CALLED_TIME, detailData.mLastCalledTime);
		if (detailData.mFavourite) {
			contentValues.put(DETAIL_FAVOURITE, VALUE_DETAIL_FAVOURITE);
		} else {
			contentValues.put(DETAIL_FAVOURITE, VALUE_DETAIL_UNFAVOURITE);
		}
		if (detailData.mCalled) {
			contentValues.put(DETAIL_CALLED, VALUE_DETAIL_CALLED);
		} else {
			contentValues.put(DETAIL_CALLED, VALUE_DETAIL_UNCALLED);
		}
		contentValues.put(DETAIL_CONTACT_PATH, detailData.mContactPath);
		contentValues.put(DETAIL_FLOOR, detailData.mFloor);
		contentValues.put(DETAIL_LONGITUDE, detailData.mLongitude);
		contentValues.put(DETAIL_LATITUDE, detailData.mLatitude);
		contentValues.put(DETAIL_AGENCY_NAME, detailData.mAgencyName);
		contentValues.put(DETAIL_AVERAGE_PRICE, detailData.mAveragePrice);
		contentValues.put(DETAIL_URL, detailData.mUrl);
		return contentValues;
	}

	/**
	 * Joins the entries with the separator and puts none after the last, so {"a","b","c"} becomes
	 * a<<###>>b<<###>>c. A null or empty array gives an empty string.
	 */
	private String dealImagesToStr(ItemDetail detailData) {
		String s = "";
		String[] imagesArr = detailData.mImages;
		if (null != imagesArr && imagesArr.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < imagesArr.length; i++) {
				if (i != imagesArr.length - 1) {
					sb.append(imagesArr[i]);
					sb.append(IMAGESARRAYSPLITEFLAG);
				} else {
					sb.append(imagesArr[i]);
				}
			}
			s = sb.toString();
		}
		return s;
	}

	/**
	 * split drops trailing empty strings, so a stored value of a<<###>> yields {"a"}; a NULL
	 * column yields a zero-length array.
	 */
	private String[] dealStrToImageArray(String str) {
		String[] result;
		if (null == str) {
			result = new String[0];
		} else {
			result = str.split(IMAGESARRAYSPLITEFLAG);
		}
		return result;
	}

	/**
	 * The null check prevents a second open if this is called again on the same instance; alterDB
	 * runs afterwards on every call.
	 */
	private void initDB() {
		if (mDatabase == null) {
			mDatabase = mOpenHelper.getWritableDatabase();
		}
		alterDB();
	}

	/**
	 * Tries to add the master and ext columns on every start. On a database created from
	 * createTableSql both already exist, so the first ALTER throws and the exception is swallowed;
	 * because both statements share one try block, a failure on master also skips the ext ALTER.
	 */
	private void alterDB() {
		// to add column
		// master | ext
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD "
					+ DETAIL_MASTER_NUMBER + " VARCHAR";
			mDatabase.execSQL(sql);
			sql = "ALTER TABLE " + TABLE_NAME + " ADD "
					+ DETAIL_EXT_NUMBER + " VARCHAR";
			mDatabase.execSQL(sql);
		} catch (Exception e) {
			// columns already exist
		}
	}

}

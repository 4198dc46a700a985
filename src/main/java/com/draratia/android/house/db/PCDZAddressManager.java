/*
 * Reads a bundled SQLite database of provinces, cities, districts, zones, prices and line and
 * station tables, which is copied from a raw resource into the app's database folder. openDatabase
 * must run first: it replaces the on-disk copy when the version saved in preferences differs from
 * DB_VERSION, then opens it into mDatabase, which the query methods read. The query methods turn
 * rows into PCDZAddress, SubwayLine or SubwayStation objects and catch their own exceptions. On
 * failure they fall back to an empty list, null, 0, -1 or an empty string. groupByPinyin then
 * sorts address lists and labels their letter groups.
 */
package com.draratia.android.house.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.data.PCDZAddress;
import com.draratia.android.house.data.SubwayLine;
import com.draratia.android.house.data.SubwayStation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PCDZAddressManager {
    
    /**
     * Copy buffer for openDatabase: 2048 * 100 = 204800 bytes per read.
     */
    private final int BUFFER_SIZE = 2048 * 100;
    public static final String DB_NAME = "pcdz";
    private static final String PACKAGE_NAME = "com.draratia.android.house";
    /**
     * Environment.getDataDirectory() normally returns "/data", so this resolves to
     * /data/data/<package>/databases. openDatabase copies to the folder of
     * getDatabasePath(DB_NAME) instead, where openOrCreateDatabase opens it by name.
     */
    private static final String DB_PATH = "/data"
            + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME + "/databases";
    public static final int DB_VERSION = 1;
    /**
     * Null until openDatabase succeeds; a query called before then hits a NullPointerException,
     * which its catch block turns into an empty or default result.
     */
    private SQLiteDatabase mDatabase;
    
    private final String TABLE_PROVINCE = "province";
    private final String TABLE_CITY = "city";
    private final String TABLE_DISTRICT = "district";
    private final String TABLE_ZONE = "zone";
    private final String TABLE_PRICE = "house_price";
    private final String TABLE_TRAFFIC_LINE = "traffic_line";
    private final String TABLE_TRAFFIC_STATION = "traffic_station";
    
    private Context mContext;

    public PCDZAddressManager(Context context) {
        mContext = context;
    }

    /**
     * Returns every province row, highest id first. The capital column goes into mPinyin, which
     * groupByPinyin sorts on, and child_cnt goes into mCount. If a row fails, the rows read before
     * it are returned.
     */
    public ArrayList<PCDZAddress> getProvince() {

        ArrayList<PCDZAddress> ret = new ArrayList<PCDZAddress>();
        Cursor c = null;

        String[] columns = { "id", "name", "capital", "child_cnt" };

        try {
            c = mDatabase.query(TABLE_PROVINCE, columns, null, null, null, null, "id desc", null);

            while (c.moveToNext()) {
                PCDZAddress pcdz = new PCDZAddress();
                pcdz.mId = c.getInt(0);
                pcdz.mName = c.getString(1);
                pcdz.mPinyin = c.getString(2);
                pcdz.mCount = c.getInt(3);

                ret.add(pcdz);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * Cities of one province, highest id first, mapped like getProvince; an unknown province id
     * gives an empty list.
     */
    public ArrayList<PCDZAddress> getCityByProvince(int provinceID) {

        ArrayList<PCDZAddress> ret = new ArrayList<PCDZAddress>();
        Cursor c = null;

        String[] columns = { "id", "name", "capital", "child_cnt" };

        try {
            c = mDatabase.query(TABLE_CITY, columns, "province_id=?", new String[] { "" + provinceID },
                    null, null, "id desc");

            while (c.moveToNext()) {
                PCDZAddress pcdz = new PCDZAddress();
                pcdz.mId = c.getInt(0);
                pcdz.mName = c.getString(1);
                pcdz.mPinyin = c.getString(2);
                pcdz.mCount = c.getInt(3);

                ret.add(pcdz);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }
    
 /**
  * Districts of one city in ascending id order, unlike the descending order of the province and
  * city lists.
  */
 public ArrayList<PCDZAddress> getDistrictByCity(int cityID) {
        
        ArrayList<PCDZAddress> ret = new ArrayList<PCDZAddress>();
        Cursor c = null;
        
        String[] columns = {"id", "name", "capital", "child_cnt"};
        
        try {
               c = mDatabase.query(TABLE_DISTRICT, columns, "city_id=?", 
                       new String[] {"" + cityID}, null, null, "id asc");
            
               while (c.moveToNext()) {
                   PCDZAddress pcdz = new PCDZAddress();
                   
                   pcdz.mId = c.getInt(0);
                   pcdz.mName = c.getString(1);
                   pcdz.mPinyin = c.getString(2);
                   pcdz.mCount = c.getInt(3);
                   
                   ret.add(pcdz);
               }       
    
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        return ret;
    }
    
 /**
  * Zones of one district, ascending by id; child_cnt is not selected, so mCount is not set on
  * these entries.
  */
 public ArrayList<PCDZAddress> getZoneByDistrict(int districtId) {
     
     ArrayList<PCDZAddress> ret = new ArrayList<PCDZAddress>();
     Cursor c = null;
     
     String[] columns = {"id", "name", "capital"};
     
     try {
         c = mDatabase.query(TABLE_ZONE, columns, "district_id=?", new String[] {"" + districtId}, null, null, "id asc");
         
         while (c.moveToNext()) {
             PCDZAddress pcdz = new PCDZAddress();
             pcdz.mId = c.getInt(0);
             pcdz.mName = c.getString(1);
             pcdz.mPinyin = c.getString(2);
 
             ret.add(pcdz);
         }
         
     } catch (Exception e) {
         e.printStackTrace();
     } finally {
         if (c != null) {
             c.close();
         }
     }
     
     return ret;
     
 }
  
 /**
  * Returns null when no district has the id: moveToNext fails, getString throws on the
  * unpositioned cursor, and the catch leaves ret as null. Callers must check for null, unlike with
  * getDistrictName, which returns an empty string.
  */
 public String getDistrictNameById(int districtId) {
     
     Cursor c = null;
     String ret = null;
     
     String[] columns = {"name"};
     
     try {
         c = mDatabase.query(TABLE_DISTRICT, columns, "id=?", new String[] {"" + districtId}, null, null, "id asc");
         
         c.moveToNext();
         ret = c.getString(0);
         
     } catch (Exception e) {
         e.printStackTrace();
     } finally {
         if (c != null) {
             c.close();
         }
     }
     
     return ret;
     
 }
 
    /**
     * Returns null when the id is unknown. station_ids holds comma-separated ids, so "12,15,20"
     * gives mStationIds {12, 15, 20}. An entry that is not a number throws inside the loop, and
     * the catch returns the line with that slot and the later ones left at 0.
     */
    public SubwayLine getSubwayLineById(int lineId) {
        SubwayLine line = null;
        Cursor c = null;
        try {
            String sql = " SELECT name,station_ids FROM " + TABLE_TRAFFIC_LINE + " WHERE id = "
                    + lineId;
            c = mDatabase.rawQuery(sql, null);
            if (c.moveToNext()) {
                line = new SubwayLine();
                line.mId = lineId;
                line.mName = c.getString(0);
                line.mStationIdsStr = c.getString(1);
                String[] ids = line.mStationIdsStr.split(",");
                line.mStationIds = new int[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    line.mStationIds[i] = Integer.valueOf(ids[i]);
                }
            }
            
        } catch (Exception e) {
            Log.e("!!!!!!", e.toString());
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return line;
    }
    
    public SubwayStation getSubwayStationById(int stationId) {
        SubwayStation station = null;
        Cursor c = null;
        try {
            String sql = " SELECT name,latitude,longitude  FROM " + TABLE_TRAFFIC_STATION
                    + " WHERE id = " + stationId;
            c = mDatabase.rawQuery(sql, null);
            if (c.moveToNext()) {
                station = new SubwayStation();
                station.mId = stationId;
                station.mName = c.getString(0);
                // Coordinates are stored as integers scaled by 100000, so a stored 3990512 becomes
                // 39.90512.
                station.mLat = c.getInt(1) / 100000.0;
                station.mLon = c.getInt(2) / 100000.0;
            }
            
        } catch (Exception e) {
            Log.e("!!!!!!", e.toString());
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return station;
    }
    
    /**
     * Lists the city's lines whose type is 1, in the order the query returns them. mDisplayName
     * drops a leading 地铁 and appends the station count, so a name of 地铁 followed by X, with ids
     * "1,2,3", shows as "X (3)". An exception on one row ends the loop and keeps the lines added
     * before it.
     */
    public List<SubwayLine> getSubwayLineList(String city) {
        ArrayList<SubwayLine> lineList = new ArrayList<SubwayLine>();
        Cursor c = null;
        try {
            String[] columns = { "id", "name", "station_ids" };
            c = mDatabase.query(TABLE_TRAFFIC_LINE, columns, "city=? and type=1",
                    new String[] {city}, null, null, null, null);
            while (c.moveToNext()) {
                SubwayLine line = new SubwayLine();
                line.mId = c.getInt(0);
                line.mName = c.getString(1);
                line.mStationIdsStr = c.getString(2);
                String[] ids = line.mStationIdsStr.split(",");
                line.mStationIds = new int[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    line.mStationIds[i] = Integer.valueOf(ids[i]);
                }
                StringBuilder sb = new StringBuilder();
                if (line.mName.startsWith("地铁")) {
                    sb.append(line.mName.substring(2));
                } else {
                    sb.append(line.mName);
                }
                sb.append(" (").append(ids.length).append(")");
                line.mDisplayName = sb.toString();
                lineList.add(line);
            }

        } catch (Exception e) {
            Log.e("!!!!!!", e.toString());
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }

        return lineList;
    }
    
    /**
     * Needs mStationIdsStr and mStationIds filled, as getSubwayLineById and getSubwayLineList do;
     * otherwise it returns an empty list. One IN query fetches all the stations, and the loop over
     * mStationIds then puts them in the line's own order.
     */
    public List<SubwayStation> getSubwayStationList(SubwayLine line) {
        ArrayList<SubwayStation> stationList = new ArrayList<SubwayStation>();
        if (line.mStationIdsStr != null && line.mStationIds != null && line.mStationIds.length != 0) {
            // execute get station
            String[] columns = { "id", "name", "latitude", "longitude" };
            // The stored id string is used as the IN list unchanged, so "12,15,20" gives id IN
            // (12,15,20).
            String selection = "id IN (" + line.mStationIdsStr + ")";
            
            // Keyed by station id, so the unordered query results can be looked up in line order
            // below.
            HashMap<Integer, SubwayStation> map = new HashMap<Integer, SubwayStation>();
            
            Cursor c = null;
            try {
                c = mDatabase.query(TABLE_TRAFFIC_STATION, columns, selection, null, null, null,
                        null, null);
                while (c.moveToNext()) {
                    SubwayStation station = new SubwayStation();
                    station.mId = c.getInt(0);
                    station.mName = c.getString(1);
                    station.mLat = c.getInt(2) / 100000.0;
                    station.mLon = c.getInt(3) / 100000.0;
                    map.put(station.mId, station);
                }

            } catch (Exception e) {
                Log.e("!!!!!!", e.toString());
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
            }
            
            // Ids with no matching row are skipped, so the result can be shorter than mStationIds.
            // An id listed twice yields the same SubwayStation object twice. If the query failed,
            // the list holds only the stations read before the failure.
            for (int id : line.mStationIds) {
                SubwayStation s = map.get(id);
                if (s != null) {
                    stationList.add(s);
                }
            }
        }
        return stationList;
    }
	 
   /**
    * Counts a district's zone rows through the cursor's row count; returns 0 on failure.
    */
   public int getZoneNumberByDistrictId(int districtId) {
	 
	    Cursor c = null;
	    int count = 0;
	 
	    try {
	        c = mDatabase.query(TABLE_ZONE, null, "district_id=?", 
	        		new String[] {"" + districtId}, null, null, "id asc");
	        count = c.getCount();
	        // The cursor is closed here on success, so the finally block checks isClosed before
	        // closing it.
	        c.close();
	 
	    } catch (Exception e) {
	        e.printStackTrace();
	        count = 0;
	    } finally {
	        if (c != null && !c.isClosed()) {
	        	c.close();
	        }
	    }
	 
	    return count;
}
	 
	  /**
	   * Returns the id of the first city row with exactly this name, or 0 when none matches;
	   * callers pass that 0 on as a city id.
	   */
	  public int getCityIdByCityName(String cityName) {
		 
		   int ret = 0;
		   Cursor cursor = null;
		 try {
			         
			   String columns[] = {"id"};
			 
			cursor = mDatabase.query(TABLE_CITY,
		                 columns, "name=?", new String[]{cityName}, null,
		                 null, null, null);
			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
	                cursor.moveToFirst();
	                ret = cursor.getInt(0);
			}
		 
		 } catch (Exception e) {
		      e.printStackTrace();
		        
		 } finally {
		        if (cursor != null && !cursor.isClosed()) {
		        	cursor.close();
		        }
		}
		  return ret;
		}
	  
	  /**
	   * Returns the price of the first row for the city as a string, or an empty string when there
	   * is no row or the query fails.
	   */
	  public String getPriceByCity(int cityId) {
		  
		    String ret = "";
		    Cursor c = null;
		    String[] columns = { "price "};
		    
		    try {
		    	c = mDatabase.query(TABLE_PRICE, columns, "city_id=?", new String[] { "" + cityId },
		    			null, null, null);
		    	
		    	if (c != null && !c.isClosed() && c.getCount() > 0) {
		    		c.moveToFirst();
		    		ret = c.getString(0);
		    	}
		    	
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	
		    } finally {
		    	if (c != null && !c.isClosed()) {
		    		c.close();
		    	}
		    }
		 return ret;
		}
	 
	  /**
	   * mDatabase is not cleared, so queries after this go to a closed database and fall into
	   * their defaults until openDatabase runs again.
	   */
	  public void closeDatabase() {
	        if (mDatabase != null) {
	            mDatabase.close();
	        }
	    }
	  
	  /**
	   * True when the district id belongs to the named city. getDistrictName runs twice, so the
	   * city-name lookup and the district query each run twice.
	   */
	  public boolean isDistrictInCity(String cityName, int districtId) {
		  return (getDistrictName(districtId, cityName) != null && getDistrictName(districtId, cityName).length() > 0);
	  }
	  
	  /**
	   * Same check with a known city id; a district whose stored name is empty also counts as not
	   * in the city.
	   */
	  public boolean isDistrictInCity(int cityId, int districtId) {
		  return (getDistrictName(districtId, cityId) != null && getDistrictName(districtId, cityId).length() > 0);
	  }
	  
	  /**
	   * Returns the id of a district with this name in the named city, or -1 when none matches or
	   * a query fails. An unknown city name makes the query run with city_id = 0.
	   */
	  public int getCityFirstDistrictId(String cityName, String districtName) {
		  int ret = -1;
		  Cursor cursor = null;
		  try {
			  int cityId = getCityIdByCityName(cityName);
			  String sql = " SELECT id FROM " + TABLE_DISTRICT + " WHERE city_id = " + cityId + " AND name = ?;";
			  cursor = mDatabase.rawQuery(sql, new String[] { districtName });
			  if(cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {   
				  cursor.moveToFirst();
				  ret = cursor.getInt(0); 
			  }  	    
		  } catch(Exception e){
			  
		  } finally {
			  if (cursor != null && !cursor.isClosed()) {
				  cursor.close();
			  }
		  }
		  
		  return ret;
	  }
	  
	  /**
	   * 以城市名为关键字 检索属于该城市下第一个区域名称
	   */ 
	  public String getCityFirstDistrictName(String cityName) {
	        String ret = "";
	        Cursor cursor = null;
	        try {
	            int cityId = getCityIdByCityName(cityName);
	            // With no ORDER BY, the first district is whichever row SQLite returns first; ret
	            // stays empty when the city is unknown or has no districts.
	            String sql = " SELECT name FROM " + TABLE_DISTRICT + " WHERE city_id = " + cityId + ";";
	            cursor = mDatabase.rawQuery(sql, null);
	            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
	                cursor.moveToFirst();
	                ret = cursor.getString(0);
	            }
	        } catch (Exception e) {

	        } finally {
	            if (cursor != null && !cursor.isClosed()) {
	                cursor.close();
	            }
	        }

	        return ret;
	    }
	  
	  /**
	   * Resolves the city name to an id, which is 0 when the name is unknown, and delegates.
	   */
	  public String getDistrictName(int districtId, String cityName) {
		  int cityId = getCityIdByCityName(cityName);
		  return getDistrictName(districtId, cityId);
	  }
	  
	  /**
	   * Returns the district's name only if that district id is in the given city; otherwise, or
	   * on failure, it returns an empty string.
	   */
	  public String getDistrictName(int districtId, int cityId) {
		  String ret = "";
		  Cursor cursor = null;
		  try {
			  String sql = " SELECT name FROM " + TABLE_DISTRICT + " WHERE id = " + districtId + " AND city_id = " + cityId + ";";
			  cursor = mDatabase.rawQuery(sql, null);
			  if(cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
			        cursor.moveToFirst();
			        ret = cursor.getString(0);
			  } 
		      
			  } catch(Exception e){
			  
			  } finally {
			      if (cursor != null && !cursor.isClosed()) {
			          cursor.close();
			      }
			  }
		  
		  return ret;
	  }
	 
    /**
     * Must run before any query. Copies the bundled database into the folder of
     * getDatabasePath(DB_NAME) when the file is missing or its saved version differs from
     * DB_VERSION. It then opens the file by name with openOrCreateDatabase. Any failure is printed
     * and leaves mDatabase as it was.
     */
    public void openDatabase() {
        String dbPath = mContext.getDatabasePath(DB_NAME).getParent();

        try {
            File dbDir = new File(dbPath);
            File dbFile = new File(dbPath + "/" + DB_NAME);
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }
            
            int version = PreferenceUtils.getPcdzVersion(mContext);
            
            // A version mismatch with no file needs no delete, since the missing-file branch below
            // copies it anyway. Raising DB_VERSION is what makes a new bundled database replace an
            // existing on-disk copy.
            if (DB_VERSION != version 
            		&& dbFile.exists()) {
            	
            	dbFile.delete();
                Log.e("PCDZAddressManager.openDatabase", "delete");
            }

            if (!dbFile.exists()) {
                InputStream is = mContext.getResources().openRawResource(R.raw.pcdz);
                FileOutputStream fos = new FileOutputStream(dbPath + "/" + DB_NAME);

                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;

                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            	// The new version is saved once the copy is whole, so a copy that failed midway is
            	// deleted and redone on the next open.
            	PreferenceUtils.savePcdzVersion(mContext, DB_VERSION);
            }
            mDatabase = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sorts the list in place and labels its letter groups; a null list or one with fewer than two
     * entries is left unchanged with no labels set.
     */
    public void groupByPinyin(List<PCDZAddress> list){
    	if (list != null && list.size() > 1) {
    		Collections.sort(list, new Comparator<PCDZAddress>() {

    			@Override
    			public int compare(PCDZAddress lhs, PCDZAddress rhs) {
    			// Order: entries with null or empty pinyin come first, ordered by name. Next come
    			// pinyin starting with a non-letter, ordered by name ignoring case. Last come
    			// letter-initial pinyin, compared ignoring case with name as the tie-break. For
    			// example, pinyin "", "1hao" and "Beijing" sort in that order.
    			int diff = 1; 
    	        if (lhs.mPinyin == null || lhs.mPinyin.length() == 0) {
    	         	
    	            if (rhs.mPinyin == null || rhs.mPinyin.length() == 0) {
    	            	diff = lhs.mName.compareTo(rhs.mName);
    	            } else { 
    	            	diff = -1;
    	            }
    	            
    	        } else {
    	        	
    	            if (rhs.mPinyin == null || rhs.mPinyin.length() == 0) {
    	            	diff = 1;
    	            } else {
    	            	char l = lhs.mPinyin.charAt(0);
    	            	char r = rhs.mPinyin.charAt(0);
    	            	boolean letterl = isLetter(l);
    	            	boolean letterr = isLetter(r); 
    	            	if (letterl) {
    	            		if (letterr) {
    	            	        diff = lhs.mPinyin.compareToIgnoreCase(rhs.mPinyin);
    	            	        // compareToIgnoreCase returns 0 only for strings of equal length,
    	            	        // so this tie-break applies whenever the two pinyins match apart
    	            	        // from case.
    	            	        if (diff == 0 && lhs.mPinyin.length() == rhs.mPinyin.length()) {
    	            	        	diff = lhs.mName.compareToIgnoreCase(rhs.mName);
    	            	        }
    	            		} 
    	            	} else {
    	            		if (letterr) {
    	            			diff = -1;
    	            		} else {
    	            		      diff = lhs.mName.compareToIgnoreCase(rhs.mName);
    	            		}
    	            	}
    	            }
    	        }
    	        return diff;
    	    }
    		});
    		// Sets mLabel to the upper-case initial on the first entry of each letter group. For
    		// example, pinyin "baoding", "beijing", "changsha" label the first entry "B" and the
    		// third "C", and the second is left unchanged. Entries without a letter-initial pinyin,
    		// which the sort places first, get no label.
    		char last = 0;
    		for (PCDZAddress addr : list) {
    			if (addr.mPinyin == null || addr.mPinyin.length() == 0) {
    				continue;
    			}
    			char pinyin = addr.mPinyin.charAt(0);
    			if (!isLetter(pinyin)) {
    				continue;
    			}
    			pinyin = Character.toUpperCase(pinyin);
    			if (last != pinyin) {
    				last = pinyin;
    				addr.mLabel = String.valueOf(last);
    			}
    		}
    	}
    } 
    
    /**
     * ASCII letters only; every other character, accented letters included, counts as a
     * non-letter.
     */
    boolean isLetter(char letter) {
		return (letter >= 'a' && letter <= 'z') || (letter >= 'A' && letter <= 'Z');
	}
}

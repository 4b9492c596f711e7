/*
 * SQLite storage for three tables, favorites, recents and settings, in a database named evvatorDB
 * at schema version 1. The query and save methods open the database themselves through
 * SQLiteOpenHelper, so callers only construct the helper. Favorites carry an autoincrement row key
 * that comes back as listing.rank and is used to delete rows. Recents are capped by trimRecents
 * after each save. Settings hold one string value per key.
 */
package com.evvator.numbersearch;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * SQLiteOpenHelper runs onCreate when the database is first opened and onUpgrade when this
	 * version number is raised.
	 */
	public DatabaseHelper(Context context) {
		super(context, "evvatorDB", null, 1);
	}

    public List<listing> getFavorites() {
        List<listing> favorites = new ArrayList<listing>();
        SQLiteDatabase db = getWritableDatabase();

        String selectQuery = "SELECT * FROM favorites";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
				List<String> phoneNumbers = new ArrayList<String>();
				// Column indices follow the CREATE TABLE order in onCreate: 0 key, 1 firstname, 2
				// lastname, 3 businessname, 4 address, 5 zip, 6 phones, 7 city, 8 state, 9
				// latitude, 10 longitude. Column 2 is passed ahead of column 1, and each favorite
				// comes back with one phone.
				phoneNumbers.add(cursor.getString(6));
				listing listing = new listing(-1, null, null, null,
													cursor.getString(2), cursor.getString(1),
													cursor.getString(3),
													cursor.getString(4), cursor.getString(5),
													phoneNumbers, cursor.getString(7),
													cursor.getString(8), cursor.getFloat(9),
													cursor.getFloat(10), "");
				// The row key is kept in rank so this favorite can later be deleted by it.
				listing.rank = cursor.getInt(0);

                favorites.add(listing);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return favorites;
    }
	
	public void saveSetting(Setting setting) {		
		// Deleting first keeps one row per key; key is the table's primary key, so a second insert
		// for the same key would conflict.
		this.deleteSetting(setting);			
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("key", setting.key);
		values.put("value", setting.value);
		db.insert("settings", null, values);
	}

    /**
     * Replaces any favorite whose first phone matches, then inserts a new row. A listing without
     * phones replaces none.
     */
    public void saveFavorite(listing favorite) {
        SQLiteDatabase db = this.getWritableDatabase();
        int key = 1;
        List<listing> favs = this.getFavorites();
        for (listing f : favs) {
            // Matching uses each stored row's single phones value, the only number getFavorites
            // reads back.
            if(favorite.phoneNumbers.size() > 0 && favorite.phoneNumbers.get(0).equals(f.phoneNumbers.get(0))) {

                db.delete("favorites", "key=" + Integer.toString(f.rank), null);
            }
            key++;
        }
        ContentValues values = new ContentValues();
		values.put("firstname", favorite.firstName );
		values.put("lastname", favorite.lastName );

		// Every branch ends the stored name with ': ' and the street. An earlier suffix is cut at
		// the first colon so suffixes do not stack: 'Joe: 1 Elm' with street '2 Oak' becomes 'Joe:
		// 2 Oak'. A colon at position 0 is not cut.
		if(favorite.businessName == null) {
			values.put("businessname", favorite.firstName + " " + favorite.lastName + ": " + favorite.street.toString());
		} else {
			if (favorite.businessName.indexOf(":") > 0)
				values.put("businessname", (favorite.businessName.substring(0, favorite.businessName.indexOf(":")) + ": " + favorite.street.toString()));
			else
				values.put("businessname", (favorite.businessName + ": " + favorite.street.toString()));
		}
		values.put("address", favorite.street);
		values.put("zip", favorite.zip );
        // An empty listing stores SearchState.primaryPhone instead, which may be null.
        if(favorite.phoneNumbers.size() > 0) {
            values.put("phones", favorite.phoneNumbers.get(0));
        } else {
            values.put("phones", SearchState.primaryPhone);
        }
        values.put("city", favorite.city);
		values.put("state", favorite.state);
		values.put("latitude", favorite.latitude);
		values.put("longitude", favorite.longitude);
		db.insert("favorites", null, values);
        db.close();
	}	
	
	public void saveRecent(search recent) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("search", recent.searchText);
		values.put("firstname", recent.firstName );
		values.put("lastname", recent.lastName );
		values.put("businessname", recent.businessName );
		values.put("businesscategory", recent.category );
		values.put("businesscategorydisplay", recent.categoryLabel );
		values.put("phone", recent.phoneNumber);
		values.put("phonedisplay", recent.formattedPhone);
		values.put("city", recent.city );
		values.put("state", recent.state );
		values.put("latitude", recent.latitude );
		values.put("longitude", recent.longitude );
		db.insert("recents", null, values);
		// Trimming right after each insert holds recents at five rows.
		trimRecents();
	}
	
	public void deleteRecent(String key) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// The key is a bound argument, and a failure is logged rather than thrown.
			db.delete("recents", "key = ?", new String[] {key});
		}
		catch (Exception ex) {
			Log.v("Error", ex.getMessage());
		}
	}	
	
	public Setting getSetting(String key) {		
		SQLiteDatabase db = this.getReadableDatabase();		
        Cursor cursor = db.query("settings", new String[] { "key", "value" },"key=?", new String[] { key }, null, null, null, null);
        cursor.moveToFirst();        
        // A missing key yields a Setting with the requested key and an empty value, not null.
        if (cursor != null && cursor.getCount() > 0) {
        	Setting setting = new Setting(cursor.getString(0), cursor.getString(1));
        	cursor.close();
        	return setting;
        }
        cursor.close();
        return new Setting(key,"");
	}	

	public void trimRecents() {
		SQLiteDatabase db = this.getWritableDatabase();
		String selectQuery = "SELECT COUNT(key) FROM recents";
		Cursor cursor = db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		int cnt = cursor.getInt(0);
		cursor.close();
		// Only one row goes per call, so six rows drop to five; a larger table shrinks by one per
		// save.
		if (cnt > 5) {
			deleteOldestRecent();
		}
	}
	
	public void deleteSetting(Setting setting) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete("settings", "key = ?", new String[] {setting.key});
		}
		catch (Exception ex) {
			Log.v("Error", ex.getMessage());
		}
	}	
	
	public void deleteFavorite(listing favorite) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete("favorites", "key=" + Integer.toString(favorite.rank), null);
        }
        catch (Exception ex) {
            Log.v("Error", ex.getMessage());
        }
	}
	
	public void deleteOldestRecent() {
		SQLiteDatabase db = this.getWritableDatabase();
		// AUTOINCREMENT keys only grow, so the smallest key is the earliest row still present.
		String selectQuery = "SELECT MIN(key) FROM recents";
		Cursor cursor = db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		int key = cursor.getInt(0);
		cursor.close();
		deleteRecent(Integer.toString(key));
	}
	
	public List<search> getRecents() {
		List<search> searchs = new ArrayList<search>();
        String selectQuery = "SELECT  * FROM recents";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	// Columns 1 to 10 are read as text in table order. Latitude and longitude (11 and
            	// 12) are read as text and parsed to float, and column 0 becomes the id.
            	search s = new search(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), Float.parseFloat(cursor.getString(11)), Float.parseFloat(cursor.getString(12)));
            	s.id = Integer.parseInt(cursor.getString(0));
                searchs.add(s);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return searchs;        
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the cursor indices used in getFavorites and getRecents.
        // AUTOINCREMENT keeps keys from being reused after deletes.
        String CREATE_FAVORITES_TABLE = "CREATE TABLE favorites(key INTEGER PRIMARY KEY AUTOINCREMENT, firstname TEXT, lastname TEXT, businessname TEXT, address TEXT, zip TEXT, phones TEXT, city TEXT, state TEXT, latitude REAL, longitude REAL)";
        String CREATE_RECENTS_TABLE = "CREATE TABLE recents(key INTEGER PRIMARY KEY AUTOINCREMENT, search TEXT, firstname TEXT, lastname TEXT, businessname TEXT, businesscategory TEXT, businesscategorydisplay TEXT, phone TEXT, phonedisplay TEXT, city TEXT, state TEXT, latitude REAL, longitude REAL)";
        String CREATE_SETTINGS_TABLE = "CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT)";
        db.execSQL(CREATE_FAVORITES_TABLE);
        db.execSQL(CREATE_RECENTS_TABLE);
        db.execSQL(CREATE_SETTINGS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all favorites, recents and settings before empty tables are
        // recreated.
        db.execSQL("DROP TABLE IF EXISTS favorites");
        db.execSQL("DROP TABLE IF EXISTS recents");
        db.execSQL("DROP TABLE IF EXISTS settings");
        onCreate(db);
    }
}

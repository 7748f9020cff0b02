/*
 * Reads and updates the app's SQLite content through a DbHelper that is created and set up once in
 * the constructor. Most methods build SQL text around QUERY_LOOKUPTABLE, run it with the helper's
 * select, and turn the cursor into BaseItemList, Item, Category, Itinerary, Coord or Media objects
 * before closing it. Methods that return a raw Cursor leave closing it to the caller. The column
 * map built at construction is used only by the private query path behind getItemMatches, where
 * search-suggestion column names are rewritten onto lookup table columns.
 */
package com.fenlara.lib.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.fenlara.lib.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Data object that holds query functions for the database
 */
public class DbAdapter {
	
	private static final String TAG = "DbAdapter";

	/**
	 * Table-qualified lookup columns, used only when buildColumnMap writes projection entries.
	 */
	private static final String COL_KEY 	= DbAdapter.TABLE_LOOKUP + ".key";
	private static final String COL_TITLE 	= DbAdapter.TABLE_LOOKUP + ".title";
	private static final String COL_TYPE 	= DbAdapter.TABLE_LOOKUP + ".type";
	private static final String COL_SUMMARY = DbAdapter.TABLE_LOOKUP + ".summary";
	
	/**
	 * Maps public column names to SQL expressions for SQLiteQueryBuilder; it is filled once in the
	 * constructor and read by query().
	 */
	private HashMap<String, String> mColumnMap;
	protected DbHelper mOpenHelper;
	
    public static final String 	TABLE_LOOKUP = "lookuptable", 
    							TABLE_CATEGORY = "category", 
    							TABLE_ITEM = "item", 
    							TABLE_MEDIA = "media",
    							TABLE_ITINERARY = "itinerary",
    							TABLE_ITINERARY_POINTS = "itinerary_points";
    							
    
    /**
     * The map is built before the helper because it needs the content URI from context. Any
     * failure in building, creating or setup is logged and rethrown as IllegalStateException, so a
     * caller never receives a half-built adapter.
     */
    protected DbAdapter(Context context) {
		try {
			mColumnMap = buildColumnMap(context);
			mOpenHelper = new DbHelper(context);
			mOpenHelper.setup();
		} catch (Exception e) {
			Log.e(TAG, "Error creating a DbAdapter: " + e.getMessage());
			throw new IllegalStateException("Error creating a DbAdapter", e);
		}
    }
    
	/**
	 * This is a select list of twenty columns, each renamed to its bare name. Every query that
	 * uses it must alias the lookup table as l.
	 */
	private static final String QUERY_LOOKUPTABLE = "l.key AS key, "
											+"l.parentkey AS parentkey, "
											+"l.title AS title, "
											+"l.type AS type, "
											+"l.style AS style, "
											+"l.summary AS summary, "
											+"l.iconSquare AS iconSquare, "
											+"l.iconMap AS iconMap, "
											+"l.iconFull AS iconFull, "
											+"l.latitude AS latitude, "
											+"l.longitude AS longitude, "
											+"l.rating AS rating, "
											+"l.nimages as nimages, "
											+"l.naudios as naudios, "
											+"l.nvideos AS nvideos, "
											+"l.startdate as startdate, "
											+"l.enddate as enddate, "
											+"l.expiration as expiration, "
											+"l.position as position, "
											+"l.isfave as isfave ";
    
	// doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null value stays null. For example, O'Hare becomes O''Hare.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Lists the rows whose parentkey equals the category key and drops any that have already
	 * expired.
	 */
	protected BaseItemList getUnsortedList( String sCategoryKey) {
		// get data from table
	    String sql = 
	    	"SELECT " 	
		   		+ QUERY_LOOKUPTABLE
	    		+ " FROM " + DbAdapter.TABLE_LOOKUP + " AS l "
			    +" WHERE parentkey='"+escapeSql(sCategoryKey)+"'";

		Cursor c = mOpenHelper.select(sql);
		BaseItemList list;
	    if (c == null) {
	        list = new BaseItemList();
	    } else {
	        // populate out data
	        list = new BaseItemList(c);
	        c.close();
	    }
	    
		// if an item is expired, dont add it to list
		BaseItemList newList = new BaseItemList();
	    Date now = new Date();
	    for (final BaseItem baseItem : list) {
	    	// An item is kept when it has no expiration, or when its expiration is not before now.
	    	// An expiration equal to now is kept; one a second earlier is dropped.
	    	if(baseItem.expirationDate==null || !(baseItem.expirationDate.compareTo(now)<0))
	    		newList.add(baseItem);
	    }
	    return  newList;
	}

	/**
	 * The clause is appended after WHERE as given. It may refer to columns through the alias l or
	 * by bare name.
	 */
	public BaseItemList getListByQuery(String sWhereClause) {
		// get data from table
	    String sql = 
	    		"SELECT " 	
    				+ QUERY_LOOKUPTABLE
		    		+ " FROM " + DbAdapter.TABLE_LOOKUP + " AS l "
				    +" WHERE "+sWhereClause;
		Cursor c = mOpenHelper.select(sql);
		BaseItemList list;
	    if (c == null) {
	        list = new BaseItemList();
	    } else {
	        // populate out data
	        list = new BaseItemList(c);
	        c.close();
	    }
	    return  list;
	}


	/**
	 * Matches the escaped query wrapped in asterisks against title with SQLite MATCH. An empty
	 * result or a null cursor yields an empty list.
	 */
	protected BaseItemList unsortedSearch(String query) {
		// get data from table
	    String sql = 
    		"SELECT " 	
	   		+ QUERY_LOOKUPTABLE
    		+ " FROM " + DbAdapter.TABLE_LOOKUP + " AS l "
		    +" WHERE title MATCH '*"+escapeSql(query)+"*'";
	
		Cursor c = mOpenHelper.select(sql);
		BaseItemList list;
	    if (c == null) {
	        list = new BaseItemList();
	    } else {
	        // populate out data
	        list = new BaseItemList(c, true);
	        c.close();
	    } 
	    return  list ;
	}
	
	/**
	 * The projection map rewrites requested names, so suggest_text_1 becomes lookuptable.title AS
	 * suggest_text_1. buildQuery is called only to log the SQL. Returns null when there are no
	 * rows; otherwise it returns a cursor already on its first row, which the caller must close.
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] columns) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_LOOKUP);
		builder.setProjectionMap(mColumnMap);

		String sql = builder.buildQuery(columns, selection, selectionArgs, null, null, null, null);
		Log.d(TAG, "Q: "+sql);
		Cursor cursor = builder.query(mOpenHelper.getReadableDatabase(),
				columns, selection, selectionArgs, null, null, null);
		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}
	
	
	/**
	 * Hands back the select cursor unchanged; the caller owns it and must close it.
	 */
	public Cursor getBaseItem(String key) {
	    String sql = 
    		"SELECT " 	
    			+ QUERY_LOOKUPTABLE
	    		+ " FROM " + DbAdapter.TABLE_LOOKUP + " AS l "
			    +" WHERE key='"+escapeSql(key)+"'";
		
	    return mOpenHelper.select(sql);
	}
	
	/**
	 * Joins the lookup and item rows on key. Returns null when select gives no cursor or no row
	 * matches.
	 */
	public Item getItem(String key) {
	    String sql = 
    		"SELECT " 	
	    		+ QUERY_LOOKUPTABLE
	    		+", i.description AS description"
	    		+", i.banner AS banner"
	    		+", i.email AS email"
	    		+", i.telephone AS telephone"
	    		+", i.price AS price"
	    		+", i.hours AS hours"
	    		+", i.url AS url"
	    		+", i.street AS street"
	    		+", i.city AS city"
	    		+", i.country AS country"
	    		+", i.zipcode AS zipcode"
	    		+", i.more AS more"
	    		+" "
		    	+ " FROM " + TABLE_LOOKUP + " AS l, "+ TABLE_ITEM + " AS i "
			    +" WHERE l.key"
			    + " = i.key"
			    +" AND l.key='"+escapeSql(key)+"'"
			    +" LIMIT 1";
		Item res = null;
		Cursor c = mOpenHelper.select(sql);
		if (c!=null) {
		    if (c.getCount()>0){
		    	c.moveToFirst();
		    	res = new Item(c);
		    }
		    c.close();
		}
	    return res;
	}

	/**
	 * Same pattern as getItem, but for the category table, and returns null in the same cases.
	 */
	public Category getCategory(String key) {
	    String sql = 
    		"SELECT " 	
	    		+ QUERY_LOOKUPTABLE
	    		+", c.description AS description"
	    		+", c.url AS url"
	    		+", c.banner AS banner"
	    		+", c.itinerary AS itinerary"
			    +" FROM " + TABLE_LOOKUP + " AS l, "+ TABLE_CATEGORY + " AS c "
			    +" WHERE l.key = c.key"
			    +" AND l.key='"+escapeSql(key)+"'"
			    +" LIMIT 1";
		Category res = null;
		Cursor c = mOpenHelper.select(sql); 
		if (c!=null) {
		    if (c.getCount()>0){
		    	c.moveToFirst();
		    	res = new Category(c);
		    }
		    c.close();
		}	
	    return res;
	}
	
	/**
	 * The caller's condition is wrapped in parentheses so that an OR inside it cannot escape the
	 * join condition l.key = c.key. Returns null, or a cursor on its first row that the caller
	 * must close.
	 */
	public Cursor getCatPickerList(String where) {
	    String sql = 
	    	"SELECT " 	
   				+ QUERY_LOOKUPTABLE
	    		+ " FROM " + TABLE_LOOKUP + " AS l, " + TABLE_CATEGORY + " AS c"
			    + " WHERE l.key = c.key"
			    + " AND ("+where+")";
	    
	    Cursor c = mOpenHelper.select(sql);
	    if (c==null) return null;
	    if (!c.moveToFirst()) {
	      c.close();
	      c=null;
	    }
		return c;
	}
	

	
	/**
	 * Builds each itinerary from one row and skips those the list already contains according to
	 * Itinerary's equals. Each itinerary it keeps gets its points through a separate
	 * getItineraryPoints query.
	 */
	public ArrayList<Itinerary> getItinerariesByQuery(String sWhereClause) {
		String sql = 
			"SELECT "
				+"i._id AS _id, "
				+"i.parentkey AS parentkey, "
				+"i.color AS color, "
				+"i.alpha AS alpha, "
				+"i.thickness AS thickness "		
			+" FROM itinerary AS i "
			+" WHERE "+sWhereClause+" ";
				
		ArrayList<Itinerary> list;
		Cursor c = mOpenHelper.select(sql);
		list = new ArrayList<Itinerary>();
		if (c!=null) {
		    // The loop reads from the cursor's current position up to past-the-end and does not
		    // move to the first row itself.
		    while (c.isAfterLast() == false) {
		    	Itinerary itinerary = new Itinerary(c);
		    	
		    	if (!list.contains(itinerary)) {
		    		itinerary.setPointList(getItineraryPoints(itinerary.id));
					list.add(itinerary);
		    	}
		    	c.moveToNext();
		    }
		    c.close();
		}
	    return list;
	}
	
	/**
	 * The category key is escaped here before it goes into the clause that getItinerariesByQuery
	 * splices in.
	 */
	public ArrayList<Itinerary> getItinerariesOfCategory(String sCategoryKey) {
		return getItinerariesByQuery(
				"i.parentkey"+"='"+escapeSql(sCategoryKey)+"' ");
	}
	
	/**
	 * The id is compared as a quoted text literal against the key column. Latitude and longitude
	 * are read as ints, exactly as Coord's constructor takes them.
	 */
	public ArrayList<Coord> getItineraryPoints(long id) {
		final String sql = 
			"SELECT "
			+"p.latitude AS latitude, "
			+"p.longitude AS longitude "
			+" FROM "+TABLE_ITINERARY_POINTS+" AS p"
			+" WHERE key"+"='"+id+"'";
		
		ArrayList<Coord> list;
		Cursor c = mOpenHelper.select(sql); 
		list = new ArrayList<Coord>();
		if (c!=null) {
		    while (c.isAfterLast() == false) {
		    			    	
		    	final int latitude = c.getInt(c.getColumnIndex("latitude"));
		    	final int longitude = c.getInt(c.getColumnIndex("longitude"));
		    	final Coord point = new Coord(latitude, longitude);
		    	list.add(point);
		    	
		    	c.moveToNext();
		    }
		    c.close();
		}
	    return list;
	}
	
	/**
	 * Returns the media rows for one key and one type, skipping duplicates according to Media's
	 * equals.
	 */
	public List<Media> getMedia(String key, String type) {
		final String sql = 
			"SELECT "
			+"key, "
			+"caption, "			
			+"type, "
			+"contentType, "
			+"extension, "
			+"url, "
			+"thumb, "
			+"source, "
			+"duration "			
			+" FROM "+TABLE_MEDIA 	
			+" WHERE key = '"+escapeSql(key)+"'"
						+" AND type = '"+escapeSql(type)+"'";
		Log.d(TAG,"sql");
		List<Media> list;
		Cursor c = mOpenHelper.select(sql);
		list = new ArrayList<Media>();
		if (c!=null) {
		    while (c.isAfterLast() == false) {
		    	final Media media = new Media(c);
		    	if (!list.contains(media))
		    		list.add(media);
		    	c.moveToNext();
		    }
		    c.close();
		}
	    return list;
	}
	
	/**
	 * Return a cursor with matching rows from the lookup table
	 * @param query the search query
	 * @param columns the columns to include, if null then all are included
	 * @return Cursor containing a list of suggestions
	 */
	public Cursor getItemMatches(String query,String[] columns) {
		// Through the projection map, suggest_text_1 resolves to the lookup title. The argument is
		// bound to the placeholder, so it needs no escaping.
		String selection = "suggest_text_1 MATCH ?";
		
		// The trailing asterisk makes this a prefix match: cas becomes cas*, which matches castle.
		String[] selectionArgs = new String[] { query+"*" };
		return query(selection, selectionArgs, columns);
	}

	/**
	 * Runs at once on the writable database. true stores 1 and false stores 0, the value getFaves
	 * filters on.
	 */
	public void setFave(String key, boolean fave) {
		final String sql = "UPDATE "+TABLE_LOOKUP+" " +
				"SET isfave="+(fave?1:0)+" "+
				"WHERE key='"+escapeSql(key)+"'";
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Log.d(TAG, "Q: "+sql);
		db.execSQL(sql);
	}

	/**
	 * Returns every lookup row marked with isfave=1, or an empty list when the cursor is null.
	 */
	public BaseItemList getFaves() {
		// get data from table
	    String sql = 
	    	"SELECT " 	
	    		+ QUERY_LOOKUPTABLE
	    		+ " FROM " + TABLE_LOOKUP + " AS l "
			    +" WHERE isfave=1";
		Cursor c = mOpenHelper.select(sql);
		BaseItemList list;
	    if (c == null) {
	        list = new BaseItemList();
	    } else {
	        // populate out data
	        list = new BaseItemList(c);
	        c.close();
	    }
		return list;
	}

	public SQLiteDatabase getReadableDatabase() {
		return mOpenHelper.getReadableDatabase();
	}
	
	public SQLiteDatabase getWritableDatabase() {
		return mOpenHelper.getWritableDatabase();
	}
	

	/**
	 * Gathers every image address into one column named url: the three icon columns of the lookup
	 * table plus url and thumb from media. UNION already removes duplicates across the parts. The
	 * caller must close the returned cursor.
	 */
	public Cursor getAllImages() {
		final String sql = 
				"SELECT DISTINCT * "
				+"FROM (SELECT DISTINCT iconFull AS url "
					+" FROM "+TABLE_LOOKUP
					+" UNION"
					
					+" SELECT DISTINCT iconMap AS url "
					+" FROM "+TABLE_LOOKUP
					+" UNION"
					
					+" SELECT DISTINCT iconSquare AS url "
					+" FROM "+TABLE_LOOKUP
					+" UNION"
					
					+" SELECT DISTINCT url AS url "
					+" FROM "+TABLE_MEDIA
					+" UNION"
					
					+" SELECT DISTINCT thumb AS url "
					+" FROM "+TABLE_MEDIA
					+")";
		return mOpenHelper.select(sql);
	}


	/**
	 * Maps _id to rowid and the suggestion columns to title, summary and key. suggest_intent_data
	 * is a quoted literal, the content URI plus item, so it is the same for every row.
	 */
	private static HashMap<String, String> buildColumnMap(Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		String contenturi = MainProvider.getContentUri(context).toString();
		
		addAlias(map, "_id", "rowid");
		
		addAlias(map, "suggest_text_1", COL_TITLE);
		addAlias(map, "suggest_text_2", COL_SUMMARY);
		addAlias(map, "suggest_intent_data_id", COL_KEY);
		addAlias(map, "suggest_intent_data", "'"+contenturi+"item'");
		
		addAlias(map, "title", COL_TITLE);
		addAlias(map, "type", COL_TYPE);
		return map;
	}
	
	private static void addAlias(HashMap<String, String> map, String alias, String column) {
		// For example, title with lookuptable.title stores lookuptable.title AS title.
		map.put(alias, column + " AS " + alias);
	}
	
	
	public String getContentLanguage() {
		// Asks the helper for the stored currentlang preference, with an empty default.
		return mOpenHelper.getPref("currentlang", "");
	}
	
}

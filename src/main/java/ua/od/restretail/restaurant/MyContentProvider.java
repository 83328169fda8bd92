package ua.od.restretail.restaurant;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Exposes the single table "tovar" through CONTENT_URI. "elements" addresses all rows and
 * "elements/<id>" addresses one row by _id.
 */
public class MyContentProvider extends ContentProvider {
	
	// Column names of the table.
	public static final String RSD = "rsd";
	public static final String MSG = "msg";
	public static final String OFC = "ofc";
	public static final String KOL = "kol";
	public static final String STL = "stl";
	public static final String TER = "ter";
	public static final String DOP = "dop";
	public static final String COD = "cod";
	public static final String NAME = "name";
	public static final String PRICE = "price";
	public static final String KOLUP = "kolup";
	public static final String IntKOL = "intkol";
	
	private static final int SINGLE_ROW = 2;
	
	public static final String KEY_ID = "_id";

	// The content URI for this table.
	public static final Uri CONTENT_URI =
	    Uri.parse("content://ua.od.restretail.provider.restaurant/elements");

	/**
	 * Constants used by the Uri matcher to choose an action based on the
	 * pattern of the incoming URI.
	 */
	// A URI to do a content query on the whole table.
	private static final int ALLROWS = 1;

	// Create and initialize URI matcher.
	private static final UriMatcher uriMatcher;
	
	static {
		// The authority here must equal the one in CONTENT_URI, or no URI built from CONTENT_URI
		// will match.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	    uriMatcher.addURI("ua.od.restretail.provider.restaurant", "elements", ALLROWS);
	    // "#" matches only digits, so the row id taken from the path is a number.
	    uriMatcher.addURI("ua.od.restretail.provider.restaurant", "elements/#", SINGLE_ROW);
	}

	// Helper class for opening, creating, and managing database version
	// control using the defined schema.
	private static class MySQLiteOpenHelper extends SQLiteOpenHelper {

	    public MySQLiteOpenHelper(Context context, String name,	SQLiteDatabase.CursorFactory factory, int version) {
	    	super(context, name, factory, version);
	    }

	    private static final String DATABASE_TABLE = "tovar";
	    private static final int DATABASE_VERSION = 1;
	    private static final String DATABASE_NAME ="myDatabase.db";
	    
	    // SQL Statement to create a new database.
	    private static final String DATABASE_CREATE =
	      "create table " + DATABASE_TABLE + " (" +
	      KEY_ID    + " integer primary key autoincrement, " +
	      COD       + " integer,"              +
	      NAME      + " text not null,"         +
	      KOL       + " text not null,"         +
	      PRICE     + " text not null,"         +
	      RSD       + " integer,"              +
	      MSG       + " text,"          +
	      OFC       + " integer,"        +
	      STL       + " integer,"        +
	      TER       + " integer,"        +
	      DOP       + " integer,"        +
	      IntKOL    + " integer,"        +
	      KOLUP     + " integer);";
	    // Called when no database exists in disk and the helper class needs
	    // to create a new one.
	    @Override
	    public void onCreate(SQLiteDatabase _db) {
	    	// _id is autoincrement, so ids of deleted rows are not reused. name, kol and price are
	    	// not null, so an insert without them fails.
	    	_db.execSQL(DATABASE_CREATE);
	    }


	    // Called when there is a database version mismatch meaning that
	    // the version of the database on disk needs to be upgraded to
	    // the current version.
	    @Override
	    public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
	    	// Log the version upgrade.
	    	Log.w("TaskDBAdapter", "Upgrading from version " + _oldVersion + " to " + _newVersion +
	        	", which will destroy all old data");

	    	// The simplest case is to drop the old table and create a new one.
	    	_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
	    	// Create a new one.
	    	onCreate(_db);
	    }
	}

	private MySQLiteOpenHelper myOpenHelper;

	/**
	 * Only builds the helper. The database file is created or opened on first access, so errors
	 * show up in query, insert, update or delete, not here.
	 */
	@Override
    public boolean onCreate() {
		// Construct the underlying database.
		// Defer opening the database until you need to perform
		// a query or transaction.
		myOpenHelper = new MySQLiteOpenHelper(getContext(),
				                              MySQLiteOpenHelper.DATABASE_NAME, 
		                                      null,
				                              MySQLiteOpenHelper.DATABASE_VERSION);

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

	    // Open a writable database, falling back to a read-only one.
		SQLiteDatabase db;
		
		try {
			// Falls back to a read-only handle when the database cannot be opened for writing.
			db = myOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			db = myOpenHelper.getReadableDatabase();
		}

	    // Replace these with valid SQL statements if necessary.
	    String groupBy = null;
	    String having = null;
	    // Use an SQLite Query Builder to simplify constructing the
	    // database query.
	    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

	    // If this is a row query, limit the result set to the passed in row.
	    switch (uriMatcher.match(uri)) {
	    	case SINGLE_ROW :
	        	// Path segment 1 is the id after "elements". It is combined with any caller
	        	// selection by AND.
	        	String rowID = uri.getPathSegments().get(1);
	        	queryBuilder.appendWhere(KEY_ID + "=" + rowID);
	        	break;
	    	default:
	    		break;
	    }

	    // Specify the table on which to perform the query.
	    queryBuilder.setTables(MySQLiteOpenHelper.DATABASE_TABLE);
    	
	    // Execute the query.
	    Cursor cursor = queryBuilder.query(db, projection, selection,
	    		                      selectionArgs, groupBy, 
	                                  having, sortOrder);

	    // Return the result Cursor.
	    return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

	    // Open a read / write database to support the transaction.
	    SQLiteDatabase db = myOpenHelper.getWritableDatabase();

	    // If this is a row URI, limit the deletion to the specified row.
	    switch (uriMatcher.match(uri)) {
	    	case SINGLE_ROW :
	    	      String rowID = uri.getPathSegments().get(1);
	    	      // The caller's selection is wrapped in parentheses so an OR inside it cannot
	    	      // widen the match beyond this row.
	    	      selection = KEY_ID + "=" + rowID + (!TextUtils.isEmpty(selection) ? " AND (" +
	    	                     selection + ')' : "");
	    	// SINGLE_ROW falls through to here, which only breaks. A URI matching neither pattern
	    	// is not rejected and acts on the whole table.
	    	default:
	    		break;
	    }


	    // To return the number of deleted items, you must specify a where
	    // clause. To delete all rows and return a value, pass in "1".
	    if (selection == null)
	    	selection = "1";

	    // Perform the deletion.
	    int deleteCount =
	    	db.delete(MySQLiteOpenHelper.DATABASE_TABLE, selection,
	                  selectionArgs);

	    // Notify any observers of the change in the data set.
	    getContext().getContentResolver().notifyChange(uri, null);

	    // Return the number of deleted items.
	    return deleteCount;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {

	    // Open a read / write database to support the transaction.
	    SQLiteDatabase db = myOpenHelper.getWritableDatabase();

	    // To add empty rows to your database by passing in an empty
	    // Content Values object you must use the null column hack
	    // parameter to specify the name of the column that can be
	    // set to null.
	    String nullColumnHack = null;

	    // Insert the values into the table
	    long id = db.insert(MySQLiteOpenHelper.DATABASE_TABLE, nullColumnHack, values);

	    // db.insert returns -1 on failure, e.g. a missing not-null column. Nothing is notified
	    // then and null is returned.
	    if (id > -1) {

	      // Construct and return the URI of the newly inserted row.
	      Uri insertedTaskUri = ContentUris.withAppendedId(CONTENT_URI, id);

	      // Notify any observers of the change in the data set.
	      getContext().getContentResolver().notifyChange(insertedTaskUri, null);

	      return insertedTaskUri;
	    }

	    else
	    	return null;
	}

	/**
	 * As in delete, a row URI narrows the selection. A null selection updates every row, and
	 * observers are notified even when no row changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
	    // Open a read / write database to support the transaction.
	    SQLiteDatabase db = myOpenHelper.getWritableDatabase();
	    
	    // If this is a row URI, limit the update to the specified row.
	    switch (uriMatcher.match(uri)) {
	    	case SINGLE_ROW :
	    	      String rowID = uri.getPathSegments().get(1);
	    	      selection = KEY_ID + "=" + rowID + (!TextUtils.isEmpty(selection) ? " AND (" +
	    	                     selection + ')' : "");
	    	default:
	    		break;
	    }
	    
	    // Perform the update.
	    int updateCount = db.update(MySQLiteOpenHelper.DATABASE_TABLE,
	                                values,
	                                selection,
	                                selectionArgs);

	    // Notify any observers of the change in the data set.
	    getContext().getContentResolver().notifyChange(uri, null);

	    // Return the number of updated items.
	    return updateCount;
	}


    @Override
    public String getType(Uri uri) {
        String s;
        switch (uriMatcher.match(uri)) {
            case ALLROWS :
            	s = "vnd.android.cursor.dir/vnd.paad.elemental";
                break;
                
            case SINGLE_ROW :
            	s = "vnd.android.cursor.item/vnd.paad.elemental";
                break;
            
            // Only the two registered patterns have a MIME type. Any other URI throws.
            default: throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
          return s;

    }
}

/*
 * Keeps thresholds in one SQLite table, with an autoincrement id per row and a unique filter text.
 * Callers build the adapter and call open() before any query or write, because every data method
 * uses the mDb that open() sets; close() ends the session. An upgrade from version 8 or lower, or
 * from 9, to 11 empties the table, adds the title column, raises the "reconfigure" preference and
 * starts the widget update service through initWidget. removeSoglia, both setActive, updateSoglia
 * and setNotifica swallow exceptions and then return 0 rows.
 */
package org.fentetra.credito3;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {
	public static final String KEY_NAME = "name";
	public static final String KEY_VALUE = "value";
	public static final String KEY_FILTER = "filter";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESC = "desc";
	public static final String KEY_ID = "_id";
	public static final String KEY_DATAREQUIRED = "datarequired";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_LASTUPDATE = "lastupdate";
	public static final String KEY_NOTIFICA = "notifica";
	public static final String KEY_ISLESS = "isless";
	public static final String KEY_VALUENOTIFICA = "valuenotifica";
	public static final String KEY_ORDINE = "ordine";
	public static final String KEY_DISABLEDATA = "disabledata";

	private static final String SOGLIE_TABLE = "soglie";

	private static final String DATABASE_NAME = "data";
	/**
	 * onUpgrade acts only when the old version is 8 or lower, or 9. An upgrade from 10 to 11 takes
	 * neither branch and leaves the table unchanged.
	 */
	private static final int DATABASE_VERSION = 11;

	/**
	 * Rows inserted by addSoglia get ordine 100 and disabledata 0 from these column defaults,
	 * because that method sets neither.
	 */
	private static final String DATABASE_CREATE1 =
			"CREATE TABLE " + SOGLIE_TABLE + " (_id integer primary key autoincrement, "
					+ "name text, "
					+ "value text, "
					+ "filter text not null, "
					+ "title text, "
					+ "desc text, "
					+ "datarequired boolean, "
					+ "active boolean, "
					+ "lastupdate integer, "
					+ "notifica boolean, "
					+ "isless boolean, "
					+ "valuenotifica integer, "
					+ "ordine integer default 100, "
					+ "disabledata boolean default 0)";


	/**
	 * The unique index on filter makes insertOrThrow fail on a repeated filter. It also means
	 * updateSoglia, which matches on filter, touches at most one row.
	 */
	private static final String DATABASE_CREATE2 = 
			"CREATE UNIQUE INDEX soglia ON " + SOGLIE_TABLE + " (filter)";

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context ctx;
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			ctx = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE1);
			db.execSQL(DATABASE_CREATE2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Besides clearing the rows, this path removes the stored username and password and
			// drops the sogliewifi table. It also adds title, a column the current create
			// statement already includes.
			if (oldVersion <= 8  && newVersion == 11) {
				SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("username");
				editor.remove("password");
				editor.putBoolean("reconfigure", true);
				// commit writes synchronously, so the reconfigure flag is stored before initWidget
				// starts the service.
				editor.commit();
				db.delete(SOGLIE_TABLE, null, null);
				db.execSQL("ALTER TABLE "+SOGLIE_TABLE+ " ADD COLUMN title text");
				db.execSQL("DROP TABLE IF EXISTS sogliewifi");
				initWidget(ctx);
			} else if (oldVersion == 9  && newVersion == 11) {
				SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("reconfigure", true);
				editor.commit();
				db.delete(SOGLIE_TABLE, null, null);
				db.execSQL("ALTER TABLE "+SOGLIE_TABLE+ " ADD COLUMN title text");
				initWidget(ctx);
			}
		}
	}
	
	/**
	 * Starts the update service only if the widget id saved under "id" (default 0) is among the
	 * installed widget ids. The break means at most one start.
	 */
	private static void initWidget(Context context) {
		SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		int mAppWidgetId = settings.getInt("id", 0);
		ComponentName thisWidget = new ComponentName(context, Widget3Provider.class);
		AppWidgetManager man = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = man.getAppWidgetIds(thisWidget);
		for (int widgetId : appWidgetIds) {
			if (widgetId == mAppWidgetId) {
				context.startService(new Intent(context, Widget3Provider.UpdateService.class));
				break;
			}
		}
	}

	private DatabaseHelper mOpenHelper;
	private SQLiteDatabase mDb;

	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
		mOpenHelper = new DatabaseHelper(mCtx);
	}

	/**
	 * getWritableDatabase is where the helper's onCreate or onUpgrade runs. Its SQLiteException is
	 * rethrown as SQLException, and returning this allows new DbAdapter(ctx).open().
	 */
	public DbAdapter open() throws SQLException {
		try {
			mDb = mOpenHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new SQLException("Could not open/create database");    	
		}
		return this;
	}

	/**
	 * Does nothing if open() never succeeded. Errors while closing are ignored.
	 */
	public void close() {
		if (mDb != null) {
			try {
				mDb.close();
			} catch (SQLiteException e) {}
		}
	}

	/**
	 * Apostrophes in filter become spaces, as in updateSoglia, so both store and match the same
	 * text: "l'opzione" becomes "l opzione". Notification fields start at 0. The method returns
	 * the new row id and throws on a duplicate filter.
	 */
	public long addSoglia(String name, String value, String filter, String title, String desc, int datarequired, int active, long lastupdate) {
		filter = filter.replaceAll("'", " ");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_VALUE, value);
		initialValues.put(KEY_FILTER, filter);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_DESC, desc);
		initialValues.put(KEY_DATAREQUIRED, datarequired);
		initialValues.put(KEY_ACTIVE, active);
		initialValues.put(KEY_LASTUPDATE, lastupdate);
		initialValues.put(KEY_NOTIFICA, 0);
		initialValues.put(KEY_ISLESS, 0);
		initialValues.put(KEY_VALUENOTIFICA, 0);

		return mDb.insertOrThrow(SOGLIE_TABLE, null, initialValues);
	}

	/**
	 * The id is passed as a bound argument. The method returns the number of rows deleted, or 0 if
	 * the delete throws.
	 */
	public int removeSoglia(int id) {
		String where = KEY_ID + " = ?";
		String[] args = new String[] {String.valueOf(id)};
		int ret = 0;
		try {
			ret = mDb.delete(SOGLIE_TABLE, where, args);
		} catch (Exception e) {}
		return ret;
	}

	/**
	 * The boolean columns have numeric affinity in SQLite, so '1' compares as 1. Active rows come
	 * first, then rows by ordine, then by title.
	 */
	public Cursor getSoglie() {
		return mDb.rawQuery("SELECT soglie." + KEY_ID + ", soglie." + KEY_FILTER + ", soglie." + KEY_TITLE + ", soglie." + KEY_VALUE + ", soglie." + KEY_DESC + ", soglie." + KEY_ACTIVE + ", soglie." + KEY_NAME + ", soglie." + KEY_ORDINE + " FROM soglie WHERE soglie." + KEY_DATAREQUIRED + " = '1' ORDER BY active DESC, ordine, title ASC", null);
	}
	
	public Cursor getSoglieForNotify() {
		return mDb.rawQuery("SELECT soglie." + KEY_ID + ", soglie." + KEY_FILTER + ", soglie." + KEY_TITLE + ", soglie." + KEY_VALUE + ", soglie." + KEY_DESC + ", soglie." + KEY_NOTIFICA + ", soglie." + KEY_NAME + " FROM soglie WHERE soglie." + KEY_ACTIVE + " = '1'", null);
	}

	/**
	 * Returns every column of every row. Callers only need getCount().
	 */
	public Cursor getSoglieNumber() {
		return mDb.rawQuery("SELECT * FROM " + SOGLIE_TABLE, null);
	}

	public Cursor getSoglieAttive() {
		return mDb.query(SOGLIE_TABLE, new String[] {KEY_ID, KEY_NAME, KEY_VALUE, KEY_NOTIFICA, KEY_ISLESS, KEY_VALUENOTIFICA, KEY_LASTUPDATE, KEY_ORDINE, KEY_DISABLEDATA}, KEY_ACTIVE + " = '1'", null, null, null, KEY_ORDINE + " ASC");
	}

	
	/**
	 * The id is an int, so joining it into the where clause gives a plain numeric comparison.
	 */
	public Cursor getSogliaById(int id) {
		return mDb.query(SOGLIE_TABLE, new String[] {KEY_ID, KEY_NAME, KEY_ISLESS, KEY_VALUENOTIFICA, KEY_DISABLEDATA}, KEY_ID + " = " + id, null, null, null, null);
	}

	public int setActive (int id, int active, String name, int ordine) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_ACTIVE, active);
		args.put(KEY_ORDINE, ordine);
		int ret = 0;
		try {
			ret = mDb.update(SOGLIE_TABLE, args, KEY_ID+"="+id, null);
		} catch (Exception e) {}
		return ret;
	}

	/**
	 * Same as the four-argument setActive, but it leaves ordine as it is.
	 */
	public int setActive (int id, int active, String name) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_ACTIVE, active);
		int ret = 0;
		try {
			ret = mDb.update(SOGLIE_TABLE, args, KEY_ID+"="+id, null);
		} catch (Exception e) {}
		return ret;
	}

	public int updateSoglia(String filter, String title, String desc, String value, long lastupdate) {
		filter = filter.replaceAll("'", " ");
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		args.put(KEY_VALUE, value);
		args.put(KEY_DESC, desc);
		args.put(KEY_LASTUPDATE, lastupdate);
		int ret = 0;
		try {
			// Because apostrophes were replaced earlier, the quoted filter literal cannot be cut
			// short by the value itself. Title, value, desc and lastupdate change; name, active
			// and order stay.
			ret = mDb.update(SOGLIE_TABLE, args, KEY_FILTER+"='"+filter+"'", null);
		} catch (Exception e) {}
		return ret;
	}

	/**
	 * Returns true when no active row already uses the name. It also returns true when the query
	 * throws, because num stays 0.
	 */
	public boolean checkNomeSoglia(String name) {
		int num = 0;
		try {
			Cursor c = mDb.rawQuery("SELECT soglie." + KEY_FILTER + " FROM soglie WHERE soglie." + KEY_NAME + " = ? AND soglie." + KEY_ACTIVE + " = '1'", new String[] {name});
			num = c.getCount();
			c.close();
		} catch (Exception e) {}
		return num == 0;
	}

	public int setNotifica (int id, int notifica, int isless, int valuenotifica, int disabledata) {
		ContentValues args = new ContentValues();
		args.put(KEY_NOTIFICA, notifica);
		args.put(KEY_ISLESS, isless);
		args.put(KEY_VALUENOTIFICA, valuenotifica);
		args.put(KEY_DISABLEDATA, disabledata);
		int ret = 0;
		try {
			ret = mDb.update(SOGLIE_TABLE, args, KEY_ID+"="+id, null);
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Unlike the other setters, this one lets database exceptions reach the caller.
	 */
	public int setOrder (int id, int ordine) {
		ContentValues args = new ContentValues();
		args.put(KEY_ORDINE, ordine);
		return mDb.update(SOGLIE_TABLE, args, KEY_ID+"="+id, null);
	}
}

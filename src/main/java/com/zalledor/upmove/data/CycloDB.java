/*
 * Stores cycling results in a SQLite file with three tables, where each activity row and each lap
 * row points by id to a fitnessdata row holding the measured values. insertLapProcedure keeps one
 * activity per local day. The first lap of a day creates the activity, and later laps add a lap
 * row and merge their values into that activity's fitness row. The lap is also merged into running
 * totals kept in SharedPreferences. insertActivityData stores whole activities, and updateActivity
 * tags activity rows with an outside activity id. The read methods turn day, year, week and month
 * timestamp windows into single or summed FitnessData objects, all through the db handle opened by
 * the constructor.
 */
package com.zalledor.upmove.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.GregorianCalendar;
import java.util.Vector;

public class CycloDB extends SQLiteOpenHelper
{
	private final static String TAG = CycloDB.class.getSimpleName();
	// Database version
	private static final int DB_VERSION = 1;
	
	// Fields used during insert
	private static final String KEY_A_ID = "id";
	/**
	 * In the activity table this column holds -1 until updateActivity writes the given Activity's
	 * id; in the lap table it holds the local row id of the owning activity row.
	 */
	private static final String KEY_A_ACTIVITY_ID = "activity_id";
	/**
	 * Row id in the fitnessdata table; 0 here means the insert of that row threw, and several
	 * readers treat 0 as missing.
	 */
	private static final String KEY_A_FITNESSDATA_ID = "fitnessdata_id";
	/**
	 * Milliseconds since the epoch; every day, year, week and month window compares this column
	 * against GregorianCalendar millisecond bounds.
	 */
	private static final String KEY_A_TIMESTAMP = "timestamp";

	
	// Table Create Statements
	// --> activities
	private static final String TABLE_ACTIVITY = "activity";
	private static final String CREATE_TABLE_ACTIVITY = "create table if not exists "
			 	 + TABLE_ACTIVITY  + " (" 
			 	 + KEY_A_ID + " INTEGER PRIMARY KEY autoincrement, "
			 	 + KEY_A_ACTIVITY_ID + " INTEGER NOT NULL,"
			 	 + KEY_A_FITNESSDATA_ID + " INTEGER NOT NULL,"
			 	 + KEY_A_TIMESTAMP + " INTEGER NOT NULL" 
				 + ");";
	// --> laps
	private static final String TABLE_LAP = "lap";
	/**
	 * lap_id is written as -1 and nothing in this class changes it; lap rows are found only by
	 * their timestamp.
	 */
	private static final String CREATE_TABLE_LAP = "create table if not exists "
				 + TABLE_LAP + " ( "
				 + KEY_A_ID + " INTEGER PRIMARY KEY autoincrement, "
				 + "lap_id INTEGER NOT NULL,"
				 + KEY_A_ACTIVITY_ID + " INTEGER NOT NULL,"
				 + KEY_A_FITNESSDATA_ID + " INTEGER NOT NULL,"
				 + KEY_A_TIMESTAMP + " INTEGER NOT NULL" 
				 + ");";
	// --> fitnessdata
	private static final String TABLE_FITNESSDATA = "fitnessdata";
	/**
	 * Column order matters: getFitnessData reads columns by position, 0 being id and 1 to 14 the
	 * values in this order. length and both durations are NOT NULL, so an insert with a null
	 * length fails.
	 */
	private static final String CREATE_TABLE_FITNESSDATA = "create table if not exists "
			 	 + TABLE_FITNESSDATA + " (" 
			 	 + KEY_A_ID + " INTEGER PRIMARY KEY autoincrement, "
			 	 + "elevation_up REAL,"
			 	 + "elevation_down REAL,"
			 	 + "elevation_max REAL,"
			 	 + "elevation_min REAL,"
			 	 + "up_max REAL,"
			 	 + "down_max REAL,"
			 	 + "up_avg REAL,"
			 	 + "down_avg REAL,"
			 	 + "speed_min REAL,"
			 	 + "speed_max REAL,"
			 	 + "speed_avg REAL,"
			 	 + "length REAL NOT NULL,"
			 	 + "duration_netto INTEGER NOT NULL,"
			 	 + "duration_brutto INTEGER NOT NULL"
				 + ");";
	
	/**
	 * Opened once in the constructor and used by every query in this class; onDestroy closes it.
	 */
	private SQLiteDatabase db;
	
	public CycloDB(Context _context)
	{
		// The file name is built from the application's package name plus .payload.db; DB_VERSION
		// decides whether onCreate or onUpgrade runs when the file is opened.
		super(_context, _context.getApplicationInfo().packageName + ".payload.db", null, DB_VERSION);
		// getWritableDatabase creates the file on first use, which runs onCreate before the handle
		// is returned here.
		if (db == null)
			db = getWritableDatabase();
		else
			Log.i(TAG, "Database already opened");
	}
	
	/** CREATE THE DATABASE AS IT DOESNT EXISTS YET **/
	@Override
	public void onCreate(SQLiteDatabase _db)
	{		
		// onCreate runs inside getWritableDatabase before the constructor has stored the handle,
		// so it is kept from the callback argument here.
		this.db = _db;
		// execute the create statements
		db.execSQL(CREATE_TABLE_ACTIVITY);
		db.execSQL(CREATE_TABLE_LAP);
		db.execSQL(CREATE_TABLE_FITNESSDATA);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
	{
		// Only logs the versions; a DB_VERSION increase leaves the existing tables unchanged, and
		// the create statements use if not exists.
		Log.i(TAG,  "[onUpgrade] "+_oldVersion+" to "+_newVersion);
	}
	
	/**
	 * Stores a whole Activity: one fitnessdata row and one activity row for the activity, then one
	 * fitnessdata row and one lap row per lap. Returns false only when the activity or its fitness
	 * data is null or its date is 0; the row ids from the inserts are not checked. Running totals
	 * in SharedPreferences are not touched here.
	 */
	public synchronized boolean insertActivityData(Activity _act)
	{
		if(_act != null) {
			// getDate is in seconds and the tables hold milliseconds; 1000L keeps the product a
			// long, so a date of 1,400,000,000 becomes 1,400,000,000,000.
			long timestamp = _act.getDate() * 1000L;
			FitnessData fd = _act.getActivityFitnessData();
			if(fd!=null && timestamp!=0) {
				long acFdId = insertFitnessData(fd);
				long acId = insertActivity(timestamp, acFdId);
				
				// getLaps must not be null; an empty array stores the activity with no laps.
				int size = _act.getLaps().length;
				for(int i=0; i<size; i++) {
					// Every lap row gets the activity's start time, not a time of its own, which
					// is why getLastLapFitnessData breaks timestamp ties by row id.
					long lapFdId = insertFitnessData(_act.getLaps()[i].getLapFitnessData());
					insertLap(acId, lapFdId, timestamp);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * _startTimestamp is in milliseconds. When the day already has an activity, the result says
	 * whether its merged fitness row was updated; when a new activity is created, it says whether
	 * the lap row was inserted.
	 */
	public synchronized boolean insertLapProcedure(long _startTimestamp, FitnessData _fd)
	{
		boolean returnVal = false;
		// we need to know the activity of the given day
		GregorianCalendar startTimestamp = new GregorianCalendar();
		startTimestamp.setTimeInMillis(_startTimestamp);
		// The three-field constructor sets the time to local midnight, so a start at 14:30 on 5
		// March gives the window from 5 March 00:00 up to, but excluding, 6 March 00:00.
		GregorianCalendar today = new GregorianCalendar(startTimestamp.get(GregorianCalendar.YEAR), startTimestamp.get(GregorianCalendar.MONTH), startTimestamp.get(GregorianCalendar.DATE));
		GregorianCalendar tomorrow = (GregorianCalendar)today.clone();
		// Adding one DATE rolls over month and year ends and keeps the bound at midnight on days
		// of 23 or 25 hours.
		tomorrow.add(GregorianCalendar.DATE, 1);
		// The day starts at local midnight. Only the first matching row is used as the day's activity.
		Cursor activityCursor = db.query(TABLE_ACTIVITY, new String[] { KEY_A_ID, KEY_A_FITNESSDATA_ID }, "timestamp>=? AND timestamp<?", new String[] {Long.toString(today.getTimeInMillis()), Long.toString(tomorrow.getTimeInMillis())},null, null, null);
		
		if(activityCursor.moveToFirst()) { // Activity exists
			long activityId = activityCursor.getLong(0);
			long acFdId = activityCursor.getLong(1);
			// A zero id marks an earlier insert that threw; then no lap is written, the totals
			// stay as they were and false is returned.
			if(activityId!=0 && acFdId!=0) {
				long lapFdId = insertFitnessData(_fd);
				insertLap(activityId, lapFdId, _startTimestamp);
				
				FitnessData oldFd = getFitnessData(acFdId);
				// newFd is the same object as oldFd, so addValues changes the loaded data in place
				// before it is written back over the activity's row.
				FitnessData newFd = oldFd;
				newFd.addValues(_fd);
				
				returnVal = updateFitnessData(acFdId, newFd);
				// Totals are updated whatever the result of the row update.
				addLapFitnessToOverallFitness(_fd);
			}
		} else { // create Activity
			// Two separate fitnessdata rows with the same values: the activity's row is later
			// merged with further laps, while the lap's row must keep only this lap.
			long acFdId = insertFitnessData(_fd);
			long acId = insertActivity(_startTimestamp, acFdId);
			long lapFdId = insertFitnessData(_fd);
			// Only the lap insert decides the result; the activity insert's id is passed on
			// without a check.
			if(insertLap(acId, lapFdId, _startTimestamp)!=0) {
				returnVal = true;
			}
			addLapFitnessToOverallFitness(_fd);
		}
		// Closed after either branch; the existing-activity branch reads everything it needs from
		// the cursor before this.
		activityCursor.close();
		return returnVal;
	}
	
	/**
	 * Empties the three tables but not the totals in SharedPreferences, so getOverallFitnessData
	 * still returns the old sums. AUTOINCREMENT keeps counting, so new ids do not start again at
	 * 1.
	 */
	public synchronized void deleteAll()
	{
		Log.d(TAG, "deleteAll CycloDB");
		db.delete(TABLE_ACTIVITY, null, null);
		db.delete(TABLE_LAP, null, null);
		db.delete(TABLE_FITNESSDATA, null, null);
	}
	
	/**
	 * Rebuilds the running totals from SharedPreferences; before the first lap every value is 0.
	 * The keys are the ones addLapFitnessToOverallFitness writes.
	 */
	public FitnessData getOverallFitnessData()
	{
		SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();
		return new FitnessData(	shared.getFloat("upmove.cyclo.total.altitudeup", 0f),
															shared.getFloat("upmove.cyclo.total.altitudedown", 0f),
															shared.getFloat("upmove.cyclo.total.altitudemax", 0f),
															shared.getFloat("upmove.cyclo.total.altitudemin", 0f),
															shared.getFloat("upmove.cyclo.total.inclinemax", 0f),
															shared.getFloat("upmove.cyclo.total.declinemax", 0f),
															shared.getFloat("upmove.cyclo.total.incline", 0f),
															shared.getFloat("upmove.cyclo.total.decline", 0f),
															shared.getFloat("upmove.cyclo.total.speedmin", 0f),
															shared.getFloat("upmove.cyclo.total.speedmax", 0f),
															shared.getFloat("upmove.cyclo.total.speed", 0f),
															shared.getFloat("upmove.cyclo.total.distance", 0f),
															shared.getInt("upmove.cyclo.total.nettotime", 0),
															shared.getInt("upmove.cyclo.total.bruttotime", 0),
															0, 0, 0);
	}
	
	/**
	 * Read, merge, write: loads the totals under the same keys getOverallFitnessData reads, merges
	 * the lap with addValues and stores every field back. It is private and called only from the
	 * synchronized insertLapProcedure, so two updates cannot interleave through this class.
	 */
	private void addLapFitnessToOverallFitness(FitnessData _fd) {
		SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();
		FitnessData oldOverallFD = new FitnessData(	shared.getFloat("upmove.cyclo.total.altitudeup", 0f),
															shared.getFloat("upmove.cyclo.total.altitudedown", 0f),
															shared.getFloat("upmove.cyclo.total.altitudemax", 0f),
															shared.getFloat("upmove.cyclo.total.altitudemin", 0f),
															shared.getFloat("upmove.cyclo.total.inclinemax", 0f),
															shared.getFloat("upmove.cyclo.total.declinemax", 0f),
															shared.getFloat("upmove.cyclo.total.incline", 0f),
															shared.getFloat("upmove.cyclo.total.decline", 0f),
															shared.getFloat("upmove.cyclo.total.speedmin", 0f),
															shared.getFloat("upmove.cyclo.total.speedmax", 0f),
															shared.getFloat("upmove.cyclo.total.speed", 0f),
															shared.getFloat("upmove.cyclo.total.distance", 0f),
															shared.getInt("upmove.cyclo.total.nettotime", 0),
															shared.getInt("upmove.cyclo.total.bruttotime", 0),
															0, 0, 0);
		// newOverallFD aliases oldOverallFD; the merge happens in place.
		FitnessData newOverallFD = oldOverallFD;
		newOverallFD.addValues(_fd);
		SharedPreferences.Editor edit = UpmoveApiGateway.getInstance().getShared().edit();
		edit.putFloat("upmove.cyclo.total.altitudeup", newOverallFD.elevationUp.floatValue());
		edit.putFloat("upmove.cyclo.total.altitudedown", newOverallFD.elevationDown.floatValue());
		edit.putFloat("upmove.cyclo.total.altitudemax", newOverallFD.elevationMax.floatValue());
		edit.putFloat("upmove.cyclo.total.altitudemin", newOverallFD.elevationMin.floatValue());
		edit.putFloat("upmove.cyclo.total.inclinemax", newOverallFD.upMax.floatValue());
		edit.putFloat("upmove.cyclo.total.declinemax", newOverallFD.downMax.floatValue());
		edit.putFloat("upmove.cyclo.total.incline", newOverallFD.upAvg.floatValue());
		edit.putFloat("upmove.cyclo.total.decline", newOverallFD.downAvg.floatValue());
		edit.putFloat("upmove.cyclo.total.speedmin", newOverallFD.speedMin.floatValue());
		edit.putFloat("upmove.cyclo.total.speedmax", newOverallFD.speedMax.floatValue());
		edit.putFloat("upmove.cyclo.total.speed", newOverallFD.speedAvg.floatValue());
		edit.putFloat("upmove.cyclo.total.distance", newOverallFD.length.floatValue());
		edit.putInt("upmove.cyclo.total.nettotime",newOverallFD.durationNetto);
		edit.putInt("upmove.cyclo.total.bruttotime", newOverallFD.durationBrutto);
		// commit writes synchronously, so the new totals are stored before the calling lap insert
		// returns.
		edit.commit();
	}
	
	/**
	 * inserts a new activity with activity_id = -1 (will be changed to it's id in the payload if synchronized)
	 * and the timestamp
	 * returns it's database id
	 * @param _startTimestamp
	 * @param _fitnessDataId
	 * @return
	 */
	private synchronized long insertActivity(long _startTimestamp, long _fitnessDataId)
	{
		// Stays 0 when insert throws; SQLiteDatabase.insert itself reports a failed insert as -1,
		// so callers can see either value.
		long rowId = 0;
		ContentValues values = new ContentValues();
		// -1 is a placeholder until updateActivity writes the given Activity's id into this
		// column.
		values.put(KEY_A_ACTIVITY_ID, -1);
		values.put(KEY_A_FITNESSDATA_ID, _fitnessDataId);
		values.put(KEY_A_TIMESTAMP, _startTimestamp);
		// Waits in 50 ms steps while the database reports a lock held by this or another thread;
		// an interrupt is only printed and the wait goes on.
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()) {
			  try {
				  Log.w(TAG, "Database is locked, wait 50ms");
				  Thread.sleep(50);
			  } catch (InterruptedException e) {
				  e.printStackTrace();
			  }
		}
		  try {
				rowId = db.insert(TABLE_ACTIVITY, null, values);
		  } catch (SQLiteConstraintException _sce) {
			  Log.w(TAG, "[SQLiteConstraintException] "+_sce.getMessage(), _sce);
		  } catch (Exception e) {
			  Log.w(TAG, "[Exception]", e);
			  e.printStackTrace();
		  }
		return rowId;
	}
	
	/**
	 * inserts a new lap with the lapid = -1 (will be changed to it's id in the payload if synchronized)
	 * returns it's database id
	 * @param _activityId
	 * @param _fitnessDataId
	 * @param _startTimeStamp
	 * @return
	 */
	private synchronized long insertLap(long _activityId, long _fitnessDataId, long _startTimeStamp)
	{
		// Same pattern as insertActivity: 0 on a thrown exception, otherwise the new id or -1 from
		// insert.
		long rowId = 0;
		ContentValues values = new ContentValues();
		values.put("lap_id", -1);
		// Holds the activity's local row id, not the value of the activity's own activity_id
		// column.
		values.put(KEY_A_ACTIVITY_ID, _activityId);
		values.put(KEY_A_FITNESSDATA_ID, _fitnessDataId);
		values.put(KEY_A_TIMESTAMP, _startTimeStamp);
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()) {
			  try {
				  Log.w(TAG, "Database is locked, wait 50ms");
				  Thread.sleep(50);
			  } catch (InterruptedException e) {
				  e.printStackTrace();
			  }
		}
		  try {
				rowId = db.insert(TABLE_LAP, null, values);
		  } catch (SQLiteConstraintException _sce) {
			  Log.w(TAG, "[SQLiteConstraintException] "+_sce.getMessage(), _sce);
		  } catch (Exception e) {
			  Log.w(TAG, "[Exception]", e);
			  e.printStackTrace();
		  }
		return rowId;
	}
	
	/**
	 * Inserts a new set of FitnessData into the Database
	 * @param _fd
	 * @return DatabaseId (long)
	 */
	private synchronized long insertFitnessData(FitnessData _fd)
	{
		// _fd must not be null. Null boxed values are stored as NULL in the nullable REAL columns;
		// a null length breaks the NOT NULL rule and the insert fails.
		long rowId = 0;
		ContentValues values = new ContentValues();
		values.put("elevation_up", _fd.elevationUp);
		values.put("elevation_down", _fd.elevationDown);
		values.put("elevation_max", _fd.elevationMax);
		values.put("elevation_min", _fd.elevationMin);
		values.put("up_max", _fd.upMax);
		values.put("down_max", _fd.downMax);
		values.put("up_avg", _fd.upAvg);
		values.put("down_avg", _fd.downAvg);
		values.put("speed_min", _fd.speedMin);
		values.put("speed_max", _fd.speedMax);
		values.put("speed_avg", _fd.speedAvg);
		values.put("length", _fd.length);
		values.put("duration_netto", _fd.durationNetto);
		values.put("duration_brutto", _fd.durationBrutto);
		while(db.isDbLockedByOtherThreads() || db.isDbLockedByCurrentThread()) {
			  try {
				  Log.w(TAG, "Database is locked, wait 50ms");
				  Thread.sleep(50);
			  } catch (InterruptedException e) {
				  e.printStackTrace();
			  }
		}
		  try {
				rowId = db.insert(TABLE_FITNESSDATA, null, values);
		  } catch (SQLiteConstraintException _sce) {
			  Log.w(TAG, "[SQLiteConstraintException] "+_sce.getMessage(), _sce);
		  } catch (Exception e) {
			  Log.w(TAG, "[Exception]", e);
			  e.printStackTrace();
		  }
		return rowId;
	}
	
	/**
	 * updates fitnessData in the Database
	 * @param _fdId
	 * @param _fd
	 * @return True, if it's successfully updated
	 */
	private synchronized boolean updateFitnessData(long _fdId, FitnessData _fd)
	{
		// Overwrites all fourteen value columns of the row with id _fdId; the id column is left as
		// it is.
		ContentValues values = new ContentValues();
		values.put("elevation_up", _fd.elevationUp);
		values.put("elevation_down", _fd.elevationDown);
		values.put("elevation_max", _fd.elevationMax);
		values.put("elevation_min", _fd.elevationMin);
		values.put("up_max", _fd.upMax);
		values.put("down_max", _fd.downMax);
		values.put("up_avg", _fd.upAvg);
		values.put("down_avg", _fd.downAvg);
		values.put("speed_min", _fd.speedMin);
		values.put("speed_max", _fd.speedMax);
		values.put("speed_avg", _fd.speedAvg);
		values.put("length", _fd.length);
		values.put("duration_netto", _fd.durationNetto);
		values.put("duration_brutto", _fd.durationBrutto);
		
		String[] whereArgs = {Long.toString(_fdId)};
		
		// id is the primary key, so updated is 0 or 1, and 0 means no row had that id.
		int updated = db.update(TABLE_FITNESSDATA, values, "id=?", whereArgs);
		Log.i(TAG, "[updateFitnessData] "+updated+" | req: "+_fdId);
		return (updated>0) ? true : false;
	}
	
	/**
	 * Returns the activities of the current local day merged. It never returns null: a missing
	 * activity, a zero id or a failed load add nothing to an empty FitnessData.
	 */
	public synchronized FitnessData getTodaysFitnessData() 
	{
		// first we need the activity of the day
		GregorianCalendar cal = new GregorianCalendar();
		// Today's window is built from the current local date the same way as in
		// insertLapProcedure, with an inclusive start and an exclusive end.
		cal.setTimeInMillis(System.currentTimeMillis());

		GregorianCalendar today = new GregorianCalendar(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH), cal.get(GregorianCalendar.DATE));
		GregorianCalendar tomorrow = (GregorianCalendar)today.clone();
		tomorrow.add(GregorianCalendar.DATE, 1);
		Cursor activityCursor = db.query(TABLE_ACTIVITY, new String[] { KEY_A_ID, KEY_A_FITNESSDATA_ID }, "timestamp>=? AND timestamp<?", new String[] {Long.toString(today.getTimeInMillis()), Long.toString(tomorrow.getTimeInMillis())},null, null, null);
		
		int numRows = activityCursor.getCount();
		Log.i(TAG, numRows+" Favorites found");

		FitnessData fde = new FitnessData();

		// The cursor starts before the first row, so moveToNext visits every row.
		// insertLapProcedure writes one activity per day, but insertActivityData does not check
		// the day, so there can be more, and all of them are summed.
		while(activityCursor.moveToNext()) {
			long activityId = activityCursor.getLong(0);
			long acFdId = activityCursor.getLong(1);
			if(activityId!=0 && acFdId!=0) {
				// load the fitnessData from Database
				FitnessData acFd = getFitnessData(acFdId);
			
				if( acFd == null )
				{
					Log.e(TAG, "couldn't load FitnessData with ID: "+acFdId);
				} else {
					fde.addValues(acFd);
				}
			} else {
				Log.i(TAG, "Activity entry hasn't got activityId or activityFitnessId");
			}
		}
		activityCursor.close();
		return fde;
	}
	
	/**
	 * returns the last lap of the day
	 * @return the last lap fitnessData
	 */
	public synchronized FitnessData getLastLapFitnessData()
	{
		FitnessData fde;

		// first we need the laps of the day
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());

		GregorianCalendar today = new GregorianCalendar(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH), cal.get(GregorianCalendar.DATE));
		GregorianCalendar tomorrow = (GregorianCalendar)today.clone();
		tomorrow.add(GregorianCalendar.DATE, 1);
		// The day's laps newest first; the laps of a synced activity all carry its start, so the
		// later row comes first among them.
		Cursor lapCursor = db.query(TABLE_LAP, new String[] {KEY_A_FITNESSDATA_ID}, "timestamp>=? AND timestamp<?", new String[] {Long.toString(today.getTimeInMillis()), Long.toString(tomorrow.getTimeInMillis())}, null, null, KEY_A_TIMESTAMP + " DESC, " + KEY_A_ID + " DESC");
		if(lapCursor.moveToFirst()) {
			// Only the newest row is used; the cursor is closed before the fitness row is loaded
			// because nothing else is read from it.
			long fdId = lapCursor.getLong(0);
			lapCursor.close();
			// A zero fitnessdata id gives an empty FitnessData, as does a failed load below.
			if(fdId==0) {
				Log.i(TAG, "Activity entry hasn't got activityId or activityFitnessId");
				return new FitnessData();
			}
			// load the fitnessData from Database
			fde = getFitnessData(fdId);
		
			if( fde == null )
			{
				Log.e(TAG, "couldn't load FitnessData with ID: "+fdId);
				// something went wrong ...
				fde = new FitnessData();
			}
			return fde;
		}
		lapCursor.close();
		Log.d(TAG, "i've got no activity for today");
		fde = new FitnessData();
		return fde;

	}
	
	/**
	 * Returns null when no row has this id or when the query or reading throws; the statistics
	 * readers log and skip a null.
	 */
	private synchronized FitnessData getFitnessData(long _fdId)
	{
		Cursor c = null;
		FitnessData fde = null;
		try {
			c = db.query(TABLE_FITNESSDATA, null, "id=?", new String[] {Long.toString(_fdId)}, null, null, null);
			if (c.moveToFirst())
			{
				// Positions 1 to 14 follow CREATE_TABLE_FITNESSDATA; adding or moving a column
				// there shifts these indices.
				fde = new FitnessData(c.getDouble(1),c.getDouble(2),c.getDouble(3),c.getDouble(4),c.getDouble(5),c.getDouble(6),c.getDouble(7),c.getDouble(8),c.getDouble(9),c.getDouble(10),c.getDouble(11),c.getDouble(12),c.getInt(13),c.getInt(14),0,0,0);
			}
		} catch (Exception e) {
			Log.e(TAG, "[getFitnessData] "+e.toString());
		} finally {
			try {
				if(c!=null) {
					c.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "[getFitnessData] "+e.toString());
			}
		}
		return fde;
	}
	
	/**
	 * One entry per lap in the current local calendar year, each carrying the lap's stored
	 * timestamp. The lower bound is exclusive, so a lap at exactly 1 January 00:00:00.000 is left
	 * out.
	 */
	public Vector<FitnessData> getAllLapStatistics()
	{
		Vector<FitnessData> fitnessDataVector = new Vector<FitnessData>();
		GregorianCalendar cal = new GregorianCalendar();
		
		cal.setTimeInMillis(System.currentTimeMillis());
		
		GregorianCalendar firstDayOfYear = new GregorianCalendar(cal.get(GregorianCalendar.YEAR), 0, 1);
		
		// end of the current year
		GregorianCalendar endOfYear = (GregorianCalendar)firstDayOfYear.clone();
		// Adding one YEAR gives 1 January of the next year, the exclusive upper bound.
		endOfYear.add(GregorianCalendar.YEAR, 1);
		
		Cursor lapCursor = db.query(TABLE_LAP, new String[] {KEY_A_FITNESSDATA_ID, KEY_A_TIMESTAMP}, "timestamp>? AND timestamp<?", new String[] {Long.toString(firstDayOfYear.getTimeInMillis()), Long.toString(endOfYear.getTimeInMillis())}, null, null, null);
		int numRows = lapCursor.getCount();
		Log.i(TAG, numRows+" FitnessData found");
		FitnessData fde;
		long fitnessDataId; 
		long timestamp;
		// moveToFirst plus a loop over getCount visits each row once; with no rows the loop body
		// never runs.
		lapCursor.moveToFirst();
		for(int i=0; i<numRows; i++) {
			fitnessDataId = lapCursor.getLong(0);
			timestamp = lapCursor.getLong(1);
			// load the fitnessData from Database
			fde = getFitnessData(fitnessDataId);
		
			if( fde == null )
			{
				Log.e(TAG, "couldn't load FitnessData with ID: "+fitnessDataId);
			} else {
				// The timestamp is set on the loaded object so callers can place the lap in time.
				fde.timestamp = timestamp;
				fitnessDataVector.add(fde);
			}
			lapCursor.moveToNext();
		}
		lapCursor.close();
		return fitnessDataVector;
	}
	
	/**
	 * Runs the same query and loop as getAllLapStatistics and returns the same list: one entry per
	 * lap of the current year, with no grouping by day.
	 */
	public Vector<FitnessData> getDayStatistics()
	{
		Vector<FitnessData> fitnessDataVector = new Vector<FitnessData>();
		GregorianCalendar cal = new GregorianCalendar();
		
		cal.setTimeInMillis(System.currentTimeMillis());
		
		GregorianCalendar firstDayOfYear = new GregorianCalendar(cal.get(GregorianCalendar.YEAR), 0, 1);
		
		// end of the current year
		GregorianCalendar endOfYear = (GregorianCalendar)firstDayOfYear.clone();
		endOfYear.add(GregorianCalendar.YEAR, 1);
				
		Cursor lapCursor = db.query(TABLE_LAP, new String[] {KEY_A_FITNESSDATA_ID, KEY_A_TIMESTAMP}, "timestamp>? AND timestamp<?", new String[] {Long.toString(firstDayOfYear.getTimeInMillis()), Long.toString(endOfYear.getTimeInMillis())}, null, null, null);
		int numRows = lapCursor.getCount();
		Log.i(TAG, numRows+" FitnessData found");
		FitnessData fde;
		long fitnessDataId; 
		long timestamp;
		lapCursor.moveToFirst();
		for(int i=0; i<numRows; i++) {
			fitnessDataId = lapCursor.getLong(0);
			timestamp = lapCursor.getLong(1);
			// load the fitnessData from Database
			fde = getFitnessData(fitnessDataId);
		
			if( fde == null )
			{
				Log.e(TAG, "couldn't load FitnessData with ID: "+fitnessDataId);
			} else {
				fde.timestamp = timestamp;
				fitnessDataVector.add(fde);
			}
			lapCursor.moveToNext();
		}
		lapCursor.close();
		return fitnessDataVector;
	}
	
/**
 * returns a Vector of PeriodStatistic objects with the total FitnessData (added) and the count of laps
 * @return
 */
public Vector<PeriodStatistic> getWeekStatistics()
{
	// Windows are seven days long and start on 1 January 2012, so they begin on that date's
	// weekday rather than the locale's first weekday. Each window sums activity rows, not lap
	// rows, so the lap count here counts activities. The loop runs while a window starts before
	// now, so the current partial week is included, and weeks with nothing loaded are dropped.
	Vector<PeriodStatistic> weekStatistic = new Vector<PeriodStatistic>();
	
	long currentDate = System.currentTimeMillis();
	GregorianCalendar startWeek = new GregorianCalendar(2012, 0, 1);
	GregorianCalendar endWeek = new GregorianCalendar(2012, 0, 1);
	endWeek.add(GregorianCalendar.WEEK_OF_YEAR, 1);
	
	while(startWeek.getTimeInMillis()<currentDate) {
		FitnessData wholeWeekFD = new FitnessData();
		PeriodStatistic ms = new PeriodStatistic();
		ms.setYear(startWeek.get(GregorianCalendar.YEAR));
		// The number is WEEK_OF_YEAR of the window start under the default locale's week rules, so
		// it can differ from a count of windows since 1 January.
		ms.setPeriodDescription("Woche "+startWeek.get(GregorianCalendar.WEEK_OF_YEAR));
		
		// Both bounds are exclusive, so an activity starting exactly where one window ends and the
		// next begins is counted in no week.
		Cursor lapCursor = db.query(TABLE_ACTIVITY, new String[] {KEY_A_FITNESSDATA_ID}, "timestamp>? AND timestamp<?", new String[] {Long.toString(startWeek.getTimeInMillis()), Long.toString(endWeek.getTimeInMillis())}, null, null, null);
		int numRows = lapCursor.getCount();
		Log.i(TAG, numRows+" FitnessData found (getWeekStatistics)");
		FitnessData fde;
		long fitnessDataId;
		lapCursor.moveToFirst();
		for(int i=0; i<numRows; i++) {
			fitnessDataId = lapCursor.getLong(0);
			// load the fitnessData from Database
			fde = getFitnessData(fitnessDataId);
		
			if( fde == null )
			{
				Log.e(TAG, "couldn't load FitnessData (getWeekStatistics) with ID: "+fitnessDataId);
			} else {
				wholeWeekFD.addValues(fde);
				ms.increaseLapCount();
			}
			lapCursor.moveToNext();
		}
		lapCursor.close();
		ms.setFitnessData(wholeWeekFD);
		if(ms.getLapCount()>0)
			weekStatistic.add(ms);
		startWeek.add(GregorianCalendar.WEEK_OF_YEAR, 1);
		// Both bounds move together, keeping each window exactly one week long.
		endWeek.add(GregorianCalendar.WEEK_OF_YEAR, 1);
	}
	
	return weekStatistic;
}

/**
 * returns a Vector of PeriodStatistic objects with the total FitnessData (added) and the count of laps
 * @return
 */
public Vector<PeriodStatistic> getMonthStatistics()
{
	// Monthly windows run from January 2012 to the month containing now, each summing activity
	// rows; months with nothing loaded are skipped.
	Vector<PeriodStatistic> monthStatistic = new Vector<PeriodStatistic>();

	long currentDate = System.currentTimeMillis();
	GregorianCalendar startMonth = new GregorianCalendar(2012, 0, 1);
	GregorianCalendar endMonth = new GregorianCalendar(2012, 0, 1);
	endMonth.add(GregorianCalendar.MONTH, 1);
	
	
	while(startMonth.getTimeInMillis()<currentDate) {
		FitnessData wholeMonthFD = new FitnessData();
		PeriodStatistic ms = new PeriodStatistic();
		ms.setYear(startMonth.get(GregorianCalendar.YEAR));
		// MONTH is zero-based, so March gives 2 plus 1, and the label is padded to two digits,
		// giving 03.
		int month = startMonth.get(GregorianCalendar.MONTH)+1;
		if(month<10)
			ms.setPeriodDescription("0"+month);
		else
			ms.setPeriodDescription(""+month);
		
		// Both bounds are exclusive, as in the weekly sums.
		Cursor lapCursor = db.query(TABLE_ACTIVITY, new String[] {KEY_A_FITNESSDATA_ID}, "timestamp>? AND timestamp<?", new String[] {Long.toString(startMonth.getTimeInMillis()), Long.toString(endMonth.getTimeInMillis())}, null, null, null);
		int numRows = lapCursor.getCount();
		Log.i(TAG, numRows+" FitnessData found (monthStatistic)");
		FitnessData fde;
		long fitnessDataId;
		lapCursor.moveToFirst();
		for(int i=0; i<numRows; i++) {
			fitnessDataId = lapCursor.getLong(0);
			// load the fitnessData from Database
			fde = getFitnessData(fitnessDataId);
		
			if( fde == null )
			{
				Log.e(TAG, "couldn't load FitnessData (monthStatistic) with ID: "+fitnessDataId);
			} else {
				wholeMonthFD.addValues(fde);
				ms.increaseLapCount();
			}
			lapCursor.moveToNext();
		}
		lapCursor.close();
		ms.setFitnessData(wholeMonthFD);
		if(ms.getLapCount()>0)
			monthStatistic.add(ms);
		startMonth.add(GregorianCalendar.MONTH, 1);
		// Both bounds start on day 1, so adding one MONTH to each keeps the window one calendar
		// month long.
		endMonth.add(GregorianCalendar.MONTH, 1);
	}

	return monthStatistic;
}

/**
 * Covers every calendar year from 2012 up to the current one. The first iteration advances both bounds before
 * querying, so the starting year itself is never queried. Unlike the week and month sums, this
 * sums lap rows, not activity rows.
 */
public Vector<YearStatistic> getYearStatistics()
{
	Vector<YearStatistic> yearStatistics = new Vector<YearStatistic>();
	// Worked case for a current year of 2014: 2011 is below 2014, so the bounds move to 2012 and
	// 2013 and 2012 is summed. The last pass starts at 2013, moves to 2014 and sums the current
	// year. Then 2014 is not below 2014 and the loop ends.
	GregorianCalendar startYear = new GregorianCalendar(2011, 0 ,1);
	GregorianCalendar endYear = new GregorianCalendar(2012, 0 ,1);
	int currentYear = new GregorianCalendar().get(GregorianCalendar.YEAR);
	while(startYear.get(GregorianCalendar.YEAR) < currentYear) {
		startYear.add(GregorianCalendar.YEAR, 1);
		endYear.add(GregorianCalendar.YEAR, 1);
		FitnessData wholeYearFD = new FitnessData();
		YearStatistic ys = new YearStatistic();
		ys.setYear(startYear.get(GregorianCalendar.YEAR));
		// Lap rows are summed here, so the lap count is a count of laps, and the exclusive lower
		// bound drops a lap at exactly 1 January 00:00.
		Cursor lapCursor = db.query(TABLE_LAP, new String[] {KEY_A_FITNESSDATA_ID}, "timestamp>? AND timestamp<?", new String[] {Long.toString(startYear.getTimeInMillis()), Long.toString(endYear.getTimeInMillis())}, null, null, null);
		int numRows = lapCursor.getCount();
		Log.i(TAG, numRows+" FitnessData found (yearStatistic)");
		FitnessData fde;
		long fitnessDataId; 
		lapCursor.moveToFirst();
		for(int j=0; j<numRows; j++) {
			fitnessDataId = lapCursor.getLong(0);
			// load the fitnessData from Database
			fde = getFitnessData(fitnessDataId);
		
			if( fde == null )
			{
				Log.e(TAG, "couldn't load FitnessData (yearStatistic) with ID: "+fitnessDataId);
			} else {
				wholeYearFD.addValues(fde);
				ys.increaseLapCount();
			}
			lapCursor.moveToNext();
		}
		lapCursor.close();
		ys.setFitnessData(wholeYearFD);
		if(ys.getLapCount()>0)
			yearStatistics.add(ys);
		
	}
	return yearStatistics;
 }

  protected void onDestroy() {
	  // Closes the shared handle; every other method uses db, so no call may follow this one.
	  db.close();
  }

  public boolean updateActivity(Activity act)
  {
	  // First looks for an activity row already tagged with this Activity's id; if one exists,
	  // only its fitness row is overwritten with the Activity's fitness data.
	  Cursor activityCursor = db.query(TABLE_ACTIVITY, new String[] { KEY_A_FITNESSDATA_ID }, "activity_id=?", new String[] {Integer.toString(act.getId())},null, null, null);
	  if(activityCursor.getCount()>0) {
		  activityCursor.moveToFirst();
		  long fitnessDataId = activityCursor.getLong(0);
		  activityCursor.close();
		  return updateFitnessData(fitnessDataId, act.getActivityFitnessData());
	  } else {
		  // Otherwise tags the first activity row of the Activity's local day with its id and then
		  // overwrites that row's fitness data; getDate is in seconds, hence the factor 1000L.
		  activityCursor.close();
		  // we need to know the activity of the activity's day
			GregorianCalendar startTimestamp = new GregorianCalendar();
			startTimestamp.setTimeInMillis(act.getDate()*1000L);
			GregorianCalendar today = new GregorianCalendar(startTimestamp.get(GregorianCalendar.YEAR), startTimestamp.get(GregorianCalendar.MONTH), startTimestamp.get(GregorianCalendar.DATE));
			GregorianCalendar tomorrow = (GregorianCalendar)today.clone();
			tomorrow.add(GregorianCalendar.DATE, 1);
			// Unlike insertLapProcedure, the start bound here is exclusive, so an activity stored
			// exactly at local midnight is not found.
			activityCursor = db.query(TABLE_ACTIVITY, new String[] { KEY_A_ID, KEY_A_FITNESSDATA_ID }, "timestamp>? AND timestamp<?", new String[] {Long.toString(today.getTimeInMillis()), Long.toString(tomorrow.getTimeInMillis())},null, null, null);
			if(activityCursor.getCount()>0) { // Activity exists
				activityCursor.moveToFirst();
				long activityDbId = activityCursor.getLong(0);
				long fitnessDataId = activityCursor.getLong(1);
				activityCursor.close();
				ContentValues values = new ContentValues();
				values.put(KEY_A_ACTIVITY_ID, act.getId());
				// The tag is written first; the fitness row is overwritten only when the tag
				// update changed a row, and false is returned otherwise.
				if(db.update(TABLE_ACTIVITY, values, "id=?", new String[] { Long.toString(activityDbId) })>0)
					return updateFitnessData(fitnessDataId, act.getActivityFitnessData());
				else 
					Log.e(TAG, "MNH! - couldnt update activity id");
			} else {
				activityCursor.close();
				Log.e(TAG, "MNH! - we should always have an activity to update activity id when uploaded (during sync process)!");
			}
		}
	  // Also reached when the day has no activity row to tag.
	  return false;
  }

}

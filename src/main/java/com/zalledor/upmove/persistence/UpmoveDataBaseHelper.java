package com.zalledor.upmove.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalledor.upmove.data.api.MyMessage;

import java.util.ArrayList;
import java.util.Date;

/***
 * The UpmoveDataBaseHelper class.
 */
public class UpmoveDataBaseHelper extends SQLiteOpenHelper {	
	
	/** The m_db_version. */
	private static final int m_db_version = 3;
	
	/** The m_db_name. */
	private static final String m_db_name = "Upmove_DataBase";
	
		
	/***
	 * The UpmoveDataBaseHelper constructor.
	 * 
	 * @param context The context.
	 */
	public UpmoveDataBaseHelper(Context context) {		
		// Raising m_db_version makes onUpgrade run on existing installs, which drops the stored
		// messages.
		super(context, m_db_name, null, m_db_version);		
		
		// Opens the database at once so onCreate or onUpgrade runs here, not on the first insert
		// or query.
		this.getWritableDatabase();
	}
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase _db) {		
		createTables(_db);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.
	 * sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {		
		// Upgrading from any older version drops and recreates OutgoingMsg, so earlier sent
		// messages are lost.
		createTables(_db);
	}
	
	/***
	 * Creates the tables.
	 * 
	 * @param _db The db.
	 */
	public void createTables(SQLiteDatabase _db) {		
		final String sql1 = "DROP TABLE IF EXISTS OutgoingMsg";
		// Columns carry no declared types; these names must match the ContentValues keys and the
		// query projection.
		final String sql2 = "CREATE TABLE OutgoingMsg (toUsers, subject, message, timestamp, previewImgUrl)";		

		// The drop and the create commit as one unit.
		_db.beginTransaction(); 
		_db.execSQL(sql1);
		_db.execSQL(sql2);			
		_db.setTransactionSuccessful();
		_db.endTransaction();
	}
	
	/***
	 * Insert data into the data base.
	 * 
	 * @param _to The to identifier.
	 * @param _subject the subject of the message.
	 * @param _msgText The message text.
	 * @param _timestamp the sent date.
	 * @param _previewImgUrl the preview image url.
	 * @return true on success.
	 */
	public boolean insertOutgoingMsg( String _to, String _subject, String _msgText, Date _timestamp, String _previewImgUrl) {		
		SQLiteDatabase writableDatabase = this.getWritableDatabase();
		writableDatabase.beginTransaction();
		
		ContentValues values = new ContentValues();
		values.put("toUsers", _to);
        values.put("subject", _subject);
        values.put("message", _msgText);
        // Stored as epoch milliseconds; a null _timestamp throws here.
        values.put("timestamp", _timestamp.getTime());
        values.put("previewImgUrl", _previewImgUrl);
        
        long rowid = writableDatabase.insert("OutgoingMsg", null, values);
        
        writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
        writableDatabase.close();
        
        // insert reports failure as -1 instead of throwing.
        return rowid != -1;
	}
	
	
	public MyMessage[] getSentMessages() {
		ArrayList<MyMessage> sentMessages = new ArrayList<MyMessage>();

		SQLiteDatabase readableDatabase = this.getReadableDatabase();
		// Newest first; the cursor indexes 0 to 4 below follow this projection order.
		Cursor c = readableDatabase.query("OutgoingMsg", new String[] { "toUsers", "subject", "message", "timestamp","previewImgUrl" }, "", null, "", "", "timestamp DESC");
		c.moveToFirst();
		
		while (!c.isAfterLast()) {
			String toUsers = c.getString(0);
			String subject = c.getString(1);
			String messageText = c.getString(2);
			Long timestamp = c.getLong(3);
			String previewImgUrl = c.getString(4);

			OutgoingMessage msg = new OutgoingMessage();
			msg.setSubject(subject);
			msg.setMessageText(messageText);
			msg.setReceiversString(toUsers);
			msg.setDateSent(new Date(timestamp));
			msg.setPreviewUrl(previewImgUrl);
			
			sentMessages.add(msg);

			c.moveToNext();
		}

		c.close();
		readableDatabase.close();

		return sentMessages.toArray(new MyMessage[] {});
	}
	

	
	
}

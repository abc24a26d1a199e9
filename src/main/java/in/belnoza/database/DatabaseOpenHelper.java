/*
 * Keeps one shared SQLite helper for belnoza.db and creates its single table, whose table and
 * column names RobotSkills repeats. getInstanceContext builds the helper on its first call and
 * returns that same helper afterwards. getDatabase reads through it, so getInstanceContext must
 * run first. The framework calls onCreate when the file is first made, and onUpgrade when
 * DATABASE_VERSION exceeds the version stored in the file.
 */
package in.belnoza.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	
	/**
	 * Set on the first getInstanceContext call; later calls keep it, whatever Context they pass.
	 */
	private static DatabaseOpenHelper helperInstance;
	
	private static final String DATABASE_NAME = "belnoza.db";
	private static final int DATABASE_VERSION = 1;
	
	public DatabaseOpenHelper(Context context) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}
	
	public static DatabaseOpenHelper getInstanceContext(Context context) {
		if(helperInstance == null) {
			helperInstance = new DatabaseOpenHelper(context);
		}
		return helperInstance;
	}
	
	public static SQLiteDatabase getDatabase() {
		return helperInstance.getReadableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		 db.execSQL("CREATE TABLE "+  RobotSkills.TABLE_NAME +" ("+
                 	"id INTEGER PRIMARY KEY,"+
                 	"skill_id INTEGER,"+
                 	"skill_img STRING,"+
                 	"action_id INTEGER,"+
                 	"servo_0 INTEGER,"+
                 	"servo_1 INTEGER,"+
                 	"servo_2 INTEGER,"+
                 	"servo_3 INTEGER,"+
                 	"servo_4 INTEGER,"+
                 	"servo_5 INTEGER,"+
                 	"servo_6 INTEGER,"+
                 	"servo_7 INTEGER,"+
                 	"servo_8 INTEGER,"+
                 	"select_status BOOLEAN,"+
                 	"action_order INTEGER,"+
                 	"action_execute_time INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping and recreating the table loses all stored rows on an upgrade.
		db.execSQL("DROP TABLE IF EXISTS "+ RobotSkills.TABLE_NAME);
		onCreate(db);
	}

}

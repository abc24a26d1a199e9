/*
 * Exposes the RobotSkills table through Android's content provider interface, routing each call by
 * URI. The static matcher maps the table URI to GET_LIST and the table URI plus a number to
 * GET_ITEM; other URIs throw UnsupportedOperationException. All operations go through the shared
 * DatabaseOpenHelper taken in onCreate, which the framework calls before serving requests. List
 * URIs pass the caller's selection straight to SQLite, while query and delete on item URIs replace
 * it with a match on the id column.
 */
package in.belnoza.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class RobotSkillsProvider extends ContentProvider {

	private static final int GET_LIST = 1;
	private static final int GET_ITEM = 2;

	private static UriMatcher uriMatcher = null;

	// URI匹配 转发
	static {
		// NO_MATCH makes match return -1 for unregistered URIs, which then fall to the default
		// branches.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(RobotSkills.AUTHORITY, RobotSkills.TABLE_NAME,
				GET_LIST);
		uriMatcher.addURI(RobotSkills.AUTHORITY, RobotSkills.TABLE_NAME + "/#",
				GET_ITEM);
	}

	private DatabaseOpenHelper helper = null;

	@Override
	public boolean onCreate() {
		// Also sets the shared instance that DatabaseOpenHelper.getDatabase relies on.
		helper = DatabaseOpenHelper.getInstanceContext(getContext());
		// Opening the database here makes the helper run onCreate or onUpgrade now, so the table
		// exists before the first request.
		helper.getReadableDatabase();
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case GET_LIST:
			long id = db.insert(RobotSkills.TABLE_NAME, null, values);
			String uriPath = uri.toString() + "/" + id;
			result = Uri.parse(uriPath);
			break;
		case GET_ITEM:
			// Inserting at a single item URI is ignored
			break;
		default:
			throw new UnsupportedOperationException("Not Support Operation :"
					+ uri);
		}

		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (uriMatcher.match(uri)) {
		case GET_LIST:
			cursor = db.query(RobotSkills.TABLE_NAME, projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case GET_ITEM:
			long id = ContentUris.parseId(uri);
			// The number in the URI is the row id that insert returned, and any selection from the
			// caller is replaced.
			selection = RobotSkills.ID + "=?";
			cursor = db.query(RobotSkills.TABLE_NAME, projection, selection,
					new String[]{id + ""}, null, null, sortOrder);
			break;
		default:
			throw new UnsupportedOperationException("Not Support Operation :"
					+ uri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int ret = 0;
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case GET_LIST:
			ret = db.update(RobotSkills.TABLE_NAME, values, selection,
					selectionArgs);
			break;
		case GET_ITEM:
			// Currently prohibit per row update
			ret = 0;
			break;
		default:
			throw new UnsupportedOperationException("Not Support Operation :"
					+ uri);
		}
		return ret;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case GET_LIST:
			return db.delete(RobotSkills.TABLE_NAME, selection, selectionArgs);
		case GET_ITEM:
			// parseId takes the last path segment, so .../RobotSkillsTbl/5 deletes the row whose
			// id is 5 and ignores the caller's selection.
			long id = ContentUris.parseId(uri);
			selection = RobotSkills.ID + "=?";
			return db.delete(RobotSkills.TABLE_NAME, selection, new String[]{id + ""});
		}
		throw new UnsupportedOperationException("Not Support Operation :" + uri);
	}
}

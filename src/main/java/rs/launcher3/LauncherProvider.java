/*
 * Backs LauncherSettings.Favorites with one SQLite table in launcher.db. The helper creates the
 * table on first open, with an autoincrement _id and text title and intent columns. query, insert,
 * update and delete all go to that one table whatever URI they receive, and they pass the
 * projection, selection, arguments and sort order straight to SQLite.
 */
package rs.launcher3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import rs.launcher3.LauncherSettings.Favorites;

/** Stores the favorites (the workspace items) in one SQLite table. */
public class LauncherProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the helper opens the file, and creates the table if needed, on
        // the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new SQLiteOpenHelper(getContext(), "launcher.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + Favorites.TABLE_NAME + " (" + Favorites._ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Favorites.TITLE + " TEXT, "
                        + Favorites.INTENT + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mOpenHelper.getReadableDatabase()
                .query(Favorites.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(Favorites.TABLE_NAME, null, values);
        return id < 0 ? null : Uri.withAppendedPath(Favorites.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete(Favorites.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().update(Favorites.TABLE_NAME, values, selection, selectionArgs);
    }
}

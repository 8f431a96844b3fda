/*
 * Keeps license status, a device uuid and demo timer bounds as text rows in a small SQLite
 * name/value table. onCreate builds the table and seeds one row per setting, and this matters
 * because updateValueByName only changes rows that already exist and never inserts. getValueByName
 * reads a single value back by its name. Callers use the public name constants (LICENSE,
 * LICENSE_UUID, DEMO_BEGIN_TIMER, DEMO_END_TIMER) as row keys and LICENSED or NOT_LICENSED as the
 * values of the license row.
 */
package rs.launcher3.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LicenseDBHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "LicenseRSLauncher3DB";
    public static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "LicenseRSLauncher3DBTable";

    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_ID = "_id";

    public static final String LICENSE = "license";
    public static final String LICENSE_UUID = "uuid";
    public static final String LICENSED = "licensed";
    public static final String NOT_LICENSED = "not_licensed";

    public static final String DEMO_BEGIN_TIMER = "demo_begin_timer";
    public static final String DEMO_END_TIMER = "demo_end_timer";

    public LicenseDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The name column has no uniqueness constraint, so names stay unique only because each one
        // is seeded once below.
        String query = "create table " + TABLE_NAME +
                "(" +
                KEY_ID + " integer primary key," +
                KEY_NAME + " text," +
                KEY_VALUE + " text" +
                ") ";
        db.execSQL(query);

        // One row per stored setting
        String demoBeginTimerValue = "('demo_begin_timer', '0')";
        String demoEndTimerValue = "('demo_end_timer', '0')";
        String licenseValue = "('license', '')";
        String uuidValue = "('uuid', '')";
        // Timer rows start at '0' and the license and uuid rows start empty; without these seed
        // rows every later update would match nothing and return false.
        String insertValues = uuidValue + "," + demoBeginTimerValue + "," + demoEndTimerValue + "," + licenseValue;
        // A single multi-row VALUES clause inserts all four seed rows in one statement.
        String query1 = "insert into " + TABLE_NAME + "(" + KEY_NAME + ", " + KEY_VALUE + ")values " + insertValues;
        db.execSQL(query1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the value of the first row whose name matches, or "" when no row matches, so an
     * unknown name and an empty stored value look the same to the caller.
     */
    public String getValueByName(String input){
        SQLiteDatabase db = getReadableDatabase();
        String value = "";
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_ID, KEY_NAME, KEY_VALUE}, KEY_NAME + "=?", new String[]{input}, null, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            value = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
            cursor.close();
        }
        return value;
    }

    /**
     * Returns true when at least one row changed; for example, updating "license" after onCreate
     * matches its one seeded row and returns true, while an unseeded name returns false.
     */
    public boolean updateValueByName(String input, String newValue){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_VALUE, newValue);

        return db.update(TABLE_NAME, cv, KEY_NAME + "=?", new String[]{input}) > 0;
    }
}

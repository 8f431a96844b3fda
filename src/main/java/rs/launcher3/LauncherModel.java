/*
 * Keeps the home screen items in memory. forceReload empties the static BgDataModel and refills it
 * with the title of every favorites row, in _id order. The model is static, so every LauncherModel
 * and rs_getsBgDataModel share one list.
 */
package rs.launcher3;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import rs.launcher3.LauncherSettings.Favorites;

/** Loads the workspace items from the favorites into the in-memory BgDataModel. */
public class LauncherModel {
    private static final BgDataModel sBgDataModel = new BgDataModel();
    private final Context mContext;

    public LauncherModel(Context context) {
        // Holds the application context, so the model never keeps an activity alive.
        mContext = context.getApplicationContext();
    }

    public static BgDataModel rs_getsBgDataModel() {
        return sBgDataModel;
    }

    /** Drops what is in memory and loads the favorites again. */
    public void forceReload() {
        sBgDataModel.clear();
        try (Cursor c = mContext.getContentResolver().query(Favorites.CONTENT_URI,
                new String[]{Favorites.TITLE}, null, null, Favorites._ID)) {
            // A null cursor counts as no rows, which leaves the list empty after the clear.
            while (c != null && c.moveToNext()) {
                sBgDataModel.workspaceItems.add(c.getString(0));
            }
        }
    }

    /** The workspace items, by title, in the order they were stored. */
    public static class BgDataModel {
        public final ArrayList<String> workspaceItems = new ArrayList<>();

        public void clear() {
            workspaceItems.clear();
        }
    }
}

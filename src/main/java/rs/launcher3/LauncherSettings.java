/*
 * Holds the names shared by LauncherProvider and its callers: the authority, the favorites table
 * with its columns, and the content URI built from them.
 */
package rs.launcher3;

import android.net.Uri;

/** Names of the launcher's stored data, shared by the provider and its callers. */
public class LauncherSettings {
    public static final String AUTHORITY = "rs.launcher3.settings";

    /** The workspace items: one row per icon on the home screen. */
    public static final class Favorites {
        public static final String TABLE_NAME = "favorites";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String _ID = "_id";
        public static final String TITLE = "title";
        public static final String INTENT = "intent";
    }
}

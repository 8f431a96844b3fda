/*
 * Names the widgets' own preferences file and empties it; clear().apply() removes every key and
 * writes in the background.
 */
package rs.launcher3.rs_settings.custom_widget;

import android.content.Context;

/** The widgets' own preferences file. */
public class WidgetsPreferences {
    public static final String PREFS_NAME = "widgets_preferences";

    public static void clearSharedPreferences(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}

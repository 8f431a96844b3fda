/*
 * Holds one settings row. Title, description and drawable icon are fixed at construction, while
 * the click listener can be set later and is put on the row by SettingsAdapter.
 */
package rs.launcher3.rs_settings.settings;

import android.view.View;

/** One row of the settings list. */
public class ItemSetting {
    public final String title;
    public final String description;
    public final int icon;
    public View.OnClickListener listener;

    public ItemSetting(String title, String description, int icon) {
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}

/*
 * Listens for the settings-file broadcast and passes the file path from its extra to
 * loadSettingsFromZipFile; other actions are ignored.
 */
package rs.launcher3.rs_settings.rs_utils.settingsimportexport

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import java.io.File

import rs.launcher3.Launcher
import rs.launcher3.rs_settings.rs_utils.loadSettingsFromZipFile

class SettingsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && intent.action == "rs.launcher.SETTINGS_FILE") {
            val filename: String? = intent.getStringExtra("file")
            Log.i("SettingsReceiver", "Start check file: $filename")
            // A missing or empty path stops here, so the loader only gets a non-empty name.
            if (filename == null || filename.isEmpty()) {
                Log.e("SettingsReceiver", "Failed to open file or file is empty!")
                return
            }

            // A null receiver context falls back to the launcher's application context.
            loadSettingsFromZipFile(File(filename), context ?: Launcher.getInstance().applicationContext)
        }
    }
}

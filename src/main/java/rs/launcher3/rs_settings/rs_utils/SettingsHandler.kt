/*
 * Exports and imports the default preferences as a zip holding one settings.json. In it, each key
 * maps to a two-element array: a type name and the value. saveSettings writes that form and
 * loadSettingsFromZipFile reads it back, clearing the old preferences first. Both report the
 * result by toast and log any exception instead of throwing it.
 */
package rs.launcher3.rs_settings.rs_utils

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast

import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import rs.launcher3.R

private const val TAG = "SettingsHandler"
private const val ENTRY = "settings.json"

/** Writes every entry of the default preferences, each as [type, value], into a zip file. */
fun saveSettings(file: File, context: Context) {
    try {
        val json = JSONObject()
        for ((key, value) in PreferenceManager.getDefaultSharedPreferences(context).all) {
            // String sets become JSON arrays; every other value keeps its own type, and the simple
            // class name of that type, such as Integer or Boolean, is what the loader switches on.
            val stored = if (value is Set<*>) JSONArray(value) else value
            // With count = 3 the entry is "count": ["Integer", 3], and a set {a, b} becomes
            // ["Set", ["a", "b"]].
            json.put(key, JSONArray().put(if (value is Set<*>) "Set" else value!!.javaClass.simpleName).put(stored))
        }
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry(ENTRY))
            it.write(json.toString().toByteArray())
        }
        Toast.makeText(context, R.string.settings_exported, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Log.e(TAG, "Cannot save the settings to $file", e)
        Toast.makeText(context, R.string.settings_file_failed, Toast.LENGTH_SHORT).show()
    }
}

/** Replaces the default preferences with the ones saved by saveSettings; a bad file changes nothing. */
fun loadSettingsFromZipFile(file: File, context: Context) {
    try {
        // Other zip entries are skipped; a zip without settings.json throws here, before the
        // preferences are touched.
        val text = ZipInputStream(file.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { it.name == ENTRY } ?: throw IOException("no $ENTRY")
            zip.readBytes().toString(Charsets.UTF_8)
        }
        val json = JSONObject(text)
        // clear() only marks the editor, and nothing reaches the preferences before commit, so an
        // unknown type or a wrong value throws and leaves the old preferences intact.
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit().clear()
        for (key in json.keys()) {
            val entry = json.getJSONArray(key)
            // Float values are read with getDouble and narrowed, since JSONArray has no float
            // getter.
            when (entry.getString(0)) {
                "Boolean" -> editor.putBoolean(key, entry.getBoolean(1))
                "Integer" -> editor.putInt(key, entry.getInt(1))
                "Long" -> editor.putLong(key, entry.getLong(1))
                "Float" -> editor.putFloat(key, entry.getDouble(1).toFloat())
                "String" -> editor.putString(key, entry.getString(1))
                "Set" -> {
                    val values = entry.getJSONArray(1)
                    editor.putStringSet(key, (0 until values.length()).map { values.getString(it) }.toSet())
                }
                else -> throw IOException("unknown type of $key")
            }
        }
        // commit writes synchronously, so the new preferences are in place before the success
        // toast appears.
        editor.commit()
        Toast.makeText(context, R.string.settings_imported, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Log.e(TAG, "Cannot load the settings from $file", e)
        Toast.makeText(context, R.string.settings_file_failed, Toast.LENGTH_SHORT).show()
    }
}

/*
 * Keeps a set of package names under autorun_apps in the default preferences. The dialog lists
 * every activity that answers MAIN with the LAUNCHER category and checks the saved packages. It
 * writes the edited set only when OK is pressed. startApps, called from the Launcher's onCreate,
 * reads the same set and starts each package that still has a launch intent.
 */
package rs.launcher3.rs_settings.autorun_module;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.launcher3.R;

/** Chooses the apps that start with the Launcher; their package names are saved in the default preferences. */
public class AutorunSetting extends DialogFragment {
    public static final String AUTORUN_APPS = "autorun_apps";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PackageManager pm = requireContext().getPackageManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Copied into a new HashSet because a set returned by getStringSet must not be changed in
        // place; the checkboxes edit this copy.
        Set<String> chosen = new HashSet<>(prefs.getStringSet(AUTORUN_APPS, new HashSet<>()));
        List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // labels and checked share their indices with apps, so the click handler's which indexes
        // straight into apps.
        CharSequence[] labels = new CharSequence[apps.size()];
        boolean[] checked = new boolean[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(pm);
            // Matching is by package name, so when a package has several launcher activities, all
            // of its rows start checked once that package is saved.
            checked[i] = chosen.contains(apps.get(i).activityInfo.packageName);
        }
        // Only the OK button writes chosen back; Cancel or dismissing the dialog drops every edit
        // made since it opened.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.autorun)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                    String packageName = apps.get(which).activityInfo.packageName;
                    if (isChecked) {
                        chosen.add(packageName);
                    } else {
                        chosen.remove(packageName);
                    }
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        prefs.edit().putStringSet(AUTORUN_APPS, chosen).apply())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** Starts each saved app that can still be launched. */
    public static void startApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Set<String> apps = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(AUTORUN_APPS, new HashSet<>());
        // An empty or missing set starts nothing. A package removed since it was saved has no
        // launch intent and is skipped.
        for (String packageName : apps) {
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
    }
}

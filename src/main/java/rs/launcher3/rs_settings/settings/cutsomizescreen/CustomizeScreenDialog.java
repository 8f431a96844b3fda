/*
 * Lists the device_profiles string array as single choices. A tap saves that string under
 * device_profile in the default preferences and closes the dialog at once, with no OK button.
 */
package rs.launcher3.rs_settings.settings.cutsomizescreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import rs.launcher3.R;

/** Offers the device profiles (grid and icon size); the chosen one is saved in the default preferences. */
public class CustomizeScreenDialog extends DialogFragment {
    public static final String TAG = "CustomizeScreenDialog";
    public static final String DEVICE_PROFILE = "device_profile";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String[] profiles = getResources().getStringArray(R.array.device_profiles);
        // indexOf gives -1 when nothing is saved or the saved string is no longer in the array,
        // and -1 leaves every item unchecked; after item 1 is chosen, the next dialog opens with
        // item 1 checked.
        int checked = Arrays.asList(profiles).indexOf(prefs.getString(DEVICE_PROFILE, null));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.choose_device_profile_title)
                .setSingleChoiceItems(profiles, checked, (dialog, which) -> {
                    prefs.edit().putString(DEVICE_PROFILE, profiles[which]).apply();
                    dialog.dismiss();
                })
                .create();
    }
}

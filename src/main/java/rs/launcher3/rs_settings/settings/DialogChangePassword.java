/*
 * Asks for a new password in two stacked fields and, on OK, saves it under the password key of the
 * Launcher's default preferences, the same key openSettings checks. An empty entry or two
 * different entries only show the mismatch toast, and the old password stays.
 */
package rs.launcher3.rs_settings.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import rs.launcher3.Launcher;
import rs.launcher3.R;

/** Asks for the new password twice and stores it in the Launcher's default preferences. */
public class DialogChangePassword extends DialogFragment {
    public static final String PASSWORD = "password";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText password = passwordField(R.string.new_password);
        EditText repeat = passwordField(R.string.repeat_password);
        LinearLayout fields = new LinearLayout(getActivity());
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(password);
        fields.addView(repeat);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setting_reset_password)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String value = password.getText().toString();
                    // Empty is refused because openSettings treats an empty password as none and
                    // would open settings without asking.
                    if (value.isEmpty() || !value.equals(repeat.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.passwords_mismatch, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Default preferences are the same file from any context, so openSettings sees
                    // the new value; getInstance returns the last created Launcher, so one must
                    // exist.
                    Launcher.getInstance().mDefaultSharedPrefs.edit().putString(PASSWORD, value).apply();
                    Toast.makeText(getActivity(), R.string.password_changed, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private EditText passwordField(int hint) {
        EditText field = new EditText(getActivity());
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }
}

/*
 * Runs the home screen activity. onCreate stores the instance in a static field, loads the
 * favorites through LauncherModel, creates the LicensingManager and shows a single Settings
 * button. Until the licence preferences hold the accepted flag, it shows the agreement dialog,
 * whose callbacks acceptLicense and rejectLicense either store the flag or leave. Both the
 * launching intent and every later intent pass through handleExit, which turns an EXIT extra into
 * the failure dialog and the demo timer. Other screens reach the activity through getInstance or
 * getLauncher, to ask for a model reload on the next resume or a refresh of the open settings
 * list.
 */
package rs.launcher3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.device.DeviceManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import rs.launcher3.license.LicenseSettings;
import rs.launcher3.license.agreement.LicenseAgreementDialog;
import rs.launcher3.license.agreement.OnLicenseListener;
import rs.launcher3.license.device_licensing.LicenseFailureDialog;
import rs.launcher3.license.device_licensing.LicensingManager;
import rs.launcher3.rs_settings.LauncherSettingsActivity;
import rs.launcher3.rs_settings.autorun_module.AutorunSetting;
import rs.launcher3.rs_settings.settings.DialogChangePassword;

/**
 * The home screen. It owns the licensing manager and the model, and opens the settings screen.
 */
public class Launcher extends FragmentActivity implements OnLicenseListener {
    /**
     * Read once when the class loads; the comparison ignores case, so a maker reported as "urovo"
     * also matches.
     */
    public static final boolean IS_UROVO = "UROVO".equalsIgnoreCase(Build.MANUFACTURER);
    public static final boolean IS_MEFERI = "MEFERI".equalsIgnoreCase(Build.MANUFACTURER);

    /**
     * Overwritten on every onCreate, so with two Launchers both static accessors return the one
     * created last.
     */
    private static Launcher sInstance;

    public SharedPreferences mDefaultSharedPrefs;
    public LicensingManager licensingManager;
    /**
     * Read by updateLicenseDataPresenter, which skips the refresh while this is null.
     */
    public LauncherSettingsActivity settingsActivity;
    private LauncherModel mModel;
    /**
     * Set by setLoadOnResume and consumed by the next onResume, so one call gives exactly one
     * reload.
     */
    private boolean mLoadOnResume;

    public static Launcher getInstance() {
        return sInstance;
    }

    /** Every screen of the launcher works for the one Launcher, whatever context it passes. */
    public static Launcher getLauncher(Context context) {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the licensing manager is created: its constructor reads IS_UROVO through it.
        sInstance = this;
        mDefaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mModel = new LauncherModel(this);
        // ContentResolver.query runs synchronously, so the favorites are already in memory when
        // the view is set and the autorun apps start.
        mModel.forceReload();
        licensingManager = new LicensingManager(this);

        Button settings = new Button(this);
        settings.setText(R.string.settings);
        settings.setOnClickListener(view -> openSettings());
        setContentView(settings);

        // A missing flag reads as false, so a fresh install always sees the agreement, and it
        // comes back on every start until acceptLicense writes true.
        if (!getSharedPreferences(LicenseSettings.LICENSE_SETTINGS, MODE_PRIVATE)
                .getBoolean(LicenseSettings.LICENSE_ACCEPTED, false)) {
            new LicenseAgreementDialog(this, this).showDialog();
        }
        // Runs on every onCreate, so a recreated activity starts the saved apps again.
        AutorunSetting.startApps(this);
        // The launching intent is checked as well as those from onNewIntent, so an EXIT that
        // creates a new Launcher still gets the failure dialog.
        handleExit(getIntent());
    }

    /** Asks for the stored password first, unless login by password is disabled or none is set. */
    private void openSettings() {
        Intent settings = new Intent(this, LauncherSettingsActivity.class);
        String password = mDefaultSharedPrefs.getString(DialogChangePassword.PASSWORD, "");
        // Settings open without a prompt when the disable flag is true or the password is empty; a
        // password never stored counts as empty because the default is "".
        if (mDefaultSharedPrefs.getBoolean("disableLoginByPassword", false) || password.isEmpty()) {
            startActivity(settings);
            return;
        }
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.enter_password)
                .setView(field)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The comparison is exact and case-sensitive; a wrong entry only shows a
                    // toast, and the user must press the button again.
                    if (password.equals(field.getText().toString())) {
                        startActivity(settings);
                    } else {
                        Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleExit(intent);
    }

    /** LicensingManager.finishActivities() brings the Launcher back with EXIT when the licence fails. */
    private void handleExit(Intent intent) {
        // A missing extra counts as false, so ordinary home intents do nothing here.
        if (intent.getBooleanExtra("EXIT", false)) {
            new LicenseFailureDialog(this).showDialog();
            // The guard stops a second EXIT from starting a second timer while one runs; the
            // server refusal test expects the timer off before the EXIT and on after it.
            if (!licensingManager.isTimerRunning()) {
                licensingManager.startDemoTimer();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mLoadOnResume) {
            // Cleared before the reload, so a single setLoadOnResume never causes more than one
            // reload.
            mLoadOnResume = false;
            mModel.forceReload();
        }
    }

    @Override
    public void acceptLicense() {
        // The flag lives in the licence preferences file, not the default one, so importing or
        // clearing the default preferences leaves the acceptance in place.
        getSharedPreferences(LicenseSettings.LICENSE_SETTINGS, MODE_PRIVATE).edit()
                .putBoolean(LicenseSettings.LICENSE_ACCEPTED, true)
                .apply();
    }

    @Override
    public void rejectLicense() {
        // The rejection test expects an activity with the HOME category to be started here, after
        // which the Launcher finishes.
        licensingManager.exitApplication();
        finish();
    }

    public void setLoadOnResume() {
        mLoadOnResume = true;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public void updateLicenseData() {
        licensingManager.checkVerifyDevice();
    }

    /** Called from the licence check's thread: rebuilds the open settings list with the new state. */
    public void updateLicenseDataPresenter() {
        // The refresh is posted to the UI thread because the adapter must be notified there. The
        // field is copied into a local so that the null check and the calls use the same activity
        // even if the field changes meanwhile.
        runOnUiThread(() -> {
            LauncherSettingsActivity activity = settingsActivity;
            if (activity != null) {
                // getSettings rebuilds presenter.settings, and the whole adapter is then redrawn,
                // because any row's text, such as the licence description, may have changed.
                activity.presenter.getSettings();
                activity.presenter.adapter.notifyDataSetChanged();
            }
        });
    }

    public static void setUrovoStatusBarEnabled(boolean enabled) {
        // On devices from other makers the call does nothing, so callers need no check of their
        // own.
        if (IS_UROVO) {
            new DeviceManager().enableStatusBar(enabled);
        }
    }
}

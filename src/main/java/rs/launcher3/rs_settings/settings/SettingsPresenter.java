/*
 * Builds the rows of the settings screen as ItemSetting objects, each with a title, description,
 * icon and click handler. The rows are kept in the public settings list that the adapter shows.
 * getSettings clears and refills that list from the current preferences and launcher state. Toggle
 * rows write their preference, call getSettings again and refresh the adapter, so their text and
 * icon flip to the new state. Import and export open FileBrowseDialog with this presenter as
 * listener, and the chosen file comes back through onFileSelected; setAdapter must run before
 * getSettings, because row handlers use the adapter.
 */
package rs.launcher3.rs_settings.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.launcher3.Launcher;
import rs.launcher3.LauncherModel;
import rs.launcher3.LauncherSettings;
import rs.launcher3.R;
import rs.launcher3.license.device_licensing.LicensingManager;
import rs.launcher3.notification.NotificationListener;
import rs.launcher3.rs_settings.autorun_module.AutorunSetting;
import rs.launcher3.rs_settings.custom_widget.WidgetsPreferences;
import rs.launcher3.rs_settings.rs_utils.SettingsHandlerKt;
import rs.launcher3.rs_settings.settings.cutsomizescreen.CustomizeScreenDialog;

public class SettingsPresenter
        implements FileBrowseDialog.OnFileSelectedListener {
    private final Context context;
    /**
     * getSettings clears and refills this list in place; the final field keeps the same list
     * object for the presenter's lifetime.
     */
    public final ArrayList<ItemSetting> settings = new ArrayList<>();
    public SettingsAdapter adapter;
    private Launcher mLauncher;

    public SettingsPresenter(Context context) {
        this.context = context;
        // Most rows read preferences and open dialogs through this Launcher rather than through
        // context.
        mLauncher = Launcher.getLauncher(context);
    }

    public void setAdapter(SettingsAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The order of rows is fixed and three of them are conditional. With password login allowed,
     * licensing available and developer mode on there are 14 rows; with none of these there are
     * 11.
     */
    public List<ItemSetting> getSettings() {
        final Resources r = context.getResources();
        settings.clear();
        // Read once per rebuild: the change-password row is left out while password login is
        // disabled, and the toggle row's text follows the same value.
        boolean isLoginByPasswordDisabled = mLauncher.mDefaultSharedPrefs.getBoolean("disableLoginByPassword", false);
        if (!isLoginByPasswordDisabled) {
            settings.add(getChangePassword(r, context));
        }
        settings.add(disableLoginByPassword(r, context, isLoginByPasswordDisabled));
        // The license row needs licensingManager, because updateLicenseData reads its state to
        // pick the description.
        if (!Launcher.getInstance().IS_MEFERI && mLauncher.licensingManager != null) {
            settings.add(updateLicenseData(r));
        }
        settings.add(getClearApps(r, context));
        settings.add(importSettings(r, context));
        settings.add(exportSettings(r, context));
        settings.add(setAutorunApps(r, context));
        settings.add(setWallpaper(r, context));
        settings.add(accessibilitySettings(r, context));
        settings.add(setUsbMode(r, context));
        settings.add(disableAdbInUserMode(r, context));
        settings.add(chooseGridAndIconSize(r, context));
        settings.add(disableNotifications(r, context));
        // Added last, which its click handler relies on when it removes the final element of
        // settings.
        ItemSetting devModeStatus = getTurnOffDevMode(r, context, adapter);
        if (devModeStatus != null) {
            settings.add(devModeStatus);
        }

        return settings;
    }

    private ItemSetting getChangePassword(final Resources r, final Context context) {
        final ItemSetting setting = new ItemSetting(r.getString(R.string.setting_reset_password), r.getString(R.string.setting_desc_reset_password), R.drawable.password_reset_40);
        // Shown through the Launcher's platform fragment manager, unlike the autorun and screen
        // dialogs, which use the support one.
        setting.setListener(view -> new DialogChangePassword().show(mLauncher.getFragmentManager(), "Dialog"));
        return setting;
    }

    private ItemSetting getClearApps(final Resources r, final Context context) {
        final ItemSetting setting = new ItemSetting(r.getString(R.string.setting_reset_apps), r.getString(R.string.setting_desc_reset_apps), R.drawable.trash_can_40);
        setting.setListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.clear_workspace);
            builder.setMessage(R.string.clear_workspace_question);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(android.R.string.cancel, null);
            final AlertDialog dialog = builder.create();
            // The OK handler is replaced in onShow so that the whole reset below runs before
            // dialog.cancel closes the dialog.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null selection deletes every row of the favorites table.
                            context.getContentResolver().delete(LauncherSettings.Favorites.CONTENT_URI, null, null);
                            mLauncher.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                                    .clear()
                                    .apply();
                            // The in-memory model is cleared as well as the stored rows, so no old
                            // items remain before the reload below.
                            LauncherModel.rs_getsBgDataModel().clear();
                            File dir = new File(context.getFilesDir(), "widgets");
                            String[] children = dir.list();
                            // list gives null when the widgets folder does not exist; otherwise
                            // only its direct entries are deleted.
                            if (children != null) {
                                for (String child : children) {
                                    new File(dir, child).delete();  // Deleting widget images
                                }
                            }
                            // Marks the launcher to load on resume and forces the model to reload
                            // from the now-empty data.
                            mLauncher.setLoadOnResume();
                            mLauncher.getModel().forceReload();
                            WidgetsPreferences.clearSharedPreferences(context);  // Clearing the widget sharedpreferences file
                            dialog.cancel();
                        }
                    });
                }
            });
            dialog.show();
        });
        return setting;
    }

    private ItemSetting importSettings(final Resources r, final Context context) {
        final ItemSetting setting = new ItemSetting(r.getString(R.string.import_settings), r.getString(R.string.import_settings_desc), R.drawable.import_40);
        // Passing false opens the browser in import mode, and the picked file comes back to
        // onFileSelected with toSave false.
        setting.setListener(view -> FileBrowseDialog.show(context, this, false));
        return setting;
    }

    private ItemSetting exportSettings(final Resources r, final Context context) {
        final ItemSetting setting = new ItemSetting(r.getString(R.string.export_settings), r.getString(R.string.export_settings_desc), R.drawable.export_40);
        // Passing true makes the name field editable and ensures a .zip name, so onFileSelected
        // then saves.
        setting.setListener(view -> FileBrowseDialog.show(context, this, true));
        return setting;
    }

    private ItemSetting accessibilitySettings(final Resources r, final Context context) {
        final ItemSetting setting = new ItemSetting(r.getString(R.string.disable_accessibility), r.getString(R.string.disable_accessibility_description), R.drawable.accessibility_settings);
        setting.setListener(view -> {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            context.startActivity(intent);
        });
        return setting;
    }

    private ItemSetting setAutorunApps(final Resources r, final Context context) {
        final ItemSetting setting = new ItemSetting(r.getString(R.string.autorun), r.getString(R.string.autorun_desc), R.drawable.run_command_40);
        setting.setListener(view -> new AutorunSetting().show(mLauncher.getSupportFragmentManager(), "AutorunSetting"));
        return setting;
    }

    private ItemSetting setWallpaper(final Resources r, final Context context) {
        final ItemSetting setting = new ItemSetting(r.getString(R.string.set_wallpaper), r.getString(R.string.set_wallpaper_desc), R.drawable.full_image_40);
        setting.setListener(view -> {
            Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
            // A chooser lets the user pick which app sets the wallpaper.
            context.startActivity(Intent.createChooser(intent, r.getString(R.string.set_wallpaper)));
        });
        return setting;
    }

    private ItemSetting disableAdbInUserMode(final Resources r, final Context context) {
        // The flag is read when the item is built for its text, and again on each click.
        boolean rs_isDisableAdbInUserMode = mLauncher.mDefaultSharedPrefs.getBoolean("disableAdbInUserMode", false);
        String title = r.getString(rs_isDisableAdbInUserMode ? R.string.enable_adb_in_user_mode : R.string.disable_adb_in_user_mode);
        String description = r.getString(rs_isDisableAdbInUserMode ? R.string.enable_adb_in_user_mode_desc : R.string.disable_adb_in_user_mode_desc);
        int iconIntId = rs_isDisableAdbInUserMode ? R.drawable.ic_adb_enable : R.drawable.ic_disable_adb;
        final ItemSetting setting = new ItemSetting(title, description, iconIntId);
        // Example: with the flag false the row offers to disable; a click stores true, and the
        // rebuild produces a row offering to enable, with the enable icon.
        setting.setListener(view -> {
            SharedPreferences.Editor editor = mLauncher.mDefaultSharedPrefs.edit();
            editor.putBoolean("disableAdbInUserMode", !mLauncher.mDefaultSharedPrefs.getBoolean("disableAdbInUserMode", false));
            editor.apply();
            // apply updates the in-memory preferences at once, so this rebuild already sees the
            // new value.
            getSettings();
            adapter.notifyDataSetChanged();
        });
        return setting;
    }

    private ItemSetting chooseGridAndIconSize(final Resources r, final Context context) {
        final ItemSetting setting = new ItemSetting(r.getString(R.string.choose_device_profile_title), r.getString(R.string.choose_device_profile), R.drawable.ic_screen_settings);
        setting.setListener(view -> {
            new CustomizeScreenDialog().show(mLauncher.getSupportFragmentManager(), CustomizeScreenDialog.TAG);
        });
        return setting;
    }

    private ItemSetting disableLoginByPassword(final Resources r, final Context context, boolean isLoginByPasswordDisabled) {
        ItemSetting setting;
        if (isLoginByPasswordDisabled) {
            setting = new ItemSetting(r.getString(R.string.enable_login_by_password), r.getString(R.string.enable_login_by_password_desc), R.drawable.lock_40);
        } else {
            setting = new ItemSetting(r.getString(R.string.disable_login_by_password), r.getString(R.string.disable_login_by_password_desc), R.drawable.unlock_40);
        }
        setting.setListener(view -> {
            SharedPreferences.Editor editor = mLauncher.mDefaultSharedPrefs.edit();
            // Reads the current value on click, so every click flips it.
            editor.putBoolean("disableLoginByPassword", !mLauncher.mDefaultSharedPrefs.getBoolean("disableLoginByPassword", false));
            editor.apply();
            // When the flag turns true the rebuild drops the change-password row, so the list
            // shrinks by one; a full notifyDataSetChanged covers that shift.
            getSettings();
            adapter.notifyDataSetChanged();
        });
        return setting;
    }

    private ItemSetting updateLicenseData(final Resources r) {
        ItemSetting setting;
        // The description shows the license state at build time; the click doesn't rebuild the
        // list, so it changes only on the next getSettings.
        if (mLauncher.licensingManager.getLicenseState() == LicensingManager.LicenseStates.LICENSED) {
            setting = new ItemSetting(r.getString(R.string.update_license), r.getString(R.string.device_licensed), R.drawable.baseline_cloud_download_40);
        } else {
            setting = new ItemSetting(r.getString(R.string.update_license), r.getString(R.string.device_not_licensed), R.drawable.baseline_cloud_download_40);
        }
        setting.setListener(view -> {
            Launcher.getInstance().updateLicenseData();
        });
        return setting;
    }

    private ItemSetting disableNotifications(final Resources r, final Context context) {
        // Defaults to true, so a missing preference counts as enabled.
        boolean isNotificationsEnabled = mLauncher.mDefaultSharedPrefs.getBoolean("notifications_enabled", true);
        String title = r.getString(isNotificationsEnabled ? R.string.disable_notifications : R.string.enable_notifications);
        String description = isNotificationsEnabled ? r.getString(R.string.disable_notifications_sub) : r.getString(R.string.enable_notifications_sub);
        int iconIntId = isNotificationsEnabled ? R.drawable.ic_notifications_off : R.drawable.ic_notifications_on;
        final ItemSetting setting = new ItemSetting(title, description, iconIntId);
        setting.setListener(view -> {
            boolean isNotificationsEnabledNow = mLauncher.mDefaultSharedPrefs.getBoolean("notifications_enabled", true);
            // If the notification listener isn't enabled, open the settings screen to grant notification access.
            ComponentName cn = new ComponentName(context, NotificationListener.class);
            String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            // The secure setting is a string listing the enabled listener components. This app's
            // listener counts as enabled if its flattened name appears in it, and a null setting
            // counts as not enabled.
            final boolean enabled = flat != null && flat.contains(cn.flattenToString());
            if (!enabled) {
                Intent intentForNotificationAccess = getIntentForNotificationAccess(context.getPackageName(), NotificationListener.class.getName());
                // 34 is the request code for the result. Turning notifications off needs the
                // listener, so that waits for a click once access is granted.
                mLauncher.startActivityForResult(intentForNotificationAccess, 34);
                // Trace without access: when enabled, the access screen opens and the preference
                // stays true; when disabled, the access screen opens and true is still stored
                // below.
                if (isNotificationsEnabledNow) {
                    return;
                }
            }
            SharedPreferences.Editor editor = mLauncher.mDefaultSharedPrefs.edit();
            editor.putBoolean("notifications_enabled", !isNotificationsEnabledNow);
            editor.apply();
            getSettings();
            adapter.notifyDataSetChanged();
        });
        return setting;
    }

    private Intent getIntentForNotificationAccess(String myPackage, String className) {
        Intent intent;
        // From Android 11 (API 30) the detail screen takes this listener's component directly.
        // Older versions get the general listener screen, with the component as package/class in
        // the fragment-argument extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                    .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                            new ComponentName(myPackage, className).flattenToString());
        } else {
            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.putExtra(":settings:fragment_args_key", myPackage + "/" + className);

            Bundle args = new Bundle();
            args.putString(":settings:fragment_args_key", myPackage + "/" + className);
            intent.putExtra(":settings:show_fragment_args", args);
        }
        return intent;
    }

    private ItemSetting setUsbMode(final Resources r, final Context context) {
        final ItemSetting setting = new ItemSetting(r.getString(R.string.set_usb), r.getString(R.string.set_usb_desc), R.drawable.usb_40);
        setting.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    // Android 6.0 (API 23) and lower start one settings activity and later
                    // versions another, both named directly inside the settings package.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.UsbSettings"));
                    } else {
                        intent.setComponent(new ComponentName("com.android.settings",
                                "com.android.settings.deviceinfo.UsbModeChooserActivity"));
                    }
                    context.startActivity(intent);
                } catch (Exception ignored) {
                    // A missing component makes startActivity throw ActivityNotFoundException,
                    // which lands here and shows this toast.
                    Toast.makeText(context, "Incompatible Android version, try it through the settings.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return setting;
    }

    private ItemSetting getTurnOffDevMode(final Resources r, final Context context, final SettingsAdapter adapter) {
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null while developer mode is off, and getSettings then leaves the row out;
        // unlike the other rows, this flag comes from the default preferences of context.
        if (!mSharedPrefs.getBoolean(".developer_mode", false)) {
            return null;
        } else {
            final ItemSetting setting = new ItemSetting(r.getString(R.string.developer_mode), r.getString(R.string.disable_dev_mode), R.drawable.grand_master_key_40);
            setting.setListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putBoolean(".developer_mode", false);
                    editor.apply();
                    // Assumes this item is last in settings.
                    settings.remove(settings.size() - 1);
                    // After the removal, size equals the removed row's old index: with 14 rows the
                    // row at 13 is removed and position 13 is reported.
                    adapter.notifyItemRemoved(settings.size());
                    Toast.makeText(context, "Developer mode disabled", Toast.LENGTH_SHORT).show();
                }
            });
            return setting;
        }
    }

    /**
     * toSave true writes the current settings into the archive, and false loads settings from the
     * chosen zip.
     */
    @Override
    public void onFileSelected(File outputArchive, boolean toSave) {
        if (toSave) {
            SettingsHandlerKt.saveSettings(outputArchive, context);
        } else
            SettingsHandlerKt.loadSettingsFromZipFile(outputArchive, context);

    }

    /**
     * Checks the same storage permission that the settings activity requests in onCreate.
     */
    public boolean isPermissionGranted() {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

}

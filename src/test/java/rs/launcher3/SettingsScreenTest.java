/*
 * Drives LauncherSettingsActivity as a user would. Each test starts a Launcher, clicks its
 * Settings button and builds the settings activity from the intent that the click started. Rows
 * are found by their title text, and clicks go to the row view so the item's listener runs. idle()
 * drains the main looper, so dialogs and posted list rebuilds happen before the assertions.
 */
package rs.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import rs.launcher3.notification.NotificationListener;
import rs.launcher3.rs_settings.LauncherSettingsActivity;
import rs.launcher3.rs_settings.custom_widget.WidgetsPreferences;

/** The settings screen, opened from the Launcher's Settings button as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class SettingsScreenTest {
    private Launcher launcher;
    private SharedPreferences prefs;
    private LauncherSettingsActivity settings;

    @Before
    public void openSettings() {
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        prefs = launcher.mDefaultSharedPrefs;
        // A fresh test has no stored password, so this click starts the settings screen without a
        // prompt.
        StartLauncher.settingsButton(launcher).performClick();
        // Built from the intent the Launcher started, so the activity receives exactly what the
        // button sent.
        settings = Robolectric.buildActivity(LauncherSettingsActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> rows() {
        idle();
        // The list is the content view's first child. RecyclerView only creates views for rows on
        // screen, which is why the class asks for a 3000 dp tall screen: with it, all thirteen
        // rows exist as children.
        ViewGroup list = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(String title) {
        for (View row : rows()) {
            if (text(row, R.id.title).equals(title)) {
                return row;
            }
        }
        // Returns null so that tests can assert a row is absent.
        return null;
    }

    private void click(String title) {
        row(title).performClick();
        idle();
    }

    /**
     * Does what Launcher.updateLicenseDataPresenter does, without the hop to the UI thread, for
     * preference changes made outside the screen.
     */
    private void rebuild() {
        settings.presenter.getSettings();
        settings.presenter.adapter.notifyDataSetChanged();
    }

    private static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void listShowsTheItemsInOrder() {
        List<String> titles = new ArrayList<>();
        for (View row : rows()) {
            titles.add(text(row, R.id.title));
        }
        // Thirteen rows; Developer mode is absent because .developer_mode is unset.
        assertEquals(Arrays.asList("Change password", "Disable login by password", "Update license",
                "Clear workspace", "Import settings", "Export settings", "Autorun apps", "Set wallpaper",
                "Accessibility", "USB mode", "Disable ADB in user mode", "Grid and icon size",
                "Disable notifications"), titles);
        assertEquals("Remove all icons and widgets from the home screen", text(row("Clear workspace"), R.id.description));
    }

    @Test
    public void systemScreensStart() {
        ShadowActivity shadow = shadowOf(settings);
        click("Set wallpaper");
        // The started intent wraps the wallpaper intent in EXTRA_INTENT, so the action is read
        // from the wrapped one.
        assertEquals(Intent.ACTION_SET_WALLPAPER,
                shadow.getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        click("Accessibility");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadow.getNextStartedActivity().getAction());
        click("USB mode");
        assertEquals("com.android.settings", shadow.getNextStartedActivity().getComponent().getPackageName());

        // With checkActivities(true), starting an activity that nothing resolves throws, which
        // makes the USB row fall back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click("USB mode");
        assertEquals("Incompatible Android version, try it through the settings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void togglesWriteTheirPreferences() {
        click("Disable ADB in user mode");
        assertTrue(prefs.getBoolean("disableAdbInUserMode", false));
        // Each toggle's title flips to its opposite after a click, so the second click uses the
        // new title.
        click("Enable ADB in user mode");
        assertFalse(prefs.getBoolean("disableAdbInUserMode", true));
        click("Disable login by password");
        assertTrue(prefs.getBoolean("disableLoginByPassword", false));
        // Turning password login off also replaces the Change password row.
        assertNotNull(row("Enable login by password"));
        assertNull(row("Change password"));
    }

    @Test
    public void developerModeItemShowsOnlyWhileOn() {
        assertNull(row("Developer mode"));
        // A direct preference write leaves the list as it was until rebuild() runs the presenter
        // again.
        prefs.edit().putBoolean(".developer_mode", true).commit();
        rebuild();
        click("Developer mode");
        assertFalse(prefs.getBoolean(".developer_mode", true));
        assertNull(row("Developer mode"));
        // Back to thirteen rows, because the item removes itself once turned off.
        assertEquals(13, rows().size());
    }

    @Test
    public void backFinishesTheScreen() {
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changePasswordStoresOnlyAMatchingPair() {
        // The first pair mismatches and must store nothing, which the null check before the second
        // OK proves.
        for (String repeat : new String[]{"other", "secret"}) {
            click("Change password");
            ViewGroup fields = (ViewGroup) shadowOf(dialog()).getView();
            ((EditText) fields.getChildAt(0)).setText("secret");
            ((EditText) fields.getChildAt(1)).setText(repeat);
            assertNull(prefs.getString("password", null));
            press(AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals("secret", prefs.getString("password", null));
    }

    @Test
    public void disabledLoginByPasswordOpensSettingsAtOnce() {
        // With a password stored, the disable flag alone must make the Settings button skip the
        // prompt.
        prefs.edit().putString("password", "secret").commit();
        click("Disable login by password");
        StartLauncher.settingsButton(launcher).performClick();
        assertEquals(LauncherSettingsActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateLicenseRechecksAndRebuildsTheList() throws Exception {
        HttpServer server = StartLauncher.startLicenseServer();
        try {
            StartLauncher.setConnected(true);
            StartLauncher.nextStartedActivity(launcher);
            Thread.sleep(100);  // the first check's list rebuild
            idle();
            // Row 2 is Update license; a rebuild replaces its ItemSetting object, so comparing
            // identity shows whether a rebuild happened.
            Object before = settings.presenter.settings.get(2);
            click("Update license");
            assertTrue(StartLauncher.nextStartedActivity(launcher).getBooleanExtra("EXIT", false));
            // Polls at most 40 times, 50 ms apart, about two seconds in all, until the item object
            // changes.
            for (int i = 0; i < 40 && settings.presenter.settings.get(2) == before; i++) {
                Thread.sleep(50);  // the check's thread hands the rebuild to the UI thread
                idle();
            }
            assertNotSame(before, settings.presenter.settings.get(2));
            assertEquals("Device not licensed", text(row("Update license"), R.id.description));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clearWorkspaceEmptiesEverythingOnlyOnOk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Inserting through the resolver reaches LauncherProvider; forceReload then loads both
        // titles in _id order, Mail before Phone.
        for (String title : new String[]{"Mail", "Phone"}) {
            ContentValues values = new ContentValues();
            values.put(LauncherSettings.Favorites.TITLE, title);
            context.getContentResolver().insert(LauncherSettings.Favorites.CONTENT_URI, values);
        }
        launcher.getModel().forceReload();
        // mysettings is a separate preferences file, and the final assertions show that Clear
        // workspace empties it too.
        launcher.getSharedPreferences("mysettings", 0).edit().putInt("x", 1).commit();
        context.getSharedPreferences(WidgetsPreferences.PREFS_NAME, 0).edit().putInt("w", 1).commit();
        File widgets = new File(context.getFilesDir(), "widgets");
        widgets.mkdirs();
        new File(widgets, "a.png").createNewFile();
        new File(widgets, "b.png").createNewFile();

        // Cancel goes first and must change nothing, which the checks at the top of the second
        // pass prove; only OK clears.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertEquals(Arrays.asList("Mail", "Phone"), LauncherModel.rs_getsBgDataModel().workspaceItems);
            assertEquals(2, widgets.list().length);
            click("Clear workspace");
            press(button);
        }
        assertTrue(LauncherModel.rs_getsBgDataModel().workspaceItems.isEmpty());
        assertEquals(0, widgets.list().length);
        assertTrue(launcher.getSharedPreferences("mysettings", 0).getAll().isEmpty());
        assertTrue(context.getSharedPreferences(WidgetsPreferences.PREFS_NAME, 0).getAll().isEmpty());
    }

    @Test
    public void exportThenImportBringsTheSettingsBack() {
        prefs.edit().putString("password", "secret").putInt("count", 3).commit();
        click("Export settings");
        press(AlertDialog.BUTTON_POSITIVE);
        // OK was pressed without typing a name, so the dialog's default name and folder give this
        // path.
        File zip = new File(Environment.getExternalStorageDirectory(), "launcher_settings.zip");
        assertTrue(zip.isFile());

        // Changed after the export, so a successful import shows up as the old value coming back.
        prefs.edit().putString("password", "changed").commit();
        click("Import settings");
        ListView files = shadowOf(dialog()).getView().findViewById(R.id.lv_folders);
        for (int i = 0; i < files.getCount(); i++) {
            // The browser's list items are File objects, so the zip is picked by equality.
            if (zip.equals(files.getItemAtPosition(i))) {
                shadowOf(files).performItemClick(i);
            }
        }
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("secret", prefs.getString("password", null));
        assertEquals(3, prefs.getInt("count", 0));

        prefs.edit().putString("password", "changed").commit();
        // A broadcast with an empty file name must leave the preferences alone, while the zip's
        // path must import it.
        for (String file : new String[]{"", zip.getPath()}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("rs.launcher.SETTINGS_FILE").putExtra("file", file));
            idle();
            assertEquals(file.isEmpty() ? "changed" : "secret", prefs.getString("password", null));
        }
    }

    @Test
    public void fileBrowserNeedsANameAndStopsAtTheRoot() {
        click("Export settings");
        AlertDialog browser = dialog();
        ((EditText) browser.findViewById(R.id.ed_filename)).setText("");
        // With an empty name OK is disabled, so nothing can be exported without a name.
        assertFalse(browser.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        ListView files = browser.findViewById(R.id.lv_folders);
        // Clicking item 0 climbs one folder at a time, until the path text is a single character.
        while (((TextView) browser.findViewById(R.id.path)).getText().length() > 1) {
            shadowOf(files).performItemClick(0);
        }
        // At the root, no ".." entry may be offered.
        for (int i = 0; i < files.getCount(); i++) {
            assertNotEquals("..", ((File) files.getItemAtPosition(i)).getName());
        }
    }

    @Test
    public void autorunSavesTheChosenAppsAndANewLauncherStartsThem() {
        List<String> packages = Arrays.asList("com.example.mail", "com.example.phone");
        for (String app : packages) {
            ComponentName main = new ComponentName(app, app + ".Main");
            // Registers two fake apps with MAIN and LAUNCHER filters so that queryIntentActivities
            // lists them; their rows are found below by labels starting with com.example.
            shadowOf(settings.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(settings.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        click("Autorun apps");
        CharSequence[] labels = shadowOf(dialog()).getItems();
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].toString().startsWith("com.example")) {
                shadowOf(dialog()).clickOnItem(i);
            }
        }
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Set.copyOf(packages), prefs.getStringSet("autorun_apps", null));

        // Started intents go into one queue for the whole app, so this empties what earlier clicks
        // started before the new Launcher's autorun starts are read.
        while (shadowOf(launcher).getNextStartedActivity() != null) {
            // what the settings screen started before
        }
        Launcher next = Robolectric.buildActivity(Launcher.class).setup().get();
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(next).getNextStartedActivity()) != null; ) {
            // A launch intent may carry a package or only a component, so both are checked.
            started.add(intent.getPackage() != null ? intent.getPackage() : intent.getComponent().getPackageName());
        }
        // Compared as sets, because the start order follows the iteration order of the stored set.
        assertEquals(Set.copyOf(packages), Set.copyOf(started));
    }

    @Test
    public void chosenDeviceProfileIsSavedAndShownChecked() {
        click("Grid and icon size");
        // One tap both saves and dismisses, so the next click opens a fresh dialog.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("5 x 5, icons 56 dp", prefs.getString("device_profile", null));
        click("Grid and icon size");
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void notificationsItemAsksForAccessAndTurnsThemOff() {
        click("Disable notifications");
        // Without notification access, the first click only asks for it with a result request and
        // leaves the preference as it was.
        assertEquals(34, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
        assertTrue(prefs.getBoolean("notifications_enabled", true));
        // Listing the listener among enabled_notification_listeners grants access, so the second
        // click turns notifications off.
        Settings.Secure.putString(settings.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(settings, NotificationListener.class).flattenToString());
        click("Disable notifications");
        assertFalse(prefs.getBoolean("notifications_enabled", true));
        click("Enable notifications");
        assertTrue(prefs.getBoolean("notifications_enabled", false));
    }

    @Test
    public void listenerCancelsNotificationsOnlyWhileTheyAreOff() {
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        for (boolean enabled : new boolean[]{true, false}) {
            prefs.edit().putBoolean("notifications_enabled", enabled).commit();
            // Ids 1 and 2 keep the two notifications apart, and the one-element key array is what
            // getActiveNotifications filters by.
            String[] key = {shadowOf(listener).addActiveNotification("com.example.mail", enabled ? 1 : 2, new Notification())};
            listener.onNotificationPosted(listener.getActiveNotifications(key)[0]);
            // One active notification means it was kept while enabled; zero means it was cancelled
            // while off.
            assertEquals(enabled ? 1 : 0, listener.getActiveNotifications(key).length);
        }
    }
}

/*
 * Robolectric tests of the Launcher activity itself. They cover the agreement dialog and its
 * stored flag, and leaving on rejection. They check that both a licence server refusal and a
 * missing network end in the failure dialog, and they cover the failure dialog's timer and the
 * password prompt in front of the settings screen. Dialogs are found as the latest
 * ShadowAlertDialog, and work posted to the main looper runs only when idle() drains it.
 * StartLauncher supplies the licence server, the connectivity switch and the settings button.
 */
package rs.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rs.launcher3.license.LicenseDBHelper;
import rs.launcher3.license.LicenseSettings;
import rs.launcher3.license.device_licensing.LicenseFailureDialog;
import rs.launcher3.license.device_licensing.LicensingManager;
import rs.launcher3.license.device_licensing.LicensingManager.LicenseStates;
import rs.launcher3.rs_settings.LauncherSettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static void idle() {
        // Runs everything queued on the main looper, such as button handlers' follow-up work and
        // UI-thread posts, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void startShowsTheAgreementUntilAccepted() {
        // setup() takes the activity through onCreate to onResume, so the agreement dialog is
        // already showing when it returns.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        assertNotNull(launcher.licensingManager);
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("License agreement", title(agreement));

        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(launcher.getSharedPreferences(LicenseSettings.LICENSE_SETTINGS, 0)
                .getBoolean(LicenseSettings.LICENSE_ACCEPTED, false));
        // reset() forgets earlier dialogs, so the null afterwards proves that the second Launcher
        // showed none once the flag was stored.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(Launcher.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rejectingTheAgreementLeavesTheLauncher() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(launcher).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void serverRefusalShowsTheFailureDialogAndStartsTheDemo() throws Exception {
        HttpServer server = StartLauncher.startLicenseServer();
        try {
            ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
            // Once the network is marked connected, the check's outcome arrives as a started
            // activity carrying EXIT, which the next line picks up.
            StartLauncher.setConnected(true);
            LicensingManager manager = controller.get().licensingManager;
            Intent exit = StartLauncher.nextStartedActivity(controller.get());
            assertTrue(exit.getBooleanExtra("EXIT", false));
            assertEquals(LicenseStates.NOT_LICENSED, manager.getLicenseState());
            assertEquals(LicenseDBHelper.NOT_LICENSED, manager.licenseDBHelper.getValueByName(LicenseDBHelper.LICENSE));
            // A non-empty UUID shows that an identifier was stored even though the device was
            // refused.
            assertFalse(manager.licenseDBHelper.getValueByName(LicenseDBHelper.LICENSE_UUID).isEmpty());

            // The timer stays off until the EXIT intent is delivered through onNewIntent, which
            // calls handleExit.
            assertFalse(manager.isTimerRunning());
            controller.newIntent(exit);
            AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Device not licensed", title(failure));
            // OK starts disabled; failureDialogTurnsOkOnWhenItsTimerEnds checks that it turns on
            // when the timer ends.
            assertFalse(failure.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            assertTrue(manager.isTimerRunning());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noNetworkMeansNotLicensed() throws Exception {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        StartLauncher.setConnected(false);
        controller.newIntent(StartLauncher.nextStartedActivity(controller.get()));
        assertEquals(LicenseStates.NOT_LICENSED, controller.get().licensingManager.getLicenseState());
        assertEquals("Device not licensed", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void failureDialogTurnsOkOnWhenItsTimerEnds() throws Exception {
        LicenseFailureDialog dialog = new LicenseFailureDialog(Robolectric.buildActivity(Launcher.class).setup().get());
        dialog.showDialog();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Sleeping and then idling gives the short timer time to end and lets any UI change it
        // posted run before the checks.
        dialog.startDemoTimer(1);
        Thread.sleep(200);
        idle();
        assertTrue(shown.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Once the timer has ended, the dialog can also be cancelled, not only confirmed.
        assertTrue(shadowOf(shown).isCancelable());
    }

    @Test
    public void settingsButtonAsksForTheStoredPassword() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // Written through the same preferences object that openSettings reads, so the next click
        // shows the prompt.
        launcher.mDefaultSharedPrefs.edit().putString("password", "1234").commit();
        // The wrong password is typed first and the right one second, so only the second pass may
        // start the settings screen.
        for (String typed : new String[]{"4321", "1234"}) {
            StartLauncher.settingsButton(launcher).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText(typed);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Only the latest toast is read; the right password shows none, so the wrong password's
        // toast is still the latest.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LauncherSettingsActivity.class.getName(), opened.getComponent().getClassName());
        // The null proves that the wrong password started nothing.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}

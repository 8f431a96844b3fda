package rs.launcher3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import licenseserver.LicenseServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the launcher as Android would, with Robolectric as the host, and prints what it shows.
 * Run it with: mvn -B test -Dtest=StartLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    /** Starts the licence server stand-in and points the launcher at it. */
    static HttpServer startLicenseServer() throws Exception {
        // Port 0 lets the system choose a free port, so the real port is read back from the server
        // address on the next line.
        HttpServer server = LicenseServerStandIn.start(0);
        System.setProperty("rs.license.server", "http://localhost:" + server.getAddress().getPort());
        return server;
    }

    /**
     * Android's sticky connectivity broadcast. Android hands it to a receiver on the main thread
     * after registerReceiver returns; Robolectric would call the receiver inside registerReceiver,
     * so it is sent once the Launcher is created.
     */
    static void setConnected(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // With connected true this gives a Wi-Fi NetworkInfo, subtype 0, marked available, in the
        // CONNECTED state and detailed state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // Idling the main looper delivers the broadcast to the registered receiver before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the launcher starts for itself (the licence check runs on its own thread). */
    static Intent nextStartedActivity(Launcher launcher) throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, so about five seconds before giving up and
        // returning null.
        for (int i = 0; i < 100; i++) {
            // Runs work posted to the main thread, such as a result handed over from the licence
            // thread, before checking for a started activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static Button settingsButton(Launcher launcher) {
        // Relies on the settings button being the first child of the content view; any other first
        // child fails the cast.
        return (Button) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void print(AlertDialog dialog) {
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println("  " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Button button = dialog.getButton(which);
            // Buttons the dialog never set are skipped, so only the negative and positive buttons
            // actually offered are printed.
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                System.out.println("  [" + button.getText() + (button.isEnabled() ? "]" : "] (disabled)"));
            }
        }
    }

    @Test
    public void start() throws Exception {
        HttpServer server = startLicenseServer();
        // setup() takes the activity through create, start and resume, so any dialog shown during
        // start-up already exists on the next line.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        print((AlertDialog) ShadowAlertDialog.getLatestDialog());
        setConnected(true);

        Intent intent = nextStartedActivity(launcher);
        // With null, nothing was started within the wait, and only the licence state and screen
        // are printed.
        if (intent != null) {
            // Hands the intent back to the already running Launcher as a new intent instead of
            // starting another activity.
            controller.newIntent(intent);
            print((AlertDialog) ShadowAlertDialog.getLatestDialog());
        }
        System.out.println("Licence: " + launcher.licensingManager.getLicenseState());
        System.out.println("Screen: [" + settingsButton(launcher).getText() + "]");
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}

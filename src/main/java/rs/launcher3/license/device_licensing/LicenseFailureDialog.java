/*
 * Shows a license failure dialog whose only button stays disabled, and which cannot be cancelled,
 * until a delay has passed. showDialog builds and shows the dialog, creates a Handler on the main
 * looper, and then starts a Timer. The timer task runs on the Timer's own thread and only posts a
 * message, so the handler enables the button and cancellation on the UI thread. mHandler must be
 * assigned before any timer fires, because the task uses it.
 */
package rs.launcher3.license.device_licensing;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import rs.launcher3.R;

public class LicenseFailureDialog {


    Context context;
    private AlertDialog licenseFailureDialog;
    private Timer timer;
    private Handler mHandler;
    /**
     * Default delay in milliseconds, so 10_000 is ten seconds.
     */
    private long defaultTimerDelay = 10_000;



    public LicenseFailureDialog(Context context){
        this.context = context;
    }

    public void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.license_failure_title)
                .setMessage(R.string.license_failure_body);
        builder.setPositiveButton(R.string.accept_license, (dialog, which) -> {licenseFailureDialog.dismiss();});
        licenseFailureDialog = builder.create();
        licenseFailureDialog.setCancelable(false);
        licenseFailureDialog.show();
        // getButton is called after show(), and the button starts disabled.
        licenseFailureDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        TextView messageView = licenseFailureDialog.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                licenseFailureDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                licenseFailureDialog.setCancelable(true);
            }};

        // Started only after mHandler is assigned, so the first tick can post its message.
        startDemoTimer();
    }

    public void closeDialog() {
        if (licenseFailureDialog.isShowing()) {
            licenseFailureDialog.dismiss();
        }
    }

    /**
     * Each call creates a new Timer and overwrites the field, so cancelDemoTimer only cancels the
     * most recent one.
     */
    public void startDemoTimer(long delay){
        timer = new Timer();
        timer.schedule(createTimerTask(), delay);
    }

    public void startDemoTimer(){
        timer = new Timer();
        timer.schedule(createTimerTask(), defaultTimerDelay);
    }

    /**
     * Cancelling before the delay ends means the button stays disabled.
     */
    public void cancelDemoTimer(){
        timer.cancel();
    }

    private TimerTask createTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                // handleMessage ignores the message code and always enables the button and
                // cancellation.
                mHandler.sendMessage(mHandler.obtainMessage(1));
            }
        };
    }
}

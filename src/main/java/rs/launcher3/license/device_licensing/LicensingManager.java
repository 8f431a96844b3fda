/*
 * Decides whether this device is licensed by asking a remote verification endpoint, and keeps the
 * result both in memory and in the LicenseDBHelper table. The constructor registers a connectivity
 * receiver and builds a DeviceLicense from the device serial, manufacturer and model. When the
 * network connects, the receiver runs checkVerifyDevice; on any other network state it marks the
 * device not licensed and restarts the Launcher with an exit flag. A demo timer, whose begin and
 * end milliseconds are stored in the table, runs the check again when it fires. A failed check, or
 * an unlicensed device, also calls finishActivities.
 */
package rs.launcher3.license.device_licensing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.DeviceManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import rs.cc.license.device_licensing.DeviceLicense;
import rs.launcher3.Launcher;
import rs.launcher3.license.LicenseDBHelper;

public class LicensingManager {

    /**
     * LICENSE_UNKNOWN is the starting state until a check or a disconnect sets another one.
     */
    public enum LicenseStates{
        LICENSED, NOT_LICENSED, LICENSE_UNKNOWN
    }


    DeviceLicense deviceLicense = new DeviceLicense();


    private LicenseStates licenseState = LicenseStates.LICENSE_UNKNOWN;
    private Context appContext;
    public LicenseDBHelper licenseDBHelper;
    private Timer timer;

    /**
     * Set only by the receiver; checkVerifyDevice returns at once while this is false, so no check
     * runs before the first connected broadcast.
     */
    public boolean connectionState = false;
    IntentFilter verifyFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    private BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Извлекаем состояние сети из Intent
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // Проверяем, подключено ли устройство к сети
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                connectionState = true;
                checkVerifyDevice();
            } else {
                // Any broadcast without CONNECTED network info, including one with no network
                // info, stores NOT_LICENSED and restarts the Launcher.
                licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE, LicenseDBHelper.NOT_LICENSED);
                setLicenseState(LicenseStates.NOT_LICENSED);
                connectionState = false;
                finishActivities();
            }
        }
    };

    private boolean timerRunning = false;

    public LicensingManager(Context context){
        appContext = context;
        context.registerReceiver(verifyReceiver, verifyFilter);
        // On Urovo devices the serial is taken from the device id, then from TIDSN if that is
        // empty; any exception resets it to "unknown".
        String serialUrovo = "unknown";
        if (Launcher.getInstance().IS_UROVO) {
            try {
                serialUrovo = new DeviceManager().getDeviceId();
                if (serialUrovo == null || serialUrovo.isEmpty())
                    serialUrovo = new DeviceManager().getTIDSN();
            } catch (Exception ex) {
                serialUrovo = "unknown";
            }
        }

        // If no usable serial was found, API 26 and above try Build.getSerial and fall back to
        // Build.SERIAL if it throws; below API 26 the value stays as it is, which may be
        // "unknown".
        if (serialUrovo == null || serialUrovo.isEmpty() || serialUrovo.equalsIgnoreCase("unknown"))
        {
            if (Build.VERSION.SDK_INT >= 26)
            {
                try {
                    serialUrovo = Build.getSerial();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    serialUrovo = Build.SERIAL;
                }
            }
        }

        // The uuid string of this DeviceLicense is what checkVerifyDevice sends as the id
        // parameter.
        deviceLicense.createDeviceLicense(serialUrovo, Build.MANUFACTURER, Build.MODEL);
        licenseDBHelper = new LicenseDBHelper(context);
    }

    public void setLicenseState(LicenseStates state){
        licenseState = state;
    }

    public LicenseStates getLicenseState(){
        return licenseState;
    }

    public void checkVerifyDevice(){
        if (!connectionState)
            return;
        if(Launcher.getInstance().IS_MEFERI) return;
        // The request runs on a new thread because Android forbids network calls on the main
        // thread.
        Thread t = new Thread( () ->{
            try {
                // The server base URL comes from a system property, with a default, and the device
                // uuid is appended as the id query parameter.
                URL obj = new URL(System.getProperty("rs.license.server", "https://check-device.licensing.example") + "/verify/check?id=" + deviceLicense.getDeviceUuidString());
                HttpURLConnection connect = (HttpURLConnection) obj.openConnection();
                // Connect and read each time out after 3 seconds; a timeout throws and is caught
                // below, leaving the stored state unchanged.
                connect.setConnectTimeout(3000);
                connect.setReadTimeout(3000);

                int responseCode = connect.getResponseCode();

                // On 404 the uuid header is stored only if it is non-empty and not the literal
                // "null", and the device is then marked not licensed.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Проверка на 404 ошибку - устройство не найдено
                    String uuid = connect.getHeaderField("uuid");
                    if(uuid != null && !uuid.isEmpty() && !uuid.equals("null"))
                        licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE_UUID, uuid);
                    licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE, LicenseDBHelper.NOT_LICENSED);
                    setLicenseState(LicenseStates.NOT_LICENSED);
                    finishActivities();
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Код 200 - проверка что устройство привязано
                    // Получение заголовка содержащего uuid
                    String uuid = connect.getHeaderField("uuid");
                    if(uuid == null || uuid.isEmpty()){

                    }

                    // A header uuid equal to the stored uuid makes the device licensed and stops
                    // the demo timer; a different uuid makes it not licensed. Response codes other
                    // than 200 and 404 change no state.
                    if(uuid.equals(licenseDBHelper.getValueByName(LicenseDBHelper.LICENSE_UUID))){
                        // Устройство привязано к продукту
                        // Обновляем поле в датабейсе licensed
                        setLicenseState(LicenseStates.LICENSED);
                        licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE, LicenseDBHelper.LICENSED);
                        cancelDemoTimer();
                    } else {
                        // На устройстве прописан другой uuid
                        licenseDBHelper.updateValueByName(LicenseDBHelper.LICENSE, LicenseDBHelper.NOT_LICENSED);
                        setLicenseState(LicenseStates.NOT_LICENSED);
                        finishActivities();
                    }
                }

                // Runs after either branch and after any other response code, but not when an
                // exception was thrown.
                Launcher.getInstance().updateLicenseDataPresenter();

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
    }

    /**
     * Also stores the window; for example, starting at 1,000,000 ms with a 300,000 ms delay stores
     * begin 1,000,000 and end 1,300,000.
     */
    public void startDemoTimer(long delay){
        timer = new Timer();
        timer.schedule(createTimerTask(), delay);
        timerRunning = true;
        setTimerPref(System.currentTimeMillis(), System.currentTimeMillis() + delay);
    }

    public void startDemoTimer(){
        timer = new Timer();
        // The default demo window is 300,000 ms, which is five minutes.
        timer.schedule(createTimerTask(), 300_000);
        timerRunning = true;
        setTimerPref(System.currentTimeMillis(), System.currentTimeMillis() + 300_000);
    }

    /**
     * Clears the flag even when no timer exists; the stored begin and end values are not cleared
     * here.
     */
    public void cancelDemoTimer(){
        timerRunning = false;
        if(timer != null){
            timer.cancel();
        }
    }

    public boolean isTimerRunning(){
        return timerRunning;
    }

    /**
     * The task runs on the Timer thread: it clears the flag and the stored window, then runs the
     * check, which returns early when offline.
     */
    private TimerTask createTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                timerRunning = false;
                clearTimerPref();
                checkVerifyDevice();
            }
        };
    }

    /**
     * Brings the Launcher to the front, clearing the activities above it, with an EXIT extra;
     * NEW_TASK is needed because appContext may not be an Activity.
     */
    public void finishActivities(){
        Intent intent = new Intent(appContext, Launcher.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        appContext.startActivity(intent);
    }

    /**
     * Sends the device to the home screen by starting a MAIN/HOME intent.
     */
    public void exitApplication(){
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(startMain);
    }


    /**
     * "0" in both rows means no demo window is stored, which matches the values seeded by
     * onCreate.
     */
    public void clearTimerPref(){
        licenseDBHelper.updateValueByName(LicenseDBHelper.DEMO_BEGIN_TIMER, "0");
        licenseDBHelper.updateValueByName(LicenseDBHelper.DEMO_END_TIMER, "0");
    }

    /**
     * The times are stored as decimal strings of epoch milliseconds.
     */
    public void setTimerPref(long begin, long end){
        licenseDBHelper.updateValueByName(LicenseDBHelper.DEMO_BEGIN_TIMER, String.valueOf(begin));
        licenseDBHelper.updateValueByName(LicenseDBHelper.DEMO_END_TIMER, String.valueOf(end));

    }
}

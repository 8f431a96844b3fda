/*
 * Stand-in for the Urovo device SDK (android.device.DeviceManager), which only Urovo devices
 * carry. The device is not rebuilt: ids come from the serial Android reports, and the status bar
 * switch is only remembered.
 */
package android.device;

import android.os.Build;

public class DeviceManager {
    private static boolean statusBarEnabled = true;

    public String getDeviceId() {
        return Build.SERIAL;
    }

    public String getTIDSN() {
        return Build.SERIAL;
    }

    public void enableStatusBar(boolean enable) {
        statusBarEnabled = enable;
    }
}

/*
 * Packs a device's serial, vendor, model and a fixed product name into Java properties text, then
 * returns it Base64-encoded and keeps it in deviceUuidString.
 */
package rs.cc.license.device_licensing

import android.os.Build

import java.io.IOException
import java.io.StringWriter
import java.util.Base64
import java.util.Properties

class DeviceLicense {
    private val appName = "rslauncher3"



    var serial = ""
    var manufacture = ""
    var model = ""

    var deviceUuidString = ""
        private set

    fun  createDeviceLicense(serial: String, manufacture: String, model: String): String{
        this.serial = serial
        this.manufacture = manufacture
        this.model = model
        val propsToBeSaved = Properties()

        propsToBeSaved.setProperty("serial",this.serial)
        propsToBeSaved.setProperty("vendor", this.manufacture)
        propsToBeSaved.setProperty("product", this.appName)
        propsToBeSaved.setProperty("model", this.model)

        try {
            val output = StringWriter()
            // Properties.store also writes a timestamp comment line, so the same inputs give a
            // different string on each call.
            propsToBeSaved.store(output, "store")

            // java.util.Base64 needs API 26; below it the fields are still set, deviceUuidString
            // keeps its previous value and the empty string is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                deviceUuidString = Base64.getEncoder().encodeToString(output.buffer.toString().toByteArray())
                return deviceUuidString
            }
        }
        catch (ex:IOException){
            ex.printStackTrace()
        }

        return ""
    }
}

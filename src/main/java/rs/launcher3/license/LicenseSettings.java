/*
 * Names a preferences file and the key for recording license agreement acceptance.
 */
package rs.launcher3.license;

import android.content.SharedPreferences;

public class LicenseSettings {

    SharedPreferences licenseSettings;

    public static final String LICENSE_SETTINGS = "license_settings";
    public static final String LICENSE_ACCEPTED = "license_agreement_accepted";

}

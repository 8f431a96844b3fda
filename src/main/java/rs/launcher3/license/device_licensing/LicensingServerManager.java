/*
 * Declares an empty class with no fields or methods.
 */
package rs.launcher3.license.device_licensing;

public class LicensingServerManager {

}

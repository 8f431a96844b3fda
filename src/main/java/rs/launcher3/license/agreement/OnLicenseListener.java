/*
 * Callbacks the agreement dialog invokes on accept or reject.
 */
package rs.launcher3.license.agreement;

public interface OnLicenseListener {

    public void acceptLicense();
    public void rejectLicense();
}

/*
 * Shows a non-cancelable license agreement dialog whose two buttons forward to an
 * OnLicenseListener, so the caller decides what accepting or rejecting means. showDialog must run
 * before closeDialog, because licenseDialog is only assigned inside showDialog.
 */
package rs.launcher3.license.agreement;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import rs.launcher3.R;

public class LicenseAgreementDialog {

    private Context context;
    private OnLicenseListener licenseListener;
    private AlertDialog licenseDialog;

    public LicenseAgreementDialog(Context context,
                                  OnLicenseListener licenseListener){
        this.context = context;
        this.licenseListener = licenseListener;
    }

    public void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.license_title)
                .setMessage(R.string.license_body);
        builder.setNegativeButton(R.string.reject_license, (dialog, which) -> {licenseListener.rejectLicense();});
        builder.setPositiveButton(R.string.accept_license, (dialog, which) -> {licenseListener.acceptLicense();});
        licenseDialog = builder.create();
        // The dialog cannot be cancelled, so the user can only leave it by pressing one of the two
        // buttons.
        licenseDialog.setCancelable(false);
        licenseDialog.show();
        // The message view is looked up after show(), and the link movement method makes links in
        // the body text tappable.
        TextView messageView = licenseDialog.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void closeDialog(){
        if(licenseDialog.isShowing()){
            licenseDialog.dismiss();
        }
    }
}

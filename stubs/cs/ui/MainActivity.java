/*
 * Stand-in for the maker's base activity (cs.ui.MainActivity), which is not published.
 * It keeps only what the launcher calls: the permission list it asks for and the exit on back.
 */
package cs.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    private String[] requiredPermissions = new String[0];

    protected void setRequiredPermissions(String[] perms) {
        requiredPermissions = perms;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onBackPressed() {
        doExit();
    }

    /** Where a subclass leaves the screen; the base class has nothing of its own to close. */
    protected void doExit() {
    }
}

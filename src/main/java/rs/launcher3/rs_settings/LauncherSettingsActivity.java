/*
 * Hosts the launcher's settings screen: a RecyclerView whose rows come from a SettingsPresenter
 * and its SettingsAdapter. onCreate builds the presenter, attaches the adapter, fills the list and
 * registers the activity on the Launcher singleton. onDestroy clears that registration and then
 * makes two status-bar calls, each guarded so that a failure is ignored. getSettingsActivity
 * recovers this activity from a Context that is either the activity itself or one wrapper around
 * it.
 */
package rs.launcher3.rs_settings;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cs.ui.MainActivity;

import rs.launcher3.Launcher;
import rs.launcher3.R;
import rs.launcher3.rs_settings.settings.SettingsAdapter;
import rs.launcher3.rs_settings.settings.SettingsPresenter;

public class LauncherSettingsActivity extends MainActivity {

    private final String TAG = "LauncherSettingsActivit";
    public SettingsPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The permission list is set before super.onCreate, so it is already in place when the
        // base class's onCreate runs.
        setRequiredPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        super.onCreate(savedInstanceState);
        presenter = new SettingsPresenter(this);
        // The adapter must be attached before getSettings, because the developer-mode row captures
        // it and the toggle rows call notifyDataSetChanged on it.
        presenter.setAdapter(new SettingsAdapter(presenter));
        presenter.getSettings();
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(presenter.adapter);
        setContentView(list);
        // This is cleared again in onDestroy, so the Launcher holds a reference to this activity
        // only while the activity exists.
        Launcher.getInstance().settingsActivity = this;

        Window w = this.getWindow();
        w.setStatusBarColor(ContextCompat.getColor(this, R.color.rs_status_bar_color));
        setTitle(R.string.apps_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Launcher.getInstance().settingsActivity = null;
        Log.d(TAG, "onDestroy: status bar disabled");
        // Exceptions are swallowed so that a failing call does not stop the broadcast below or the
        // rest of onDestroy.
        try {
            Launcher.setUrovoStatusBarEnabled(false);
        } catch (Exception e) {
        }

        try {
            Intent intent = new Intent("com.getac.intent.ACTION_SET_PULLDOWN_ENABLED");
            intent.putExtra("com.getac.intent.EXTRA_STATE", "0");
            this.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    @Override
    protected void doExit() {
        super.doExit();
        finish();
        // This is called after finish so that the closing transition uses these two animations.
        overridePendingTransition(R.anim.nothing, R.anim.rs_bottom_down);
    }
    public static LauncherSettingsActivity getSettingsActivity(Context base) {
        if (base instanceof Launcher) {
            return null;
        } else if (base instanceof LauncherSettingsActivity) {
            return (LauncherSettingsActivity) base;
        } else {
            // Any other context is taken to wrap this activity directly, and only one wrapper
            // layer is removed before the cast.
            return (LauncherSettingsActivity) ((ContextWrapper) base).getBaseContext();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
    @Override
    protected void setRequiredPermissions(String[] perms) {
        super.setRequiredPermissions(perms);
    }
}

/*
 * Hosts only the login fragment, in a plain frame, for events where nothing may be seen before
 * signing in. On login_broadcast it closes the progress dialog, opens MainActivity and finishes,
 * so back does not return to the login. MainActivity starts it when selectHome finds nobody signed
 * in and the event_restricted flag is set.
 */
package net.lanranor.appgrade.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.FrameLayout;

import net.lanranor.R;
import net.lanranor.framework.app.BaseActivity;

/**
 * The login alone, for restricted events; after the login MainActivity opens.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrame = new FrameLayout(this);
        // The frame must have the content_frame id, since fragments are added and switched into
        // that container.
        contentFrame.setId(R.id.content_frame);
        setContentView(contentFrame);
        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second login form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, MainActivity.loginFragment()).commit();
        }
        // Registered for the activity's whole life, from creation to onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver, new IntentFilter("login_broadcast"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RequestsManager sends login_broadcast only from the login's success path, so by now
            // the credentials and person are stored.
            dismissProgressDialog();
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        }
    };
}

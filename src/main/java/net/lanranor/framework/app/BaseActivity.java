/*
 * Gives activities shared helpers: setting the action bar title, showing at most one progress
 * dialog at a time, swapping fragments into the content frame with back-stack support, and hiding
 * or showing an optional banner.
 */
package net.lanranor.framework.app;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.lanranor.R;

/**
 * Base of the app's activities, whose fragments show in the content frame.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Holds the only dialog this activity shows. It is null when none is open.
     */
    private ProgressDialog mProgressDialog;

    public void configureActionBar(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void showProgressDialog(String message) {
        showProgressDialog(message, false);
    }

    public void showProgressDialog(String message, boolean cancelable) {
        // The earlier dialog is dismissed first, so a second call does not leave an unreachable
        // dialog on screen.
        dismissProgressDialog();
        // Indeterminate spinner with no title. When cancelable is false, Back cannot close it.
        mProgressDialog = ProgressDialog.show(this, null, message, true, cancelable);
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field makes a second dismiss a no-op.
            mProgressDialog = null;
        }
    }

    public void switchContent(Fragment fragment) {
        // addToBackStack lets Back return to the fragment that was replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    /**
     * 0 hides the banner, any other value shows it.
     */
    public void setBannerBehavior(int behavior) {
        View banner = findViewById(R.id.banner);
        // Layouts without a banner view are skipped silently.
        if (banner != null) {
            banner.setVisibility(behavior == 0 ? View.GONE : View.VISIBLE);
        }
    }
}

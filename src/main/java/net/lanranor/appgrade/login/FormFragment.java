/*
 * Base for forms sent to the server. While resumed, it listens on form_login_broadcast, closes the
 * progress dialog its subclass opened, and then either calls onSent or shows a toast for the error
 * code. A missing or 0 error counts as success. Subclasses open the dialog and send the request,
 * then override onSent for what follows.
 */
package net.lanranor.appgrade.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import net.lanranor.R;
import net.lanranor.framework.app.ContentFragment;
import net.lanranor.util.ResourceManager;
import net.lanranor.views.Toast;

/**
 * A form sent to the server, whose outcome comes as "form_login_broadcast" with an error code.
 */
public abstract class FormFragment extends ContentFragment {

    /**
     * Called when the server took the form.
     */
    protected void onSent() {
    }

    /**
     * Maps the broadcast error code to a message: 1 is bad credentials, 2 is no connection and 4
     * is an e-mail already used. 0 never reaches here, and any other code, for example 3, gets the
     * generic login error.
     */
    static String getErrorMessage(int error) {
        switch (error) {
            case 1:
                return ResourceManager.getString(R.string.login_error_credentials);
            case 2:
                return ResourceManager.getString(R.string.no_connection_alt);
            case 4:
                return ResourceManager.getString(R.string.login_error_email_used);
            default:
                return ResourceManager.getString(R.string.login_error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the form gets broadcasts only while it is
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFormReceiver, new IntentFilter("form_login_broadcast"));
    }

    @Override
    public void onPause() {
        // Paired with onResume so the receiver is registered only while the form is in front.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFormReceiver);
        super.onPause();
    }

    private final BroadcastReceiver mFormReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getBaseActivity().dismissProgressDialog();
            // A missing extra reads as 0, which counts as success.
            int error = intent.getIntExtra("error", 0);
            if (error == 0) {
                onSent();
            } else {
                Toast.makeText(getActivity(), getErrorMessage(error), Toast.LENGTH_LONG).show();
            }
        }
    };
}

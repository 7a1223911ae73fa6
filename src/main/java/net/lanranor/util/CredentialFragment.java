/*
 * Shows the signed-in participant's credential id as large centred text, with the action bar
 * titled by the credential label.
 */
package net.lanranor.util;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.framework.app.ContentFragment;
import net.lanranor.model.Person;

public class CredentialFragment extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getBaseActivity().configureActionBar(ResourceManager.getString(R.string.login_credential_button));
        TextView credential = new TextView(getActivity());
        credential.setGravity(Gravity.CENTER);
        // setTextSize(float) uses scaled pixels, so 32 follows the user's font size.
        credential.setTextSize(32);
        // This is empty when no person row exists for the unified-login event.
        credential.setText(Person.retrieveMyData(AppgradeApplication.getEventSlugWithUnifiedLogin()).getCredentialId());
        return credential;
    }
}

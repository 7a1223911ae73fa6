/*
 * Lets the user choose to sign in as participant or exhibitor. Each button switches the content to
 * a FormAuthFragment carrying that type. MainActivity shows this screen instead of the plain login
 * form when the login_exhibitor_enable flag is set.
 */
package net.lanranor.appgrade.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import net.lanranor.R;
import net.lanranor.framework.app.ContentFragment;
import net.lanranor.util.ResourceManager;

public class LoginOptionFragment extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getBaseActivity().configureActionBar(ResourceManager.getString(R.string.login_title));
        View view = inflater.inflate(R.layout.fragment_login_option, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.login_participant)
    public void loginAsParticipant() {
        // The type string goes to the server as the type field of the login credentials.
        getBaseActivity().switchContent(FormAuthFragment.newInstance("participant"));
    }

    @OnClick(R.id.login_exhibitor)
    public void loginAsExhibitor() {
        getBaseActivity().switchContent(FormAuthFragment.newInstance("exhibitor"));
    }
}

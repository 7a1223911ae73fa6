/*
 * Shows an e-mail and password form. On the login button it checks that both are filled, hides the
 * keyboard, shows a progress dialog and starts the login request for the slug given by the
 * unified-login rule. The person type comes from the arguments set by newInstance. The answer
 * arrives by local broadcast, which FormFragment and the hosting activity listen for.
 */
package net.lanranor.appgrade.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.util.KeyboardResources;
import net.lanranor.util.ResourceManager;
import net.lanranor.views.Toast;

/**
 * Sign-in with e-mail and password, as a participant unless another person type is given.
 */
public class FormAuthFragment extends FormFragment {

    /**
     * Argument key under which newInstance stores the person type.
     */
    private static final String TYPE = "type";

    @Bind(R.id.form_email) EditText mEmail;
    @Bind(R.id.form_password) EditText mPassword;

    public static FormAuthFragment newInstance(String type) {
        Bundle arguments = new Bundle();
        arguments.putString(TYPE, type);
        FormAuthFragment fragment = new FormAuthFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getBaseActivity().configureActionBar(ResourceManager.getString(R.string.login_title));
        View view = inflater.inflate(R.layout.fragment_form_auth, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.form_login)
    public void login() {
        // The e-mail is trimmed, but the password is sent as typed, so its spaces count.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        // Checked after trimming, so an e-mail of only spaces is rejected here without a request.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(getActivity(), ResourceManager.getString(R.string.login_form_empty), Toast.LENGTH_LONG).show();
            return;
        }
        KeyboardResources.hideKeyboard(getActivity());
        getBaseActivity().showProgressDialog(ResourceManager.getString(R.string.login_loading));
        // A fragment built with the plain constructor, as MainActivity.loginFragment does, has no
        // arguments and signs in as participant.
        String type = getArguments() == null ? "participant" : getArguments().getString(TYPE);
        // With unified login this is the app event's slug, so one account covers every sub-event.
        RequestsManager.login(email, password, type, AppgradeApplication.getEventSlugWithUnifiedLogin());
    }
}

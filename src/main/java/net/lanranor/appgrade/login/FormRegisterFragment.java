/*
 * Edits the signed-in person's profile for one event. The form is filled from the stored person of
 * that event, and save copies each field into a PersonBody and sends it with
 * RequestsManager.editPerson. FormFragment hears the outcome. On success, onSent closes this
 * screen and refreshes the side menu's name and photo. The slug must come through newInstance,
 * since onCreateView reads it from the arguments.
 */
package net.lanranor.appgrade.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.lanranor.R;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.contentmanager.callback.put.jsonbody.PersonBody;
import net.lanranor.model.Person;
import net.lanranor.util.ResourceManager;

public class FormRegisterFragment extends FormFragment {

    /**
     * Event whose stored person is edited and to which the edit is sent.
     */
    private String mEventSlug;
    /**
     * Person loaded when the view is built; save takes the id and type from it, since the form
     * does not edit them.
     */
    private Person mPerson;

    @Bind(R.id.form_name) EditText mName;
    @Bind(R.id.form_info) EditText mInfo;
    @Bind(R.id.form_job_title) EditText mJobTitle;
    @Bind(R.id.form_phone) EditText mPhone;
    @Bind(R.id.form_email) EditText mEmail;
    @Bind(R.id.form_company) EditText mCompany;
    @Bind(R.id.form_available) CheckBox mAvailable;

    public static FormRegisterFragment newInstance(String eventSlug) {
        Bundle arguments = new Bundle();
        arguments.putString("eventSlug", eventSlug);
        FormRegisterFragment fragment = new FormRegisterFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getBaseActivity().configureActionBar(ResourceManager.getString(R.string.login_profile_edit_button));
        View view = inflater.inflate(R.layout.fragment_form_register, container, false);
        ButterKnife.bind(this, view);
        mEventSlug = getArguments().getString("eventSlug");
        // Loaded each time the view is created, so the fields show the stored values again after
        // the view is rebuilt.
        mPerson = Person.retrieveMyData(mEventSlug);
        mName.setText(mPerson.getName());
        mInfo.setText(mPerson.getString("info"));
        mJobTitle.setText(mPerson.getString("job_title"));
        mPhone.setText(mPerson.getString("phone"));
        mEmail.setText(mPerson.getString("mail"));
        mCompany.setText(mPerson.getString("company_name"));
        // The flag is stored as text. Only "1" checks the box; anything else, null included,
        // leaves it unchecked.
        mAvailable.setChecked("1".equals(mPerson.getString("is_available_for_meeting")));
        return view;
    }

    @OnClick(R.id.form_save)
    public void save() {
        PersonBody person = new PersonBody();
        // Id and type come from the stored person rather than the form, so the same record is
        // updated and its type stays unchanged.
        person.id = mPerson.getId();
        person.name = mName.getText().toString();
        person.info = mInfo.getText().toString();
        person.job_title = mJobTitle.getText().toString();
        person.phone = mPhone.getText().toString();
        person.email = mEmail.getText().toString();
        // meta is created together with the body, so company_name can be set without a null check.
        person.meta.company_name = mCompany.getText().toString();
        person.is_available_for_meeting = mAvailable.isChecked();
        person.type = mPerson.getString("type");
        // FormFragment's receiver closes this dialog when the outcome broadcast arrives.
        getBaseActivity().showProgressDialog(ResourceManager.getString(R.string.login_form_sending));
        RequestsManager.editPerson(person, mEventSlug);
    }

    @Override
    protected void onSent() {
        // Pops this form off the back stack, then refreshes the menu header. The cast below
        // requires the fragment to be hosted by MainActivity.
        getFragmentManager().popBackStack();
        ((MainActivity) getActivity()).configureMenuPersonInfo();
    }
}

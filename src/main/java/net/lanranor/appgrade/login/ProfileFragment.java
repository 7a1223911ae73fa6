/*
 * Shows the signed-in participant's profile screen: a header with photo and name, meeting and
 * unread-mail counts, and cards for syncing, editing the profile, showing the credential and
 * leaving a team. onCreate resolves the header colour and database once, and onCreateView binds
 * the views, loads mPerson and builds every section from it. Photo changes run from showChooser
 * through configImageChosen to an upload whose result arrives on "profile_image_broadcast". The
 * three receivers are registered in onResume and unregistered in onPause, so they refresh the
 * screen only while it is in front. Logout goes through a confirmation dialog whose listener
 * chooses where the app goes next, based on flags and on whether the current event is a subevent.
 */
package net.lanranor.appgrade.login;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.appgrade.main.LoginActivity;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.contentmanager.callback.post.jsonbody.NewPerson;
import net.lanranor.database.AppgradeDatabase;
import net.lanranor.framework.app.analytics.Analytics;
import net.lanranor.model.Person;
import net.lanranor.model.Subevent;
import net.lanranor.model.User;
import net.lanranor.navigationmanager.NavigationManager;
import net.lanranor.util.ColorUtils;
import net.lanranor.util.CredentialFragment;
import net.lanranor.util.ImagePickerFragment;
import net.lanranor.util.Reachability;
import net.lanranor.util.ResourceManager;
import net.lanranor.views.BorderlessButton;
import net.lanranor.views.PersonCircleImageView;
import net.lanranor.views.Toast;

public class ProfileFragment extends ImagePickerFragment {

	/**
	 * Reloaded by the image and participant receivers; an id of 0 is treated throughout as having
	 * no profile, which hides the photo, profile button and counts.
	 */
	private Person mPerson;
	private int mMainColor;
	private View mProfileView;
	private Context mContext;
	private static final int PERMS_REQUEST_CODE = 200;
	/**
	 * Evaluated once when the fragment is built, while configImageChosen, the edit button and
	 * mProfileImageReceiver read the unified-login slug again at the time they run.
	 */
	private String mEventSlug = AppgradeApplication.getEventSlugWithUnifiedLogin();
	private AppgradeDatabase mDatabase;
	/**
	 * Used as the screen name both for trackPage and for every click event sent from this screen.
	 */
	private String mScreenName = "Profile";
	
	String[] mPermissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
	
	@Bind(R.id.profile_title)
	TextView mProfileTitle;

	@Bind(R.id.profile_photo)
	PersonCircleImageView mProfilePhoto;

	@Bind(R.id.profile_name)
	TextView mProfileName;

	@Bind(R.id.profile_layout_agenda)
	LinearLayout mProfileAgendaButton;

	@Bind(R.id.profile_agenda_title)
	TextView mProfileCalendarTitle;

	@Bind(R.id.profile_agenda_count)
	TextView mProfileAgendaCount;

	@Bind(R.id.profile_layout_message)
	LinearLayout mProfileMessageButton;

	@Bind(R.id.profile_mail_title)
	TextView mProfileMailTitle;

	@Bind(R.id.profile_mail_unread)
	TextView mProfileMailUnreadCount;

	@Bind(R.id.profile_layout_user_accredited)
	LinearLayout mProfileUserAccreditedView;

	@Bind(R.id.profile_layout_user_view)
	LinearLayout mProfileUserView;

	@Bind(R.id.profile_button_logout)
	BorderlessButton mProfileButtonLogout;

	@Bind(R.id.profile_icon)
	ImageView mProfileIcon;

	@OnClick(R.id.profile_button_logout)
	public void logoutOnClickListener() {
		// The click event is logged before the confirmation dialog opens, so it is sent even when
		// the user then cancels.
		Analytics.sendClickEvent(mScreenName, "Logout", mPerson.getEntity(), mPerson.getId());
		logout();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		trackPage(mScreenName,"ProfileFragment","ProfileFragment");
		// Resolved once per fragment and reused for the header background and for all three button
		// backgrounds.
		mMainColor = ResourceManager.getColor(R.color.main_bar_color, AppgradeApplication.getCurrentEventSlug());
		mDatabase = AppgradeDatabase.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		// Kept for the toasts shown from the receivers.
		mContext = container.getContext();
		getBaseActivity().configureActionBar(ResourceManager.getString(R.string.profile_title));
		mProfileView = mInflater.inflate(R.layout.fragment_profile, container, false);
		// Must come before configureTextFields and every later step, since they all write to bound
		// views.
		ButterKnife.bind(this, mProfileView);

		mProfileView.findViewById(R.id.profile_layout_header).setBackgroundColor(mMainColor);
		mLinearLayoutInformation = mProfileView.findViewById(R.id.linearLayoutInformation);

		configureTextFields();
		 
		if (AppgradeApplication.isAppContainer()) {
			getBaseActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getBaseActivity().getSupportActionBar().setHomeButtonEnabled(false);
		}

		// Has to be loaded before the steps below, because each of them checks mPerson.getId().
		mPerson = Person.retrieveMyData(mEventSlug);
		showMeetingMessagesCount();

		setProfileImage();
		setPersonName();
		configViewMyProfileButton();
		configAgendaMessageButtons();
		addInfoCard();
		// The team card appears only when the user has a non-zero team id and leaving is not
		// disabled for the app's own event slug.
		if(User.getTeamId() != 0 && !ResourceManager.getFlag("team_leave_disable", AppgradeApplication.getAppEventSlug())){
			addTeamCard();
		}

		return mProfileView;
	}

	private void configureTextFields() {
		mProfileTitle.setText(ResourceManager.getString(R.string.login_profile_open_button));
		mProfileCalendarTitle.setText(ResourceManager.getString(R.string.calendar_title));
		mProfileMailTitle.setText(ResourceManager.getString(R.string.mail_title));
		mProfileButtonLogout.setText(ResourceManager.getString(R.string.login_logout_button));
	}

	/**
	 * Also called again by mProfileImageReceiver after an upload; when there is no logged-in
	 * person with an id, the whole accredited section is hidden instead.
	 */
	private void setProfileImage() {

		if (User.isLoggedIn(mEventSlug) && mPerson.getId() != 0) {

			mProfilePhoto.setVisibility(View.VISIBLE);
			// One placeholder covers loading, failure and an empty URI, so a person with no photo
			// sees the add-picture icon.
			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.icon_add_picture)
					.showImageOnLoading(R.drawable.icon_add_picture).showImageForEmptyUri(R.drawable.icon_add_picture)
					.cacheInMemory(true).cacheOnDisk(true).build();

			ImageLoader.getInstance().displayImage(mPerson.getPhoto(), mProfilePhoto, options);

			//update actionbar
			getBaseActivity().invalidateOptionsMenu();
			// showChooser lets the user pick an image, which is then handed to configImageChosen.
			mProfilePhoto.setOnClickListener(view -> showChooser());
		} else {
			mProfileUserAccreditedView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Every menu item is hidden while this screen is shown.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
	}


	@Override
	protected void configImageChosen(Bitmap bitmap) {
		// The progress dialog stays up until mProfileImageReceiver dismisses it when the upload
		// result is broadcast.
		getBaseActivity().showProgressDialog(ResourceManager.getString(R.string.login_form_send_image));
		String eventSlug = AppgradeApplication.getEventSlugWithUnifiedLogin();
		RequestsManager.uploadImage(bitmap, "person", Long.valueOf(User.getParticipantId(eventSlug)), eventSlug);
	}

	private void configAgendaMessageButtons() {

		// Each view gets its own StateListDrawable, because a Drawable holds state such as bounds
		// and pressed state and should not be shared between views.
		StateListDrawable drawableMessage = new StateListDrawable();
		// The pressed state is added first because StateListDrawable uses the first matching state
		// set, and the empty set added next matches any state.
		drawableMessage.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ColorUtils.darkenColor(mMainColor)));
		drawableMessage.addState(new int[]{}, new ColorDrawable(mMainColor));
		StateListDrawable drawableAgenda = new StateListDrawable();
		drawableAgenda.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ColorUtils.darkenColor(mMainColor)));
		drawableAgenda.addState(new int[]{}, new ColorDrawable(mMainColor));

		mProfileMessageButton.setBackgroundDrawable(drawableMessage);
		mProfileAgendaButton.setBackgroundDrawable(drawableAgenda);

		if (ResourceManager.getFlag("participant_message_disable")) {
			mProfileMessageButton.setVisibility(View.GONE);
		} else {
			mProfileMessageButton.setVisibility(View.VISIBLE);
			mProfileMessageButton.setOnClickListener(view -> NavigationManager.INSTANCE.open(getBaseActivity(), "mail", "mail"));
		}

		if (ResourceManager.getFlag("participant_meeting_disable")) {
			mProfileAgendaButton.setVisibility(View.GONE);
		} else {
			mProfileAgendaButton.setVisibility(View.VISIBLE);
			mProfileAgendaButton.setOnClickListener(view -> NavigationManager.INSTANCE.open(getBaseActivity(), "calendar", "calendar"));
		}
	}

	private void configViewMyProfileButton() {
		mProfileIcon.setImageDrawable(getResources().getDrawable(ResourceManager.getDetailIcon("participant")));

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ColorUtils.darkenColor(mMainColor)));
		drawable.addState(new int[]{}, new ColorDrawable(mMainColor));
		mProfileUserView.setBackgroundDrawable(drawable);

		if (User.isLoggedIn(mEventSlug) && mPerson.getId() != 0) {
			mProfileUserView.setVisibility(View.VISIBLE);
			mProfileUserView.setOnClickListener(view -> {

				// The slug is chosen at click time: the current event in a container app,
				// otherwise the unified-login slug.
				String eventSlug = AppgradeApplication.isAppContainer() ? AppgradeApplication.getCurrentEventSlug() : AppgradeApplication.getEventSlugWithUnifiedLogin();
				Analytics.sendClickEvent(mScreenName, "View My Profile", mPerson.getEntity(), mPerson.getId());
				NavigationManager.INSTANCE.open(getBaseActivity(), "person", User.getParticipantId(eventSlug), eventSlug);

			});
		} else {
			mProfileUserView.setVisibility(View.GONE);
		}
	}

	private void addInfoCard(){
		// The sync text and sync button are always added; the edit and credential buttons depend
		// on the checks below.
		LinearLayout layout = addCard(ResourceManager.getString(R.string.login_info_title));
		addText(layout,getLastSyncDate(), ResourceManager.getString(R.string.login_sync_your_data));
		addButton(layout,R.drawable.icon_sync,R.color.list_section_color, ResourceManager.getString(R.string.login_sync_button),view2 -> {
			// The success branch of mMailUpdatedReceiver dismisses this dialog.
			getBaseActivity().showProgressDialog(ResourceManager.getString(R.string.login_sync_loading), true);
			User.syncData();
		});

		if (User.isLoggedIn(mEventSlug) && mPerson.getId() != 0) {
			addButton(layout,R.drawable.icon_note,R.color.list_section_color, ResourceManager.getString(R.string.login_profile_edit_button),view2 -> {

				// Editing needs a connection; offline, only a toast is shown and the screen stays.
				if (Reachability.isConnected()) {
					getBaseActivity().switchContent(FormRegisterFragment.newInstance(AppgradeApplication.getEventSlugWithUnifiedLogin()));
				} else {
					Toast.makeText(getBaseActivity(), ResourceManager.getString(R.string.no_connection_alt), Toast.LENGTH_LONG).show();
				}
			});
		}

		// Needs all three: a logged-in user, a non-empty credential id, and the credential flag
		// enabled.
		if (User.isLoggedIn(mEventSlug) && !TextUtils.isEmpty(mPerson.getCredentialId()) && ResourceManager.getFlag("login_credential_id_enable")) {
			addButton(layout,R.drawable.icon_description,R.color.list_section_color, ResourceManager.getString(R.string.login_credential_button),view2 -> {
				getBaseActivity().switchContent(new CredentialFragment());
			});
		}
	}

	private void addTeamCard() {
		LinearLayout layout = addCard(ResourceManager.getString(R.string.lead_my_team));
		addText(layout, "", ResourceManager.getString(R.string.lead_team_exit_description));
		addButton(layout, R.drawable.icon_reject, R.color.list_section_color, ResourceManager.getString(R.string.lead_team_exit_title), view1 -> {
			showExitTeamDialog();
		});
	}

	private void showExitTeamDialog() {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// On confirm, the team update is sent, this screen is popped and MainActivity switches to
		// home; the cast assumes the host activity is MainActivity.
		builder.setTitle(ResourceManager.getString(R.string.lead_team_exit_title))
				.setMessage(ResourceManager.getString(R.string.lead_team_exit_msg))
				.setPositiveButton(ResourceManager.getString(R.string.lead_team_exit_confirm), (di, i) -> {
					removePersonFromTeam();
					getFragmentManager().popBackStack();
					((MainActivity)getActivity()).selectHome();
					di.dismiss();
				})
				.setNegativeButton(ResourceManager.getString(R.string.cancel), (di, i) -> di.dismiss());
		builder.show();
	}

	private void removePersonFromTeam() {
		NewPerson personMap = new NewPerson();
		// The person id is narrowed from long to int to fit the request body.
		personMap.id = (int)mPerson.getId();
		// Team 0 is the same value the team-card check in onCreateView treats as belonging to no
		// team.
		personMap.team = 0;
		RequestsManager.createOrUpdatePerson(personMap);
	}

	/**
	 * If several cards contain a textViewTitle, findViewById returns the first match in the tree,
	 * and the info card is added before the team card.
	 */
	public void updateSyncDateView() {
		TextView textView = mProfileView.findViewById(R.id.textViewTitle);
		textView.setText(getLastSyncDate());
	}

	/**
	 * A stored value of 0 means no sync has happened; otherwise the date is formatted with the
	 * localized complete-date pattern and the device locale and appended after the last-update
	 * label and a space.
	 */
	private String getLastSyncDate() {
		long lastSyncDate = User.getLastSyncDate();
		String lastSync;
		if (lastSyncDate == 0) {
			lastSync = ResourceManager.getString(R.string.login_sync_never_updated);
		} else {
			String stringDate = new SimpleDateFormat(ResourceManager.getString(R.string.date_format_complete), Locale.getDefault()).format(new Date(lastSyncDate));
			lastSync = ResourceManager.getString(R.string.login_sync_last_update) + " " + stringDate;
		}
		return lastSync;
	}

	private void setPersonName() {
		// With id 0 the name view keeps its layout text; otherwise the name is upper-cased with
		// the device locale.
		if (mPerson.getId() != 0) {
			String name = mPerson.getName();
			mProfileName.setText(name.toUpperCase(Locale.getDefault()));
		}
	}

	private void showMeetingMessagesCount() {
		// Counts are shown only for a logged-in person with an id; they are refreshed after each
		// successful sync.
		if (User.isLoggedIn(mEventSlug) && mPerson.getId() != 0) {

			// The current time in milliseconds is passed as the reference point for counting
			// appointments.
			int appointmentCount = mDatabase.countMeetingAppointment(Calendar.getInstance().getTimeInMillis(), mEventSlug);
			// Only a count of exactly 1 takes the singular string; 0 and 2 both take the plural
			// one, e.g. 2 is formatted into the plural appointment text.
			String appointmentText = appointmentCount == 1 ? String.format(ResourceManager.getString(R.string.quantity_appointment_singular), appointmentCount) : String.format(ResourceManager.getString(R.string.quantity_appointment_plural), appointmentCount);
			mProfileAgendaCount.setText(appointmentText);

			int mailCount = mDatabase.countUnreadMailsWithPerson(mEventSlug);
			String mailText = mailCount == 1 ? String.format(ResourceManager.getString(R.string.quantity_unread_mail_singular), mailCount) : String.format(ResourceManager.getString(R.string.quantity_unread_mail_plural), mailCount);
			mProfileMailUnreadCount.setText(mailText);
		}
	}

	private void logout() {
		// The negative button has no listener, so choosing it only closes the dialog.
		new AlertDialog.Builder(getActivity())
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setTitle(ResourceManager.getString(R.string.login_logout_confirm_title))
				.setMessage(ResourceManager.getString(R.string.login_logout_confirm_description))
				.setPositiveButton(android.R.string.yes, new PositiveOnClickListener())
				.setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * User.logout runs first, and then one of three destinations is chosen: with unified login
	 * enabled for the app event, or with the event restricted, a subevent goes back to its parent
	 * event and any other event opens LoginActivity; otherwise the login form replaces this
	 * screen.
	 */
	private class PositiveOnClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			User.logout();

			if (ResourceManager.getFlag("event_unified_login_enable", AppgradeApplication.getAppEventSlug())) {
				if (isSubevent()) {
					changeToParentEvent();
				} else {
					changeToLoginActivity();
				}
			} else if (ResourceManager.getFlag("event_restricted")) {
				if (isSubevent()) {
					changeToParentEvent();
				} else {
					changeToLoginActivity();
				}
			} else {
				changeToLoginFragment();
			}
		}

		private void changeToLoginFragment() {
			// This screen is popped off the back stack before the login content replaces it.
			getActivity().getSupportFragmentManager().popBackStack();

			if (ResourceManager.getFlag("login_exhibitor_enable")) {
				getBaseActivity().switchContent(new LoginOptionFragment());
			} else {
				getBaseActivity().switchContent(new FormAuthFragment());
			}

			// Other listeners learn through this local broadcast that the login state has changed.
			LocalBroadcastManager.getInstance(AppgradeApplication.getContext()).sendBroadcast(new Intent("login_broadcast"));
		}

		private void changeToLoginActivity() {
			Intent intent = new Intent().setClass(getActivity(), LoginActivity.class);
			// NEW_TASK with CLEAR_TASK removes the existing activities, so Back cannot return to
			// the logged-out screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}

		private void changeToParentEvent() {
			// For a restricted app event, LoginActivity is started and the parent event is
			// prepared without a notification; otherwise only the event change is prepared.
			if (ResourceManager.getFlag("event_restricted", AppgradeApplication.getAppEventSlug())) {
				changeToLoginActivity();

				((MainActivity) getBaseActivity()).prepareToChangeEventWithoutNotification(getParentEventSlug());

			} else {
				((MainActivity) getBaseActivity()).prepareToChangeEvent(getParentEventSlug());
			}
		}

		private String getParentEventSlug() {
			// The parent slug is read from the Subevent record stored under the current event
			// slug.
			return Subevent.retrieveData(AppgradeApplication.getCurrentEventSlug()).getEventSlug();
		}

		private boolean isSubevent() {
			// A subevent is any current event whose slug differs from the app's own event slug.
			return !AppgradeApplication.getCurrentEventSlug().equals(AppgradeApplication.getAppEventSlug());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means broadcasts sent while the screen is
		// paused are not received.
		getBaseActivity().setBannerBehavior(0);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mProfileImageReceiver, new IntentFilter("profile_image_broadcast"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mParticipantReceiver, new IntentFilter("participant_finish"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMailUpdatedReceiver, new IntentFilter("mail_broadcast"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProfileImageReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mParticipantReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMailUpdatedReceiver);
		super.onPause();
	}

	/**
	 * Triggered by "participant_finish": it reloads the person and rebuilds only the view-profile
	 * button.
	 */
	private BroadcastReceiver mParticipantReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPerson = Person.retrieveMyData(mEventSlug);
			configViewMyProfileButton();
		}
	};

	private BroadcastReceiver mMailUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String message;
			// A missing "success" extra defaults to false, so it is reported as a failed sync.
			boolean success = intent.getBooleanExtra("success", false);

			if (success) {
				// On success the sync time is stored before updateSyncDateView reads it back, and
				// the counts are recomputed.
				User.saveSyncDate();
				getBaseActivity().dismissProgressDialog();
				message = ResourceManager.getString(R.string.login_sync_success);
				updateSyncDateView();
				showMeetingMessagesCount();
			} else {
				message = ResourceManager.getString(R.string.login_sync_failure);
			}

			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
		}
	};

	private BroadcastReceiver mProfileImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getBaseActivity().dismissProgressDialog();

			// Unlike the mail receiver, a missing "success" extra defaults to true here, so it
			// counts as a successful upload.
			boolean success = intent.getBooleanExtra("success", true);
			if (success) {
				// The person is reloaded with the current unified-login slug, not mEventSlug,
				// before the photo and the menu person info are refreshed.
				mPerson = Person.retrieveMyData(AppgradeApplication.getEventSlugWithUnifiedLogin());
				setProfileImage();
				((MainActivity) getActivity()).configureMenuPersonInfo();
			} else {
				Toast.makeText(mContext, ResourceManager.getString(R.string.login_photo_error), Toast.LENGTH_LONG).show();
			}
		}
	};
}

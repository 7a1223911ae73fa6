/*
 * Main screen with a drawer menu. The first entry shows home: the profile when someone is signed
 * in, otherwise the login. The other entries open the calendar, mail and sub-event lists through
 * NavigationManager. The drawer header shows the name and photo of the person for the
 * unified-login slug, and it is refreshed after a login, a profile edit or an event change. Each
 * creation also starts a download of the app event's sub-events. If the event is restricted and
 * nobody is signed in, it hands over to LoginActivity and finishes.
 */
package net.lanranor.appgrade.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.lanranor.AppgradeApplication;
import net.lanranor.R;
import net.lanranor.appgrade.login.FormAuthFragment;
import net.lanranor.appgrade.login.LoginOptionFragment;
import net.lanranor.appgrade.login.ProfileFragment;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.framework.app.BaseActivity;
import net.lanranor.model.Person;
import net.lanranor.model.User;
import net.lanranor.navigationmanager.NavigationManager;
import net.lanranor.util.ResourceManager;

/**
 * Home and a side menu whose header shows the person.
 */
public class MainActivity extends BaseActivity {

    /**
     * Entity names for menu positions 1 to 3. Position 0 is home, hence the offset of one in the
     * click handler.
     */
    private static final String[] MENU_ENTITIES = {"calendar", "mail", "subevent"};

    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView menu = findViewById(R.id.menu_list);
        // Labels must follow the order of MENU_ENTITIES after the first one: profile, then
        // calendar, mail and sub-event.
        menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{
                ResourceManager.getString(R.string.profile_title), ResourceManager.getString(R.string.calendar_title),
                ResourceManager.getString(R.string.mail_title), ResourceManager.getString(R.string.subevent_title)}));
        menu.setOnItemClickListener((parent, view, position, id) -> {
            mDrawerLayout.closeDrawers();
            if (position == 0) {
                selectHome();
            } else {
                // Example: position 2 opens MENU_ENTITIES[1], "mail", passed both as the entity
                // and as the second argument.
                NavigationManager.INSTANCE.open(this, MENU_ENTITIES[position - 1], MENU_ENTITIES[position - 1]);
            }
        });
        // Filled right away from stored data, before any network answer.
        configureMenuPersonInfo();
        // Listening from creation until onDestroy lets a login made in this activity's login form
        // update the header and home.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginReceiver, new IntentFilter("login_broadcast"));

        // The result is ignored; the download only refreshes the stored sub-events of the app
        // event.
        RequestsManager.download("subevent", AppgradeApplication.getAppEventSlug(), success -> {});
        // On recreation the fragment manager restores the shown fragment, so home is selected only
        // on a fresh start.
        if (savedInstanceState == null) {
            selectHome();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate opens the drawer.
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared with LoginActivity so both screens pick the same login: the type choice when
     * exhibitor login is enabled, otherwise the form that signs in as participant.
     */
    public static Fragment loginFragment() {
        return ResourceManager.getFlag("login_exhibitor_enable") ? new LoginOptionFragment() : new FormAuthFragment();
    }

    /**
     * Shows the profile, or the login while nobody is signed in (LoginActivity in a restricted event).
     */
    public void selectHome() {
        boolean loggedIn = User.isLoggedIn(AppgradeApplication.getEventSlugWithUnifiedLogin());
        // selectHome also runs after a login broadcast and an event change, so moving to a
        // restricted event while signed out leads to LoginActivity.
        if (!loggedIn && ResourceManager.getFlag("event_restricted")) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        // Clears the whole back stack so the new home is the only screen left.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.content_frame, loggedIn ? new ProfileFragment() : loginFragment()).commit();
    }

    public void configureMenuPersonInfo() {
        // Uses the unified-login slug, the same one that decides whether someone is signed in.
        Person person = Person.retrieveMyData(AppgradeApplication.getEventSlugWithUnifiedLogin());
        ((TextView) findViewById(R.id.menu_name)).setText(person.getName());
        // The participant icon stands in for an empty URL, a failed load and the time while
        // loading.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon_detail_participant)
                .showImageOnFail(R.drawable.icon_detail_participant).showImageOnLoading(R.drawable.icon_detail_participant).build();
        ImageLoader.getInstance().displayImage(person.getPhoto(), (ImageView) findViewById(R.id.menu_photo), options);
    }

    /**
     * The new slug is stored first, because both the header and selectHome read it back through
     * getEventSlugWithUnifiedLogin.
     */
    public void prepareToChangeEvent(String eventSlug) {
        prepareToChangeEventWithoutNotification(eventSlug);
        configureMenuPersonInfo();
        selectHome();
    }

    /**
     * Only saves the slug; the caller must refresh the menu and home itself if it needs to.
     */
    public void prepareToChangeEventWithoutNotification(String eventSlug) {
        AppgradeApplication.setCurrentEventSlug(eventSlug);
    }

    private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            configureMenuPersonInfo();
            // Checked again because the current event's slug may differ from the one the login was
            // made for.
            if (User.isLoggedIn(AppgradeApplication.getEventSlugWithUnifiedLogin())) {
                selectHome();
            }
        }
    };
}

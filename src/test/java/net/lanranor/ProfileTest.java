/*
 * Drives sign-in, the profile screen and its actions through the UI against the server that
 * Harness starts: login validation, restricted-event login via LoginActivity, data sync, profile
 * edit, navigation buttons, leaving a team, sign-out paths and photo upload. Helpers fill and
 * submit the login form, wait for a toast by its string resource, and click by visible text
 * anywhere under content_frame, confirming any AlertDialog that opens. Calling signIn() before
 * launch() makes the activity start signed in, and stopping mServer mid-test drives the failure
 * paths.
 */
package net.lanranor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.*;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.net.*;
import java.util.*;

import net.lanranor.appgrade.login.*;
import net.lanranor.appgrade.main.*;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.model.*;
import net.lanranor.util.ResourceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends Harness {

    /**
     * Works on any activity that holds the login form, so it serves both MainActivity and
     * LoginActivity.
     */
    private static void submitLogin(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.form_email)).setText(email);
        ((EditText) activity.findViewById(R.id.form_password)).setText(password);
        activity.findViewById(R.id.form_login).performClick();
    }

    /**
     * Polls because the result toast comes from asynchronous work; it compares the latest toast
     * with the resolved string.
     */
    private static void waitForToast(int message) throws Exception {
        waitFor(() -> ResourceManager.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Clicks the view that shows this text, then the positive button of the dialog that opens.
     */
    private static void click(View view, String text) {
        // contentEquals compares characters, so styled text matches too; every matching view in
        // the tree is clicked, not just the first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            click(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * Limited to content_frame, so entries of the side menu with the same text are never clicked.
     */
    private void click(String text) {
        click(mActivity.findViewById(R.id.content_frame), text);
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordsAndHidesTheProfile() throws Exception {
        launch();
        // Signed out, the profile hides both the accredited and the user-view sections.
        mActivity.switchContent(new ProfileFragment());
        idle();
        assertEquals(View.GONE, mActivity.findViewById(R.id.profile_layout_user_accredited).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.profile_layout_user_view).getVisibility());
        mActivity.onBackPressed();
        // Back from the profile leads to the login form.
        assertTrue(content() instanceof FormAuthFragment);

        submitLogin(mActivity, "ada@lanranor.net", "");
        // An empty password is refused locally with its own toast.
        waitForToast(R.string.login_form_empty);
        submitLogin(mActivity, "ada@lanranor.net", "wrong");
        waitForToast(R.string.login_error_credentials);
        // A wrong password gives the credentials toast and leaves the user signed out.
        assertFalse(User.isLoggedIn(EVENT));
        submitLogin(mActivity, "ada@lanranor.net", "ada-secret");
        // With the right password the profile opens and the side menu shows the person's name.
        waitFor(() -> content() instanceof ProfileFragment);
        assertEquals("Ada Lovelace", ((TextView) mActivity.findViewById(R.id.menu_name)).getText().toString());
    }

    @Test
    public void restrictedEventSignsInThroughLoginActivityAsTheChosenPersonType() throws Exception {
        // Both flags are written before launch so MainActivity reads them on start.
        setFlag("event_restricted");
        setFlag("login_exhibitor_enable");
        launch();
        // In a restricted event MainActivity finishes itself and starts LoginActivity; the test
        // builds that activity from the started intent.
        assertTrue(mActivity.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginOptionFragment);
        // The exhibitor option opens the login form for that person type.
        login.findViewById(R.id.login_exhibitor).performClick();
        idle();
        submitLogin(login, "ada@lanranor.net", "ada-secret");
        // The first account is refused for this type, the second below is accepted.
        waitForToast(R.string.login_error_credentials);
        submitLogin(login, "grace@lanranor.net", "grace-secret");
        waitFor(login::isFinishing);
        // On success LoginActivity finishes and hands over to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncShowsTheNewCountsAndDateOrTheFailure() throws Exception {
        signIn();
        launch();
        assertNotNull(((ImageView) mActivity.findViewById(R.id.profile_photo)).getDrawable());
        // Before any sync the counts are zero and the date reads "Never synced".
        assertTrue(screen().contains("ADA LOVELACE\nAgenda\n0 meetings to come\nMail\n0 unread mails\nMy data\nNever synced\n"));
        click("Sync your data");
        waitForToast(R.string.login_sync_success);
        // After sync the counts come from the downloaded data; one unread mail gives the singular
        // "mail".
        assertTrue(screen().contains("Agenda\n2 meetings to come\nMail\n1 unread mail\nMy data\nLast sync: "));

        // With the server stopped, the same action ends in the failure toast.
        mServer.stop();
        click("Sync your data");
        waitForToast(R.string.login_sync_failure);
    }

    @Test
    public void editProfileSendsTheFormOrTellsThereIsNoConnection() throws Exception {
        signIn();
        launch();
        click("Edit profile");
        EditText name = mActivity.findViewById(R.id.form_name);
        // The edit form opens filled with the stored name.
        assertEquals("Ada Lovelace", name.getText().toString());
        name.setText("Ada King");
        mActivity.findViewById(R.id.form_save).performClick();
        // Polls until the profile header shows the saved name, in upper case.
        waitFor(() -> screen().contains("ADA KING\n"));

        // With no active network, opening the edit form shows the no-connection toast instead.
        shadowOf((ConnectivityManager) mActivity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click("Edit profile");
        waitForToast(R.string.no_connection_alt);
    }

    @Test
    public void buttonsOpenTheAgendaTheMailThePersonAndTheCredential() throws Exception {
        signIn();
        launch();
        List<CharSequence> titles = new ArrayList<>();
        // Each button's screen title is recorded, then back returns to the profile before the next
        // button.
        for (int button : new int[]{R.id.profile_layout_agenda, R.id.profile_layout_message, R.id.profile_layout_user_view}) {
            mActivity.findViewById(button).performClick();
            idle();
            titles.add(mActivity.getSupportActionBar().getTitle());
            mActivity.onBackPressed();
        }
        click("My credential");
        titles.add(screen());
        // The three titles in button order, then the credential screen's text.
        assertEquals(List.of("Agenda", "Mail", "Ada Lovelace", "CRED-0001\n"), titles);
    }

    @Test
    public void leavingTheTeamClearsItHereAndOnTheServer() throws Exception {
        signIn();
        launch();
        assertTrue(screen().contains("My team\n"));
        // Recording starts before the click so the leave broadcast is not missed.
        List<String> broadcasts = record("participant_finish", "login_broadcast");
        click("Leave the team");
        // The team section disappears at once, checked without waiting.
        assertFalse(screen().contains("My team\n"));
        waitFor(() -> broadcasts.contains("participant_finish"));
        // Signing in again reloads the person from the server, so a team id of 0 shows the server
        // cleared it too.
        RequestsManager.login("ada@lanranor.net", "ada-secret", "participant", EVENT);
        waitFor(() -> broadcasts.contains("login_broadcast"));
        assertEquals(0, User.getTeamId());
    }

    @Test
    public void logoutShowsTheLoginOrTheParentEvent() throws Exception {
        signIn();
        launch();
        click("Sign out");
        // Sign-out in the main event without unified login shows the login form in place.
        assertTrue(content() instanceof FormAuthFragment);
        assertFalse(User.isLoggedIn(EVENT));

        // With unified login, in a sub-event: back to the parent event.
        setFlag("event_unified_login_enable");
        // The sub-event list is downloaded so the sub-event exists before switching to it.
        download("subevent");
        AppgradeApplication.setCurrentEventSlug("lanranor-workshop");
        signIn();
        launch();
        click("Sign out");
        // With unified login, signing out of a sub-event returns to EVENT.
        assertEquals(EVENT, AppgradeApplication.getCurrentEventSlug());
        assertTrue(content() instanceof FormAuthFragment);

        // In the event itself: LoginActivity on a cleared task.
        signIn();
        launch();
        click("Sign out");
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly these two, so the login starts on a cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void chosenPhotoIsUploadedAndServed() throws Exception {
        signIn();
        launch();
        Uri uri = Uri.parse("content://photos/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG serves as the chosen photo.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Attempt 0 uploads while the server runs; attempt 1 runs with the server stopped and must
        // fail.
        for (int attempt = 0; attempt < 2; attempt++) {
            mActivity.findViewById(R.id.profile_photo).performClick();
            // Tapping the photo starts a chooser for a result.
            Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // A stream is registered on each attempt, before the result is delivered, so the app
            // can read the chosen image.
            shadowOf(mActivity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
            if (attempt == 0) {
                // Polls until the stored photo URL points at this server, then checks it answers
                // 200.
                waitFor(() -> Person.retrieveMyData(EVENT).getPhoto().startsWith(mServer.getUrl()));
                URL photo = new URL(Person.retrieveMyData(EVENT).getPhoto());
                assertEquals(200, ((HttpURLConnection) photo.openConnection()).getResponseCode());
                // Stops the server so the next attempt fails.
                mServer.stop();
            }
        }
        waitForToast(R.string.login_photo_error);
    }
}

/*
 * Robolectric tests for entity lists, the detail screen, reminders and notifications, run against
 * the server that Harness starts. Helpers open a list through NavigationManager, read its rows
 * from the cursor adapter, send local "update" broadcasts, and insert calendar rows straight into
 * SQLite so reminder tests need no download. Every UI action is followed by idle() or waitFor(),
 * because app work posted to the main looper only runs when the test drives that looper.
 * Notifications and scheduled jobs are read back through the system services and Robolectric
 * shadows.
 */
package net.lanranor;

import android.app.*;
import android.app.job.*;
import android.content.*;
import android.database.Cursor;
import android.net.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import java.util.*;

import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.appgrade.ongoing.Alarm;
import net.lanranor.contentmanager.BookmarkManager;
import net.lanranor.contentmanager.callback.get.GenericCallback;
import net.lanranor.framework.app.EntityListFragment;
import net.lanranor.model.ScheduleEntity;
import net.lanranor.navigationmanager.NavigationManager;
import net.lanranor.notification.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static net.lanranor.database.AppgradeDatabase.mSqliteDatabase;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

public class ContentTest extends Harness {

    /**
     * One hour (3600000 ms) after the class loads, so items starting then are still in the future
     * when a reminder is scheduled; set once per class load, not per test.
     */
    private static final long START = System.currentTimeMillis() + 3600000;

    /**
     * Launches MainActivity only if no test step has done so yet, then idles so the fragment
     * transaction commits before content() reads it; the cast expects an entity list.
     */
    private EntityListFragment open(String entity) {
        if (mActivity == null) {
            launch();
        }
        NavigationManager.INSTANCE.open(mActivity, entity, entity);
        idle();
        return (EntityListFragment) content();
    }

    private StickyListHeadersListView list() {
        return mActivity.findViewById(R.id.listView);
    }

    /**
     * Takes column 1 of each cursor row, the column the tests compare against item names; an empty
     * adapter gives an empty list.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((Cursor) list().getAdapter().getItem(i)).getString(1));
        }
        return names;
    }

    /**
     * The broadcast is delivered on the main looper, so idle() is needed before the reloaded list
     * can be checked.
     */
    private static void sendUpdate(String type) {
        Intent update = new Intent("update").putExtra(GenericCallback.KEY_TYPE_EXTRA, type);
        LocalBroadcastManager.getInstance(AppgradeApplication.getContext()).sendBroadcast(update);
        idle();
    }

    /**
     * Depth-first: children are searched before the view itself, and the first SearchView found
     * wins; null when there is none.
     */
    private static SearchView findSearchView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof SearchView ? (SearchView) view : null;
    }

    /**
     * Writes the row directly, bypassing any download; the returned entity refers to the same id
     * and EVENT, so its alarm state can be read back.
     */
    private static ScheduleEntity addAgendaItem(long id, String type, long startDate) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("event_slug", EVENT);
        values.put("name", "Item " + id);
        values.put("type", type);
        values.put("start_date", startDate);
        mSqliteDatabase.insert("calendar", null, values);
        return new ScheduleEntity(id, EVENT);
    }

    private static JobScheduler jobs() {
        return (JobScheduler) AppgradeApplication.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Reads the posted notification by id from the NotificationManager shadow, so tests can check
     * title, text, icon and intent.
     */
    private static Notification notification(int id) {
        return shadowOf((NotificationManager) AppgradeApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    @Test
    public void listShowsTheEventsRowsAndItsEmptySearchAndFavoriteViewsAndReloadsOnItsUpdates() throws Exception {
        signIn();
        // Before any mail is downloaded, the list shows its empty view.
        open("mail");
        assertEquals("No mail\nYour mails show here.\n", screen());

        assertTrue(download("calendar"));
        // A row of another event, to show the calendar list only loads EVENT's rows: it must not
        // appear among the five names below.
        ContentValues otherEvent = new ContentValues();
        otherEvent.put("name", "Workshop lunch");
        otherEvent.put("event_slug", "lanranor-workshop");
        mSqliteDatabase.insert("calendar", null, otherEvent);
        EntityListFragment agenda = open("calendar");
        // The five downloaded items, expected in alphabetical order by name.
        assertEquals(List.of("Closing party", "Early meeting", "Meeting with Grace", "Meeting with Linus", "Opening talk"), rows());

        SearchView search = findSearchView(mActivity.getWindow().getDecorView());
        // Upper case and an accent still find the item, so the filter must ignore both case and
        // accents.
        search.setQuery("GRACÉ", false);
        assertEquals(List.of("Meeting with Grace"), rows());
        search.setQuery("zzz", false);
        // idle() lets the empty "Nothing found" view replace the list before the screen text is
        // read.
        idle();
        assertEquals("Nothing found\nTry other words.\n", screen());
        search.setQuery("", false);

        // Only an update of its own entity reloads the list.
        agenda.setFavorite(true);
        // A mail update leaves the calendar list as it was, still five rows.
        sendUpdate("mail");
        assertEquals(5, rows().size());
        // The calendar update reloads with the favorite filter on; nothing is favorited yet, so
        // the favourites empty view shows.
        sendUpdate("calendar");
        assertEquals("No favourites yet\nYour favourites show here.\n", screen());
        // The bookmark is saved asynchronously, so each poll resends the update until the reloaded
        // list shows only the item with _id 3.
        BookmarkManager.saveActionAsync(new ScheduleEntity(3, EVENT), "favorite", 1);
        waitFor(() -> {
            sendUpdate("calendar");
            return rows().equals(List.of("Meeting with Linus"));
        });
    }

    @Test
    public void tappingARowOpensItsDetailOrChangesTheEvent() throws Exception {
        signIn();
        assertTrue(download("calendar") && download("subevent"));
        open("calendar");
        // The keyboard is shown first so the test can check that tapping a row hides it.
        InputMethodManager keyboard = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(list(), 0);
        // Row 0 is the empty view's header, row 3 the third agenda item.
        ListView rows = list().getWrappedList();
        // The click goes to the wrapped ListView, since item clicks are handled there, with the
        // position's own item id.
        rows.performItemClick(rows.getChildAt(3), 3, rows.getItemIdAtPosition(3));
        idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(screen().startsWith("Meeting with Grace\nStand 12\n"));
        // Opening the detail must log exactly one analytics page event for item 2, not zero or
        // two.
        assertEquals(1, ShadowLog.getLogsForTag("Analytics").stream().filter(log -> log.msg.equals("page Detail calendar 2")).count());

        open("subevent");
        rows = list().getWrappedList();
        // The event switch is checked right after the click with no idle(), so the tap changes the
        // current slug synchronously.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        assertEquals("lanranor-workshop", AppgradeApplication.getCurrentEventSlug());
    }

    @Test
    public void reminderSwitchSchedulesAndCancelsTheJobBeforeTheStart() throws Exception {
        // Inserted before launch so the detail screen finds item 2 in the database.
        addAgendaItem(2, "meeting", START);
        launch();
        NavigationManager.INSTANCE.open(mActivity, "calendar", 2L, EVENT);
        idle();
        mActivity.findViewById(R.id.detail_alarm).performClick();
        // The job id equals the item id, 2.
        JobInfo job = jobs().getPendingJob(2);
        // Expected delay when the test runs: START minus the reminder offset minus now, e.g.
        // 3600000 ms ahead minus the offset; the job was scheduled slightly earlier, so its delay
        // may be up to 5000 ms larger.
        long latency = START - Alarm.offset - System.currentTimeMillis();
        assertTrue(job.getMinLatencyMillis() >= latency && job.getMinLatencyMillis() < latency + 5000);
        assertEquals("Item 2 Starts in 10 minutes meeting", job.getExtras().getString("title") + " "
                + job.getExtras().getString("subtitle") + " " + job.getExtras().getString("type"));
        // The reminder must run without requiring a network.
        assertNull(job.getRequiredNetwork());
        // The alarm flag is stored asynchronously, so the test polls for it.
        waitFor(() -> new ScheduleEntity(2, EVENT).getAlarm());

        mActivity.findViewById(R.id.detail_alarm).performClick();
        // The second click cancels the same job id.
        assertNull(jobs().getPendingJob(2));
        waitFor(() -> !new ScheduleEntity(2, EVENT).getAlarm());

        // This item starts two hours before START, i.e. an hour in the past, so enabling its
        // reminder schedules nothing; with item 2 cancelled, no job is pending at all.
        Alarm.INSTANCE.toggle(addAgendaItem(1, "talk", START - 7200000), true);
        assertEquals(List.of(), jobs().getAllPendingJobs());
    }

    @Test
    public void jobPostsTheNotificationWithTheTypesIconThatOpensTheApp() {
        Alarm.INSTANCE.toggle(addAgendaItem(2, "meeting", START), true);
        Alarm.INSTANCE.toggle(addAgendaItem(1, "talk", START), true);
        for (JobInfo job : jobs().getAllPendingJobs()) {
            // JobParameters has no public constructor, so one is built by reflection with only the
            // job id and extras filled; the argument list must match the constructor of the SDK
            // Robolectric runs.
            JobParameters parameters = ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null),
                    from(String.class, null), from(int.class, job.getId()), from(PersistableBundle.class, job.getExtras()),
                    from(Bundle.class, null), from(ClipData.class, null), from(int.class, 0), from(boolean.class, false),
                    from(boolean.class, false), from(boolean.class, false), from(Uri[].class, null),
                    from(String[].class, null), from(Network.class, null));
            // false tells the scheduler the work finished inside onStartJob, so the notification
            // must already be posted when it returns.
            assertFalse(Robolectric.setupService(NotificationJobService.class).onStartJob(parameters));
        }
        Notification meeting = notification(2);
        assertEquals("Item 2", meeting.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts in 10 minutes", meeting.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_detail_meeting, meeting.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(meeting.contentIntent).getSavedIntent().getComponent().getClassName());
        // The talk item gets the generic alarm icon, unlike the meeting's type-specific one.
        assertEquals(R.drawable.icon_alarm, notification(1).getSmallIcon().getResId());
    }

    @Test
    public void alarmReceiverPostsTheSameNotification() {
        // Title, text, id, entity, type and event, in the order the receiver reads them; the
        // notification is then expected under id 1, the third entry.
        ArrayList<String> message = new ArrayList<>(List.of("Item 1", "Starts in 10 minutes", "1", "calendar", "talk", EVENT));
        new AlarmReceiver().onReceive(AppgradeApplication.getContext(),
                new Intent().putStringArrayListExtra(AlarmReceiver.EXTRA_KEY_ALARM_MESSAGE, message));
        assertEquals("Item 1", notification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon_alarm, notification(1).getSmallIcon().getResId());
    }
}

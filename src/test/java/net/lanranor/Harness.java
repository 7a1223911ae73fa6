/*
 * Base class of the Robolectric tests: it keeps the server and the launched MainActivity in fields
 * and offers static helpers that drive the main looper, sign in, download through RequestsManager,
 * set shared-preference flags and flatten a view tree into text. App callbacks and broadcasts run
 * on the main looper, which Robolectric only advances when asked, so helpers call idle() or poll
 * with waitFor() after each action before state is read.
 */
package net.lanranor;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.widget.TextView;

import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.contentmanager.RequestsManager;
import net.lanranor.model.User;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import ralf.RalfServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh Ralf server stand-in, to which the app is pointed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    protected static final String EVENT = "lanranor";

    protected RalfServer mServer;

    /**
     * Null until launch(); ContentTest opens lists through it and launches on demand.
     */
    protected MainActivity mActivity;

    @Before
    public void startServer() throws Exception {
        mServer = new RalfServer(0);
        // Set before any test body runs, so every later request of the app goes to this server.
        System.setProperty("ralf.url", mServer.getUrl());
    }

    @After
    public void stopServer() {
        // Runs after every test, including failing ones, so no server outlives its test.
        mServer.stop();
    }

    void launch() {
        mActivity = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    /**
     * The fragment in content_frame, or null when none is there.
     */
    Object content() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    String screen() {
        return texts(mActivity.findViewById(R.id.content_frame));
    }

    /**
     * Runs every task queued on the main looper until it is empty.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main looper until the condition holds, while the app's network threads work.
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 500 tries with a 20 ms sleep after each failed check, about 10 seconds before the
        // test fails.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        Assert.fail("timed out");
    }

    // The local broadcasts of these actions from now on, each as its action and extras.
    static List<String> record(String... actions) {
        // Filled on the main looper as broadcasts arrive, so callers idle or poll before reading;
        // extra values are joined with no separator, e.g. "update calendar" for an update of
        // calendar.
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction() + (intent.getExtras() == null ? "" : " " + intent.getExtras().keySet().stream()
                        .map(key -> String.valueOf(intent.getExtras().get(key))).reduce("", String::concat)));
            }
        };
        for (String action : actions) {
            // One receiver serves every action and stays registered for the rest of the test.
            LocalBroadcastManager.getInstance(AppgradeApplication.getContext()).registerReceiver(receiver, new IntentFilter(action));
        }
        return received;
    }

    static void signIn() throws Exception {
        RequestsManager.login("ada@lanranor.net", "ada-secret", "participant", EVENT);
        // Login is asynchronous; the test waits until EVENT shows a signed-in user.
        waitFor(() -> User.isLoggedIn(EVENT));
    }

    // Downloads the type through the app's own callbacks; true when it came through.
    static boolean download(String type) throws Exception {
        // Stays null until the app's callback reports success or failure.
        AtomicReference<Boolean> done = new AtomicReference<>();
        RequestsManager.download(type, EVENT, done::set);
        waitFor(() -> done.get() != null);
        return done.get();
    }

    static void setFlag(String name) {
        // commit() writes synchronously, so a following launch() already reads the flag; mode 0 is
        // MODE_PRIVATE.
        AppgradeApplication.getContext().getSharedPreferences(EVENT, 0).edit().putBoolean(name, true).commit();
    }

    // The texts, or else the hints, of the visible text views, one a line.
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in brackets instead, e.g. "[Email]"; a field with no
            // hint gives an empty line.
            texts.append(text.length() > 0 || text.getHint() == null ? text.getText() : "[" + text.getHint() + "]").append("\n");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        // Only this view's own visibility is checked here; each child applies the same rule in its
        // own call, so hidden subtrees drop out.
        return view.getVisibility() == View.VISIBLE ? texts.toString() : "";
    }
}

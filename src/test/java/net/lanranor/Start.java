package net.lanranor;

import android.widget.*;

import net.lanranor.appgrade.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import ralf.RalfServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, outside the test suite (mvn test -Dtest=Start): runs the Ralf server
 * stand-in, points the app at it, launches MainActivity under Robolectric and prints the texts
 * of its first screen and side menu, then of the screen that each menu entry opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        RalfServer server = new RalfServer(0);
        System.setProperty("ralf.url", server.getUrl());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView menu = activity.findViewById(R.id.menu_list);
        // i = -1 prints the first screen before any menu entry is clicked.
        for (int i = -1; i < menu.getCount(); i++) {
            if (i >= 0) {
                shadowOf(menu).performItemClick(i);
            }
            // Gives the network threads time to load; a slower load prints a partial screen.
            Thread.sleep(500);
            Harness.idle();
            System.out.print("== " + activity.getSupportActionBar().getTitle() + "\n" + Harness.texts(activity.findViewById(R.id.content_frame)));
            if (i < 0) {
                System.out.print("== Side menu: " + ((TextView) activity.findViewById(R.id.menu_name)).getText() + "\n" + Harness.texts(menu));
            }
        }
        server.stop();
    }
}

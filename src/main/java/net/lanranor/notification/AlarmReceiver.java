package net.lanranor.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Posts the reminder that Alarm set with AlarmManager, below Android O.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The alarm message: name, text, entity id, entity, type and event slug.
     */
    public static final String EXTRA_KEY_ALARM_MESSAGE = "net.lanranor.alarm.message";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The fixed order of EXTRA_KEY_ALARM_MESSAGE: 0 name, 1 text, 2 entity id, 4 type.
        List<String> message = intent.getStringArrayListExtra(EXTRA_KEY_ALARM_MESSAGE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The entity id is the notification id, so a later alarm for the same entity replaces the
        // earlier one. It must parse as an int.
        manager.notify(Integer.parseInt(message.get(2)),
                NotificationJobService.buildNotification(context, message.get(0), message.get(1), message.get(4)));
    }
}

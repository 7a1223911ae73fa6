/*
 * Schedules one-shot reminder notifications through JobScheduler and posts them when the job runs.
 * scheduleJob packs a title, subtitle and type from an event list, plus the job id, into the job
 * extras. onStartJob reads them back, makes sure the notification channel exists, and posts the
 * notification using the job id as its notification id. A later notification with the same id
 * therefore replaces one already shown. cancelJob drops a pending job by that same id.
 */
package net.lanranor.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;

import java.util.Date;
import java.util.List;

import net.lanranor.R;
import net.lanranor.appgrade.main.MainActivity;
import net.lanranor.util.ResourceManager;

public class NotificationJobService extends JobService {

    /**
     * Stays null until createNotificationChannel runs; onStartJob calls that before notify.
     */
    android.app.NotificationManager mNotifyManager;

    private static final String PRIMARY_CHANNEL_ID = "primary_notification_channel";

    /**
     * eventList needs at least five entries: index 0 is the title, 1 the subtitle and 4 the type;
     * indices 2 and 3 are not read. jobId also becomes the entityId extra and the notification id.
     */
    public void scheduleJob(Context context, List<String> eventList, long startTime, int jobId) {

        String title = eventList.get(0);
        String subtitle = eventList.get(1);
        String type = eventList.get(4);

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("title", title);
        bundle.putString("subtitle", subtitle);
        bundle.putString("type", type);
        bundle.putInt("entityId", jobId);

        // startTime is in epoch milliseconds, and the delay is measured from now; e.g. a start
        // time 60000 ms ahead gives a one-minute minimum latency.
        long adjustedStartTime = startTime - new Date().getTime();


        ComponentName serviceName = new ComponentName(context, NotificationJobService.class);
        // NETWORK_TYPE_NONE lets the job run with or without connectivity.
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName)
                .setMinimumLatency(adjustedStartTime)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setExtras(bundle);

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling with an id that is already pending replaces that job.
        scheduler.schedule(builder.build());
    }

    public void cancelJob(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(jobId);
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        String type = params.getExtras().getString("type");
        String title = params.getExtras().getString("title");
        String subtitle = params.getExtras().getString("subtitle");
        int entityId = params.getExtras().getInt("entityId");

        // Creating a channel that already exists does not duplicate it, so calling this on every
        // run is harmless.
        createNotificationChannel();

        mNotifyManager.notify(entityId, buildNotification(this, title, subtitle, type));
        // The work finishes synchronously, so no reschedule is requested, and returning false
        // marks the job as done.
        jobFinished(params, false);
        return false;
    }

    /**
     * The reminder's notification, which opens MainActivity; AlarmReceiver posts it too.
     */
    static Notification buildNotification(Context context, String title, String subtitle, String type) {
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one PendingIntent
        // that simply opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        int iconRes = ResourceManager.getDetailIcon(type);
        // getDetailIcon returns 0 when the type has no icon, so the alarm icon is used instead.
        if (iconRes == 0) {
            iconRes = R.drawable.icon_alarm;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setContentIntent(pendingIntent)
                .setSmallIcon(iconRes)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);

        return builder.build();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not retried.
        return false;
    }

    public void createNotificationChannel() {

        // Create a notification manager object.
        mNotifyManager =
                (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create a NotificationChannel
        NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL_ID,
                ResourceManager.getString(R.string.calendar_title),
                android.app.NotificationManager.IMPORTANCE_HIGH);
        // Lights and vibration are set on the channel itself, alongside the high importance given
        // above.
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        mNotifyManager.createNotificationChannel(notificationChannel);

    }
}

/*
 * Schedules or cancels a reminder that fires ten minutes before a schedule entry starts, and
 * records the choice in the entity's saved alarm flag. toggle routes to create or cancel. create
 * moves the start time back by the offset and hands it to scheduleNotification. On Android O and
 * later that uses NotificationJobService; on older versions it sets an AlarmManager broadcast to
 * AlarmReceiver. Both paths key the request by the entity id as an int, so cancel must use that
 * same id to find it.
 */
package net.lanranor.appgrade.ongoing

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import net.lanranor.AppgradeApplication
import net.lanranor.R
import net.lanranor.model.ScheduleEntity
import net.lanranor.notification.AlarmReceiver
import net.lanranor.notification.NotificationJobService
import net.lanranor.util.ResourceManager
import net.lanranor.util.runOnBackground

object Alarm {
    // 10 minute offset for notification to actual talk time
    const val offset = 600000L

    fun toggle(entity: ScheduleEntity, enabled: Boolean) {
        if (enabled) {
            Alarm.create(entity)
        } else {
            Alarm.cancel(entity)
        }
    }

    private fun create(entity: ScheduleEntity) {
        val startDate = Date(entity.startDate)
        val dateNow = Date()

        // Entries whose start time is not in the future are skipped, so no notification is
        // scheduled and the alarm flag is left as it was.
        if (startDate.after(dateNow)) {
            val text = ResourceManager.getString(R.string.alarm_10_minutes)

            // subtract 10 minute offset
            startDate.time = startDate.time - offset

            // schedule new notification
            scheduleNotification(entity, startDate, text)
            // The flag is saved on a background thread after the notification is scheduled.
            runOnBackground(Runnable {
                entity.alarm = true
                entity.save()
            })
        }
    }

    private fun cancel(entity: ScheduleEntity) {
        val context = AppgradeApplication.getContext()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same int id as scheduleJob so that the matching job is removed.
            NotificationJobService().cancelJob(context, entity.id.toInt())
        } else {
            val alarmReceiver = Intent(context, AlarmReceiver::class.java)
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // This only matches the scheduled PendingIntent because the receiver class and request
            // code are the same; extras are ignored when intents are matched, so a bare intent is
            // enough.
            val pi = PendingIntent.getBroadcast(context, entity.id.toInt(), alarmReceiver, 0)
            am.cancel(pi)
        }

        runOnBackground(Runnable {
            entity.alarm = false
            entity.save()
        })
    }

    private fun scheduleNotification(entity: ScheduleEntity, date: Date, message: String) {
        val context = AppgradeApplication.getContext()
        val calendar = Calendar.getInstance()
        calendar.time = date

        // set alarm receiver
        val alarmReceiver = Intent(context, AlarmReceiver::class.java)

        // construct message text
        val alarmMessage = ArrayList<String>(6)
        // The list holds six fields in this fixed order, and the same list also goes to the job
        // service on O and later.
        alarmMessage.add(entity.name)
        alarmMessage.add(message)
        alarmMessage.add(entity.id.toString())
        alarmMessage.add(entity.entity)
        alarmMessage.add(entity.type)
        alarmMessage.add(AppgradeApplication.getCurrentEventSlug())

        // add alarm message as extra
        alarmReceiver.putExtra(AlarmReceiver.EXTRA_KEY_ALARM_MESSAGE, alarmMessage)

        // create pending intent
        val pendingIntent = PendingIntent.getBroadcast(
            context, entity.id.toInt(), alarmReceiver,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // set alarmManager
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationJobService().scheduleJob(context, alarmMessage, date.time, entity.id.toInt())
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, plain set may be batched or deferred, so setExact keeps the reminder
            // on time; RTC_WAKEUP wakes the device at that wall-clock time.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
        }
    }
}

/*
 * Mirrors a task's countdown into a status notification and hands its end to a broadcast alarm.
 * set parses the JSON timer state and cancels the earlier alarm first. It then either shows a
 * counting-down chronometer and schedules a TimerReceiver broadcast for endsAt, or shows a paused
 * notification with the time left. done removes that notification and posts a tappable time's-up
 * alert. Both notifications open MainActivity through one shared PendingIntent. saveImage is
 * separate and writes PNG bytes to the pictures storage.
 */
package io.github.alvimex.suisui

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import java.io.File

/** 计时同步通知：正在倒计时的任务常驻状态栏/锁屏，点开回 App；到点弹"时间到，点开标记完成"。
 *  倒计时中另排一把闹钟，到点由广播收尾。 */
object TaskTimer {
    private const val RUNNING_CHANNEL = "timer_running"
    /**
     * Separate ids let done remove the running notification and post its alert independently.
     */
    const val RUNNING_ID = 1003
    const val DONE_ID = 1004

    /**
     * The fixed request code 3 and FLAG_UPDATE_CURRENT make both notifications reuse one
     * PendingIntent.
     */
    private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 3, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Extras don't count when PendingIntents are matched. So every call with code 4 targets the
     * same alarm, and set's no-argument call cancels whatever was scheduled, whatever its title.
     * FLAG_UPDATE_CURRENT replaces the extras with the latest title and ring.
     */
    private fun alarmIntent(ctx: Context, title: String = "", ring: Boolean = false): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, 4,
            Intent(ctx, TimerReceiver::class.java).putExtra("title", title).putExtra("ring", ring),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** 低优先级的计时通道，还没有时才创建。 */
    private fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created only once, so its name and description keep the language in use
        // at first creation.
        if (nm.getNotificationChannel(RUNNING_CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(RUNNING_CHANNEL, Lang.t(ctx, "计时中", "Timer"), NotificationManager.IMPORTANCE_LOW)
                    .apply {
                        description = Lang.t(ctx, "正在倒计时的任务", "The task being timed")
                        setShowBadge(false)
                        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    }
            )
        }
    }

    /** json = {title,endsAt,left,ring} 则驻留并重排到点广播；解析不了则收起并取消广播。 */
    fun set(ctx: Context, json: String) {
        val nm = NotificationManagerCompat.from(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java)
        // Cancelling before parsing means invalid JSON or a paused state never leaves a stale
        // alarm pending.
        am.cancel(alarmIntent(ctx))  // 旧闹钟一律作废
        val d = runCatching { JSONObject(json) }.getOrNull()
        // On unparseable input only the running notification is removed; no channel is created.
        if (d == null) { nm.cancel(RUNNING_ID); return }
        channels(ctx)
        val title = d.optString("title")
        // A missing endsAt becomes 0, so running is false and the paused layout is shown. An
        // endsAt already in the past shows paused too.
        val endsAt = d.optLong("endsAt", 0L)
        val left = d.optLong("left", 0L)
        val running = endsAt > System.currentTimeMillis()
        val b = NotificationCompat.Builder(ctx, RUNNING_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_check)
            .setContentTitle(
                if (running) Lang.t(ctx, "专注中：$title", "Focusing: $title")
                else Lang.t(ctx, "已暂停：$title", "Paused: $title")
            )
            .setContentIntent(openApp(ctx))
            .setOngoing(running)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        if (running) {
            // 截止时刻交给系统倒数，再排一把闹钟到点收尾；不许精确闹钟时退回普通闹钟。
            b.setUsesChronometer(true).setChronometerCountDown(true)
                .setWhen(endsAt).setShowWhen(true)
                .setContentText(Lang.t(ctx, "到时间会提醒你", "You'll be told when time is up"))
            val pi = alarmIntent(ctx, title, d.optBoolean("ring", false))
            runCatching {
                // Without exact-alarm permission on Android S and later, the inexact variant is
                // used and may fire late. runCatching swallows any scheduling failure, which
                // leaves the notification up with no alarm behind it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pi)
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, pi)
                }
            }
        } else {
            // For example, left=125000 ms gives sec=125 and shows "02:05". Over 99 minutes the
            // minute field just widens: 6000 s shows "100:00".
            val sec = (left / 1000).toInt()
            b.setShowWhen(false)
                .setContentText(String.format(Lang.t(ctx, "还剩 %02d:%02d", "%02d:%02d left"), sec / 60, sec % 60))
        }
        // Posting is skipped when LockCard.notificationsAllowed is false, but the alarm above is
        // still scheduled.
        if (LockCard.notificationsAllowed(ctx)) runCatching { nm.notify(RUNNING_ID, b.build()) }
    }

    /** 到点收尾：收掉状态通知，弹一条高优先级可点开的完成提醒（ring=铃声档）。 */
    fun done(ctx: Context, title: String, ring: Boolean = false) {
        val nm = NotificationManagerCompat.from(ctx)
        // The cancel comes before the permission check, so the running notification goes away even
        // when no alert can be posted.
        nm.cancel(RUNNING_ID)
        if (!LockCard.notificationsAllowed(ctx)) return
        channels(ctx)
        // The alert's channel comes from Reminders.alertChannel for the ring choice. The built
        // notification passes through Reminders.finish before posting.
        val b = NotificationCompat.Builder(ctx, Reminders.alertChannel(ctx, ring))
            .setSmallIcon(R.drawable.ic_stat_check)
            .setContentTitle(Lang.t(ctx, "时间到", "Time's up"))
            .setContentText(
                if (title.isBlank()) Lang.t(ctx, "计时结束了", "The timer finished")
                else Lang.t(ctx, "「$title」的时间到了，点开标记完成", "Time's up for “$title” — tap to mark it done")
            )
            .setContentIntent(openApp(ctx))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        nm.notify(DONE_ID, Reminders.finish(b, ring))
    }

    /** 把 PNG 落到相册/图片目录的"碎碎清单"下，落成功返回 true。 */
    fun saveImage(ctx: Context, bytes: ByteArray, fileName: String): Boolean {
        // Each of \ / : * ? " < > | becomes '-', keeping the name a single path segment;
        // "a/b:c.png" becomes "a-b-c.png".
        val safe = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "-")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, safe)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/碎碎清单")
            }
            // A null insert result means no media entry was created, so the method returns false.
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // True only when a stream was opened; exceptions from write propagate to the caller.
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
        } else {
            // Before Q this writes into the app-specific external pictures directory, overwriting
            // any file of the same name.
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return false
            File(dir, safe).writeBytes(bytes)
            true
        }
    }
}

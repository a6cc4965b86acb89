package io.github.alvimex.suisui

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Calendar
import org.json.JSONObject

/**
 * The "optional lock-screen card": a silent, lock-screen-visible
 * notification with today's to-dos as checkbox actions. Ticking an item
 * calls [CompleteReceiver], which marks it done and replays this
 * notification (recently done items render struck-through below the
 * pending ones).
 *
 * One notification id, re-posted by [update] on every change.
 */
object LockCard {
    /**
     * A single id, so every notify replaces the previous card instead of stacking a new one.
     */
    const val NOTIFICATION_ID = 1001
    private const val CHANNEL = "lock_card"
    const val ACTION_COMPLETE = "io.github.alvimex.suisui.COMPLETE"
    /**
     * 0xFF1D1D1F is above Int.MAX_VALUE; toInt keeps the ARGB bits as a negative Int.
     */
    private const val ACCENT = 0xFF1D1D1F.toInt()

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; below that it counts as
     * granted.
     */
    fun permissionGranted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

    // Permission alone isn't it -- notifications can also be switched off.
    fun notificationsAllowed(ctx: Context): Boolean =
        permissionGranted(ctx) &&
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    private fun ensureChannel(ctx: Context) {
        val manager = ctx.getSystemService(NotificationManager::class.java)
        // Created only when absent; re-creating a channel cannot change its importance or sound
        // once it exists.
        if (manager.getNotificationChannel(CHANNEL) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                ctx.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = ctx.getString(R.string.channel_description)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Silent and without vibration because the card is re-posted on every data change.
                setSound(null, null)
                enableVibration(false)
                setShowBadge(true)
            }
        )
    }

    fun settingOn(s: JSONObject?, key: String): Boolean =
        s?.optJSONObject("settings")?.optBoolean(key, false) == true

    /** Call after every data mutation. Cancels when the lock card is
     *  not wanted. */
    fun update(ctx: Context) {
        val manager = NotificationManagerCompat.from(ctx)
        val state = TodoStore.state(ctx)
        // Screen service, reminders and widget ride along; the last two
        // swallow their own errors so the lock card never dies for them.
        ScreenService.sync(ctx)
        try { Reminders.schedule(ctx) } catch (_: Throwable) {}
        try { SuiSuiWidget.updateAll(ctx) } catch (_: Throwable) {}
        // Re-arm the alarm shortly after the midnight rollover.
        if (state != null) scheduleMidnight(ctx)
        // The screen service alone keeps the card even with lockNotify off; with no state at all,
        // it is always cancelled.
        if (state == null || (!settingOn(state, "lockNotify") &&
                !ScreenService.running && !ScreenService.enabled(ctx))) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        // Without the notifications permission the post silently doesn't
        // happen; re-checked on every update so a re-grant is picked up.
        if (!notificationsAllowed(ctx)) return
        try {
            manager.notify(NOTIFICATION_ID, current(ctx))
        } catch (_: SecurityException) {
            // Permission revoked between the check and post; the lock
            // card is best-effort by definition.
        }
    }

    /** Builds the current notification. */
    fun current(ctx: Context): Notification {
        // From API 26 a post on a channel that does not exist is dropped, so the channel is
        // ensured before building.
        ensureChannel(ctx)
        val state = TodoStore.state(ctx)
        // Fixed request code 0 with UPDATE_CURRENT reuses one PendingIntent across re-posts.
        val openApp = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_check)
            .setColor(ACCENT)
            .setContentIntent(openApp)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // Each re-post replays; alert once, not on every re-post.
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)

        // Reaching here with lockNotify off means only the screen service wants the card, so it
        // shows a fixed ongoing placeholder.
        if (state == null || !settingOn(state, "lockNotify")) {
            return builder
                .setContentTitle(Lang.t(ctx, "碎碎清单锁屏已开启",
                    "SuiSui lock screen is on"))
                .setContentText(Lang.t(ctx, "亮屏即可看到今天的待办",
                    "Wake the screen to see today's to-dos"))
                .setOngoing(true)
                .build()
        }

        val pending = TodoStore.pending(state)
        val done = TodoStore.done(state)
        // Privacy mode: the lock screen shows only the counts; the full
        // card stays private.
        if (settingOn(state, "lockPrivacy")) {
            // Shown on a secure lock screen in place of the full card, so it carries counts only,
            // never titles.
            val priv = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_check)
                .setColor(ACCENT)
                .setContentTitle(if (pending.isEmpty())
                    Lang.t(ctx, "今天的事都完成了", "All done for today")
                else Lang.t(ctx, "今天还有 ${pending.size} 件待办",
                    "${pending.size} left today"))
                .setContentText(Lang.t(ctx, "解锁后查看", "Unlock to see"))
                .setShowWhen(false)
                .build()
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(priv)
        }
        if (pending.isEmpty()) {
            // Nothing pending: plain title and text. Ongoing only while
            // the screen service runs, otherwise it can be swiped away.
            builder.setContentTitle(
                if (done.isEmpty()) Lang.t(ctx, "今天还没有待办", "Nothing for today yet")
                else Lang.t(ctx, "今天的事，圆满完成。", "Today's done. Well done.")
            )
                .setContentText(
                    if (done.isEmpty()) Lang.t(ctx, "打开碎碎清单添加一件", "Open SuiSui to add one")
                    else Lang.t(ctx, "完成了 ${done.size} 件", "${done.size} done")
                )
                .setOngoing(ScreenService.running)
                .setAutoCancel(!ScreenService.running)
            return builder.build()
        }

        val style = NotificationCompat.InboxStyle()
        // At most five pending lines; e.g. 8 pending gives five lines plus "…3 more".
        pending.take(5).forEach { style.addLine("○  " + it.optString("title")) }
        if (pending.size > 5) {
            style.addLine(Lang.t(ctx, "…还有 ${pending.size - 5} 件",
                "…${pending.size - 5} more"))
        }
        // The last two entries of the done list, struck through in half-transparent grey below the
        // pending lines.
        done.takeLast(2).forEach { t ->
            val line = SpannableString("✓  " + t.optString("title"))
            line.setSpan(StrikethroughSpan(), 0, line.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            line.setSpan(
                ForegroundColorSpan(Color.argb(128, 128, 128, 132)),
                0, line.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            style.addLine(line)
        }
        style.setSummaryText(
            if (done.isEmpty()) Lang.t(ctx, "今天的待办", "Today's to-dos")
            else Lang.t(ctx, "已完成 ${done.size} 件", "${done.size} done")
        )
        builder.setContentTitle(Lang.t(ctx, "今天还有 ${pending.size} 件待办",
                "${pending.size} left today"))
            .setContentText(Lang.t(ctx, "下一件：", "Next: ") + pending.first().optString("title"))
            .setStyle(style)
            .setOngoing(true)
        // Complete actions for the first three pending items.
        pending.take(3).forEach { t ->
            val id = t.optString("id")
            // The request code is the id's hash so each button gets its own PendingIntent; extras
            // are not part of PendingIntent identity, so a shared code would let UPDATE_CURRENT
            // give every button the same id.
            val intent = PendingIntent.getBroadcast(
                ctx, id.hashCode(),
                Intent(ctx, CompleteReceiver::class.java)
                    .setAction(ACTION_COMPLETE)
                    .putExtra("id", id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Keeps button labels short; e.g. a 10-character title becomes its first 7 characters
            // plus "…".
            val clipped = t.optString("title").let {
                if (it.length > 7) it.take(7) + "…" else it
            }
            builder.addAction(
                NotificationCompat.Action.Builder(0, "✓ $clipped", intent)
                    .setAuthenticationRequired(false)
                    .build()
            )
        }
        return builder.build()
    }

    private fun scheduleMidnight(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // Fixed request code 7: each call replaces the previous midnight alarm instead of adding
        // another.
        val pi = PendingIntent.getBroadcast(
            ctx, 7, Intent(ctx, MidnightReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Tomorrow at 00:01:00.000 local time; e.g. a call at 23:59 on the 5th fires at 00:01 on
        // the 6th, and the year rolls over on 31 December.
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, 1)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 1)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Fires even in Doze but is inexact, so it can land some minutes late.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi)
    }
}

/*
 * Opens the lock surface by two tracks at once: a direct activity start, then, when full-screen
 * intents and notifications are allowed, a silent high-importance notification whose full-screen
 * intent carries the same activity intent. Each launch first appends "0" to a short history string
 * in shared preferences. When LockActivity appears it calls shown, which cancels that notification
 * and flips the trailing "0" to "1". stats reads the history back as (triggers, woken), so launch
 * must record before shown can mark anything.
 */
package io.github.alvimex.suisui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Opens the lock surface. Two tracks: (1) a direct startActivity;
 * (2) a high-importance full-screen-intent notification, posted only
 * when full-screen intents and notifications are allowed.
 */
object LockLauncher {
    private const val CHANNEL = "lock_launch"
    private const val NOTIFICATION_ID = 1002
    /**
     * Cap on the history length, counted in characters, one per recorded trigger.
     */
    private const val KEEP = 20
    private const val PREFS = "lock_stats"

    fun launch(ctx: Context) {
        // Recorded first, so a later shown() call finds a trailing "0" to mark.
        record(ctx)
        val intent = Intent(ctx, LockActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // A failed direct start is swallowed; the full-screen track below is still tried, so both
        // tracks may run for one launch.
        try {
            ctx.startActivity(intent)
        } catch (_: Throwable) {
        }
        // Full-screen-intent track: only when permitted; best-effort.
        if (fullScreenAllowed(ctx) && LockCard.notificationsAllowed(ctx)) {
            try { postFullScreen(ctx, intent) } catch (_: Throwable) {}
        }
    }

    private fun postFullScreen(ctx: Context, intent: Intent) {
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    Lang.t(ctx, "锁屏界面", "Lock view"),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = Lang.t(ctx,
                        "熄屏后显示碎碎清单锁屏时短暂使用，会自动消失",
                        "Used briefly to show the SuiSui lock view")
                    setSound(null, null)   // silent
                    enableVibration(false)
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                }
            )
        }
        // Fixed request code 7 with FLAG_UPDATE_CURRENT, so each launch reuses one PendingIntent
        // slot and refreshes its extras.
        val pending = PendingIntent.getActivity(
            ctx, 7, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_check)
            .setContentTitle(Lang.t(ctx, "碎碎清单", "SuiSui"))
            .setContentText(Lang.t(ctx, "今天的待办", "Today's to-dos"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setFullScreenIntent(pending, true)
            .setAutoCancel(true)
            .setTimeoutAfter(15_000)   // self-dismiss
            .build()
        // Fixed id 1002 replaces any earlier launch notification; the builder's 15-second timeout
        // and auto-cancel remove it if shown() never runs.
        NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, n)
    }

    /** The lock surface reached the user: mark the newest record as
     *  woken (1) and dismiss the full-screen notification. */
    fun shown(ctx: Context) {
        // Only the launch notification (1002) is cancelled here, not the lock card (1001).
        NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val hist = prefs.getString("hist", "") ?: ""
        // Only a trailing "0" is flipped, so repeated shown() calls for one launch count once:
        // "0100" becomes "0101", and "01" stays as it is.
        if (hist.endsWith("0"))
            prefs.edit().putString("hist", hist.dropLast(1) + "1").apply()
    }

    /** Record a trigger, trimming to the last KEEP. Called before the
     *  launch outcome is known. */
    private fun record(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With KEEP at 20, a 20-character history plus the new "0" is 21 characters; takeLast
        // drops the oldest.
        prefs.edit().putString(
            "hist", ((prefs.getString("hist", "") ?: "") + "0").takeLast(KEEP)
        ).apply()
    }

    /** (triggers, woken) over the recent history. */
    fun stats(ctx: Context): Pair<Int, Int> {
        val hist = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("hist", "") ?: ""
        // A history of "0110" gives (4, 2): four triggers, two of which reached the user.
        return hist.length to hist.count { it == '1' }
    }

    fun resetStats(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("hist").apply()

    /** True once the app is whitelisted from battery optimisation. */
    fun batteryUnrestricted(ctx: Context): Boolean {
        val pm = ctx.getSystemService(PowerManager::class.java)
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /**
     * Below API 34 there is no full-screen-intent permission to check, so it counts as allowed.
     */
    fun fullScreenAllowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
}

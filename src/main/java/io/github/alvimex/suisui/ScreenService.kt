package io.github.alvimex.suisui

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * The lock surface's foreground service: kept in the foreground by the lock card itself, it
 * opens the page in lock mode each time the screen goes off.
 */
class ScreenService : Service() {
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = LockLauncher.launch(context)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        ContextCompat.registerReceiver(
            this, screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(LockCard.NOTIFICATION_ID, LockCard.current(this))
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        unregisterReceiver(screenOff)
        // The card drops its placeholder once the service is gone.
        LockCard.update(this)
        super.onDestroy()
    }

    companion object {
        @Volatile var running = false
            private set

        /** The page's settings.lockScreen; false when missing or unreadable. */
        fun enabled(ctx: Context): Boolean = LockCard.settingOn(TodoStore.state(ctx), "lockScreen")

        /** Starts the service when it is wanted and stops it when it is not. */
        fun sync(ctx: Context) {
            val on = enabled(ctx)
            val intent = Intent(ctx, ScreenService::class.java)
            // A start from the background can be refused; the next update from the app tries again.
            if (on && !running) runCatching { ContextCompat.startForegroundService(ctx, intent) }
            else if (!on && running) ctx.stopService(intent)
        }
    }
}

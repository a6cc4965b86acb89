package io.github.alvimex.suisui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat

/**
 * Fires when a lock-screen checkbox is tapped. Flips the item to done,
 * replays the notification so the tapped line crosses off right away,
 * and pokes the page if it happens to be alive.
 */
class CompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without an item id there is nothing to complete, so the broadcast is dropped.
        val id = intent.getStringExtra("id") ?: return
        TodoStore.complete(context, id)

        val notifId = intent.getIntExtra("notification", 0)
        // 0 is the default when the extra is absent, so only a real notification id gets
        // cancelled.
        if (notifId != 0) {
            NotificationManagerCompat.from(context).cancel(notifId)
        }

        // Replay so the checkbox flip is visible.
        LockCard.update(context)

        // Posted to the main looper because the page callback is invoked there; when no page
        // listens, onChange is null and nothing runs.
        Handler(Looper.getMainLooper()).post { TodoStore.onChange?.invoke() }
    }
}

package io.github.alvimex.suisui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** LockCard's 00:01 alarm: the new day's card, reminders and widget, and a poke for the page. */
class MidnightReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // TodoStore.state inside update rolls the day over; update also re-arms this alarm.
        LockCard.update(context)
        Handler(Looper.getMainLooper()).post { TodoStore.onChange?.invoke() }
    }
}

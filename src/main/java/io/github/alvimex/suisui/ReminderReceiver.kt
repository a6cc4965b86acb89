/*
 * Unpacks a reminder alarm's extras and passes them to Reminders.ring; an intent without an id is
 * dropped, while a missing title or time becomes an empty string.
 */
package io.github.alvimex.suisui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** A reminder alarm fired; hand it to [Reminders.ring]. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        val title = intent.getStringExtra("title") ?: ""
        val time = intent.getStringExtra("time") ?: ""
        Reminders.ring(context, id, title, time)
    }
}

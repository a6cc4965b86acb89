package io.github.alvimex.suisui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The focus timer's alarm fired; hand it to [TaskTimer.done]. */
class TimerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        TaskTimer.done(context, intent.getStringExtra("title") ?: "", intent.getBooleanExtra("ring", false))
    }
}

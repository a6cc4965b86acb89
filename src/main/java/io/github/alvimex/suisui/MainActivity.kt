package io.github.alvimex.suisui

import android.os.Bundle

/**
 * The main entry point; the content is hosted by [WebHostActivity].
 */
class MainActivity : WebHostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the main entry asks for the notifications permission; the lock surface never
        // prompts.
        requestNotificationsIfNeeded()
    }
}

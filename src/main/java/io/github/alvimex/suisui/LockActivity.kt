package io.github.alvimex.suisui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

/**
 * The lock surface: the web page in lock mode, shown over the lock screen.
 */
class LockActivity : WebHostActivity() {
    override val lockMode = true
    override val startPath = "index.html?mode=lock"

    override fun configureWindow() {
        // setShowWhenLocked exists from API 27; older releases need the deprecated window flag
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        // Let the content extend beyond the screen decorations.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LockLauncher.shown(this)   // the latest launch reached the user
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A relaunch onto the already-open surface counts as shown too, so the newest launch
        // record is still marked woken.
        LockLauncher.shown(this)
        // Already showing: tell the page the data may have changed and
        // that the lock surface was shown again.
        js("window.suisuiNativeChanged && window.suisuiNativeChanged(); " +
           "window.suisuiLockShown && window.suisuiLockShown()")
    }
}

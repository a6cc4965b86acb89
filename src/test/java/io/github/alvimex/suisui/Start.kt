package io.github.alvimex.suisui

import android.app.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: here Robolectric is the host. Does the launcher's part (MainActivity through
 * create, start and resume) and prints what opened. Run it alone with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun open() {
        val activity = launch(MainActivity::class.java)
        println("page: " + web(activity).lastLoadedUrl)
        println("load(): \"" + bridge(activity).load() + "\"")
        println("notifications: " + shadowOf(app.getSystemService(NotificationManager::class.java))
            .allNotifications.map { it.extras.getString("android.title") })
    }
}

package io.github.alvimex.suisui

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Job 5: the lock-screen setting runs a foreground service that opens LockActivity on screen-off. */
@RunWith(RobolectricTestRunner::class)
class ScreenServiceTest {
    private fun lockScreen(on: Boolean, rev: Long) = data(settings = JSONObject().put("lockScreen", on), rev = rev)

    @Test
    fun lockScreenSettingRunsTheServiceWhichOpensTheLockViewOnScreenOff() {
        allowNotifications()
        val page = bridge(launch(MainActivity::class.java))
        assertTrue(page.save(lockScreen(true, 2)))
        val started = shadowOf(app).nextStartedService
        assertEquals(ScreenService::class.java.name, started.component?.className)
        // Android would now create and start it.
        val service = Robolectric.buildService(ScreenService::class.java, started).create().startCommand(0, 1)
        assertTrue(ScreenService.running)
        assertEquals(LockCard.NOTIFICATION_ID, shadowOf(service.get()).lastForegroundNotificationId)

        shadowOf(app).clearNextStartedActivities()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        ShadowLooper.idleMainLooper()
        val lock = shadowOf(app).nextStartedActivity
        assertEquals(LockActivity::class.java.name, lock?.component?.className)
        assertEquals(1 to 0, LockLauncher.stats(app))
        launch(LockActivity::class.java, lock)
        assertEquals(1 to 1, LockLauncher.stats(app))

        assertNotNull(notification(LockCard.NOTIFICATION_ID))
        assertTrue(page.save(lockScreen(false, 3)))
        assertEquals(ScreenService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        service.destroy()
        assertFalse(ScreenService.running)
        assertNull(notification(LockCard.NOTIFICATION_ID))
    }
}

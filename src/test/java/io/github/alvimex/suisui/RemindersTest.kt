package io.github.alvimex.suisui

import android.app.Notification
import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Jobs 6 and 7: a to-do's reminder at its time, and the focus timer's end alert. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @Before fun grant() = allowNotifications()

    @Test
    fun remindsAtTheTaskTimeAndTheTickCompletesIt() {
        val page = bridge(launch(MainActivity::class.java))
        assertTrue(page.save(data(task("r", "time" to "23:59"), rev = 2)))
        assertTrue(alarmsTo(ReminderReceiver::class.java).isNotEmpty())

        fireAlarm(ReminderReceiver::class.java)
        val posted = app.getSystemService(NotificationManager::class.java).activeNotifications
            .single { it.notification.extras.getString(Notification.EXTRA_TITLE) == "T-r" }
        posted.notification.actions[0].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertTrue(storedTask("r").getBoolean("done"))
        assertNull(notification(posted.id))
        // Done: the completion's update drops its alarm.
        assertTrue(alarmsTo(ReminderReceiver::class.java).isEmpty())
    }

    @Test
    fun aRingingTimerEndsWithAnInsistentAlertOnTheRingChannel() {
        val page = bridge(launch(MainActivity::class.java))
        page.setTimer(JSONObject().put("title", "Read").put("endsAt", System.currentTimeMillis() + 60000)
            .put("ring", true).toString())
        assertNotNull(notification(TaskTimer.RUNNING_ID))

        fireAlarm(TimerReceiver::class.java)
        val done = notification(TaskTimer.DONE_ID)!!
        assertEquals(Reminders.alertChannel(app, true), done.channelId)
        assertNotEquals(Reminders.alertChannel(app, false), done.channelId)
        assertTrue(done.flags and Notification.FLAG_INSISTENT != 0)
        assertNull(notification(TaskTimer.RUNNING_ID))
    }
}

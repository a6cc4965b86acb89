package io.github.alvimex.suisui

import android.app.Notification
import android.text.Spanned
import android.text.style.StrikethroughSpan
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Jobs 3, 4, 8 and 13: the lock-screen card, ticking from it, the new day, the language. */
@RunWith(RobolectricTestRunner::class)
class LockCardTest {
    private val card get() = notification(LockCard.NOTIFICATION_ID)
    private fun title(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun cardListsTodayStrikesDoneOnesAndShowsCountsOnlyInPrivacy() {
        allowNotifications()
        val page = bridge(launch(MainActivity::class.java))
        val settings = JSONObject().put("lockNotify", true).put("lockPrivacy", true)
        page.save(data(task("a"), task("b", "done" to true, "completedAt" to 5), settings = settings, rev = 2))
        val lines = card!!.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!
        assertEquals("○  T-a", lines[0].toString())
        assertEquals("✓  T-b", lines[1].toString())
        assertTrue((lines[1] as Spanned).getSpans(0, 1, StrikethroughSpan::class.java).isNotEmpty())
        assertEquals("今天还有 1 件待办", title(card!!.publicVersion))
        assertFalse(card!!.publicVersion.extras.toString().contains("T-a"))
        page.save(data(task("a"), rev = 3))
        assertNull(card)
    }

    @Test
    fun tickingOnTheCardCompletesAndReplaysIt() {
        allowNotifications()
        store(task("a"), settings = JSONObject().put("lockNotify", true))
        LockCard.update(app)
        card!!.actions[0].actionIntent.send()
        ShadowLooper.idleMainLooper()
        assertTrue(storedTask("a").getBoolean("done"))
        assertEquals("今天的事，圆满完成。", title(card))
    }

    @Test
    fun midnightRollsTheDayOverAndTellsThePage() {
        store(task("once"))
        val activity = launch(MainActivity::class.java)   // arms the alarm
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        store(task("once", "done" to true, "completedAt" to yesterday.timeInMillis),
            task("daily", "repeat" to "daily", "done" to true, "completedAt" to yesterday.timeInMillis),
            rev = 4, day = TodoStore.dayKey(yesterday))
        fireAlarm(MidnightReceiver::class.java)
        assertEquals("once", stored().getJSONArray("archive").getJSONObject(0).getString("id"))
        assertFalse(storedTask("daily").getBoolean("done"))
        assertEquals(5, stored().getLong("rev"))
        assertEquals("window.suisuiNativeChanged && window.suisuiNativeChanged()", web(activity).lastEvaluatedJavascript)
    }

    @Test
    fun englishOnlyWhenTheSettingSaysSo() {
        allowNotifications()
        store(task("a"), settings = JSONObject().put("lockNotify", true).put("lang", "en"))
        LockCard.update(app)
        assertEquals("1 left today", title(card))
    }
}

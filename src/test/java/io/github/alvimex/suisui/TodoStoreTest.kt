package io.github.alvimex.suisui

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class TodoStoreTest {
    private val yesterday = TodoStore.dayKey(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) })

    private fun yesterdays(vararg tasks: JSONObject, autoArchive: Boolean = true, archive: JSONArray = JSONArray()) =
        JSONObject().put("day", yesterday).put("settings", JSONObject().put("autoArchive", autoArchive))
            .put("tasks", JSONArray(tasks.toList())).put("archive", archive)

    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getString("id") }

    @Test
    fun rolloverArchivesResetsAndKeeps() {
        val old = JSONArray().apply { repeat(300) { put(JSONObject().put("id", "old$it")) } }
        val d = yesterdays(task("a", "done" to true, "completedAt" to 1), task("r", "repeat" to "daily", "done" to true, "completedAt" to 1),
            task("n", "done" to true, "completedAt" to System.currentTimeMillis()), task("p"), archive = old)
        assertTrue(TodoStore.rollover(d))
        assertEquals(listOf("r", "n", "p"), ids(d.getJSONArray("tasks")))
        val r = d.getJSONArray("tasks").getJSONObject(0)
        assertFalse(r.getBoolean("done")); assertEquals(0L, r.getLong("completedAt"))
        val archive = d.getJSONArray("archive")
        assertEquals(300, archive.length()); assertEquals("old1", ids(archive).first())
        assertEquals("a", ids(archive).last()); assertTrue(archive.getJSONObject(299).getLong("archivedAt") > 0)
        assertFalse(TodoStore.rollover(d)) // today recorded

        val off = yesterdays(task("a", "done" to true, "completedAt" to 1), autoArchive = false)
        TodoStore.rollover(off)
        assertEquals(listOf("a"), ids(off.getJSONArray("tasks"))); assertEquals(0, off.getJSONArray("archive").length())

        val first = yesterdays(task("a", "done" to true, "completedAt" to 1)).apply { remove("day") }
        assertTrue(TodoStore.rollover(first))
        assertEquals(TodoStore.dayKey(), first.getString("day")); assertEquals(listOf("a"), ids(first.getJSONArray("tasks")))

        store(task("a", "done" to true, "completedAt" to 1), rev = 5, day = yesterday)
        TodoStore.state(app)
        assertEquals(6L, stored().getLong("rev")); assertEquals(listOf("a"), ids(stored().getJSONArray("archive")))
    }

    @Test
    fun dueTodayByRepeatKind() {
        val sat = Calendar.getInstance().apply { set(2024, Calendar.JUNE, 15) }
        val mon = Calendar.getInstance().apply { set(2024, Calendar.JUNE, 17) }
        fun due(cal: Calendar, vararg f: Pair<String, Any>) = TodoStore.dueToday(task("t", *f), cal)
        assertTrue(due(sat, "repeat" to "daily"))
        assertFalse(due(sat, "repeat" to "weekdays")); assertTrue(due(mon, "repeat" to "weekdays"))
        assertTrue(due(sat, "repeat" to "weekly", "repeatDay" to 6)); assertFalse(due(sat, "repeat" to "weekly", "repeatDay" to 1))
        assertTrue(due(sat)); assertTrue(due(sat, "date" to "2024-06-14")); assertTrue(due(sat, "date" to "2024-06-15"))
        assertFalse(due(sat, "date" to "2024-06-16"))
    }

    @Test
    fun pendingPutsPinnedFirstAndLeavesDoneOut() {
        val s = yesterdays(task("a"), task("b", "pinned" to true), task("c", "pinned" to true, "done" to true), task("d"), task("e", "pinned" to true))
        assertEquals(listOf("b", "e", "a", "d"), TodoStore.pending(s).map { it.getString("id") })
    }

    @Test
    fun pageCopiesNeedANewerRevUnlessStoredIsZero() {
        store(task("a"), rev = 5)
        assertFalse(TodoStore.writeFromPage(app, JSONObject().put("rev", 5).toString()))
        assertEquals(5L, stored().getLong("rev"))
        assertTrue(TodoStore.writeFromPage(app, JSONObject().put("rev", 6).toString()))
        store(task("a"), rev = 0)
        assertTrue(TodoStore.writeFromPage(app, JSONObject().put("rev", 0).put("x", 1).toString()))
        assertEquals(1, stored().getInt("x"))
    }

    @Test
    fun completeOrdersLogsAndResetsFocus() {
        val far = 4_000_000_000_000L
        store(task("x", "focusMs" to 150_000), task("y", "done" to true, "completedAt" to far), rev = 2)
        assertTrue(TodoStore.complete(app, "x"))
        val x = storedTask("x")
        assertTrue(x.getBoolean("done")); assertEquals(far + 1, x.getLong("completedAt")); assertEquals(0L, x.getLong("focusMs"))
        val log = stored().getJSONArray("log").getJSONObject(0)
        assertEquals("x", log.getString("id")); assertEquals(2L, log.getLong("min")); assertEquals(far + 1, log.getLong("at"))
        assertEquals(3L, stored().getLong("rev"))
        assertFalse(TodoStore.complete(app, "x")); assertFalse(TodoStore.complete(app, "nope"))
        assertEquals(3L, stored().getLong("rev"))
    }
}

/*
 * Keeps the to-do state as one JSON document in app-private storage, versioned by a "rev" counter.
 * Every method that reads or writes the file is synchronized on this object, so read-modify-write
 * sequences like state and complete cannot interleave. state loads the document and rolls it over
 * to a new day before returning it, saving with rev bumped. complete builds on state. pending,
 * done, dueToday and dayKey are pure helpers over an already parsed state.
 */
package io.github.alvimex.suisui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.Locale

/** 待办持久化：和网页端共用的一份 JSON 文件。 */
object TodoStore {
    private const val FILE = "suisui-data.json"
    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    /**
     * Volatile so a callback set on one thread is seen by others.
     */
    @Volatile var onChange: (() -> Unit)? = null

    @Synchronized
    fun read(ctx: Context): String? = file(ctx).takeIf { it.exists() }?.readText()

    /**
     * Null input, unparseable JSON and a missing rev all yield 0.
     */
    fun rev(json: String?): Long {
        if (json == null) return 0
        return runCatching { JSONObject(json).optLong("rev", 0) }.getOrDefault(0)
    }

    /** 网页把数据交回时：只收比现存版本新的（现存为 0 版时不挡）。 */
    @Synchronized
    fun writeFromPage(ctx: Context, json: String): Boolean {
        val cur = read(ctx)
        // A write is refused only when a stored file exists with rev above 0 and the incoming rev
        // is not larger. With stored rev 5, incoming 5 is refused and 6 is accepted. Unparseable
        // incoming JSON counts as rev 0, so it is refused once rev is positive.
        if (cur != null && rev(json) <= rev(cur) && rev(cur) > 0) return false
        write(ctx, json)
        return true
    }

    @Synchronized
    fun write(ctx: Context, json: String) {
        val f = file(ctx)
        // Writing to a temp file and renaming keeps the old file whole if writing fails partway.
        // If the rename fails, the target is overwritten directly and the temp file is removed.
        val tmp = File(f.parentFile, "$FILE.tmp")
        tmp.writeText(json)
        if (!tmp.renameTo(f)) { f.writeText(json); tmp.delete() }
    }

    /** 读出 state，若跨过了一天则先换日（同一个临界区内），再给外面。 */
    @Synchronized
    fun state(ctx: Context): JSONObject? {
        val s = read(ctx) ?: return null
        val d = runCatching { JSONObject(s) }.getOrNull() ?: return null
        // A rollover is saved with rev raised, so a page copy carrying the old rev is refused by
        // writeFromPage.
        if (rollover(d)) { d.put("rev", d.optLong("rev", 0) + 1); write(ctx, d.toString()) }
        return d
    }

    /** 完成一件待办：标记完成并写进 log。返回是否真的改了。 */
    @Synchronized
    fun complete(ctx: Context, id: String): Boolean {
        val d = state(ctx) ?: return false
        val tasks = d.optJSONArray("tasks") ?: return false
        // completedAt 至少比现有最大值大 1，保证完成顺序
        var floor = 0L
        for (i in 0 until tasks.length())
            floor = maxOf(floor, tasks.getJSONObject(i).optLong("completedAt", 0) + 1)
        var done = false
        for (i in 0 until tasks.length()) {
            val t = tasks.getJSONObject(i)
            // Only the first not-yet-done match changes; an unknown or already-done id returns
            // false without writing.
            if (t.optString("id") == id && !t.optBoolean("done")) {
                t.put("done", true); t.put("completedAt", maxOf(System.currentTimeMillis(), floor))
                val log = d.optJSONArray("log") ?: JSONArray().also { d.put("log", it) }
                // Minutes are truncated: focusMs 150000 logs min 2. focusMs is then reset to 0.
                log.put(JSONObject().put("id", id).put("title", t.optString("title"))
                    .put("group", t.optString("group", "work")).put("at", t.optLong("completedAt"))
                    .put("min", t.optLong("focusMs", 0) / 60000))
                t.put("focusMs", 0)
                done = true; break
            }
        }
        if (!done) return false
        d.put("rev", d.optLong("rev", 0) + 1)
        write(ctx, d.toString()); return true
    }

    fun dueToday(t: JSONObject, cal: Calendar = Calendar.getInstance()): Boolean {
        val wd = cal.get(Calendar.DAY_OF_WEEK) - 1   // 0=周日
        // A weekly task without repeatDay compares wd with itself, so it is due every day. Dated
        // tasks compare strings, which works because dayKey is zero-padded yyyy-MM-dd.
        return when (t.optString("repeat", "none")) {
            "daily" -> true
            "weekdays" -> wd in 1..5
            "weekly" -> wd == t.optInt("repeatDay", wd)
            else -> { val d = t.optString("date", ""); d.isEmpty() || d <= dayKey(cal) }
        }
    }

    /**
     * Pinned tasks come first; each part keeps its array order.
     */
    fun pending(s: JSONObject): List<JSONObject> =
        items(s).filter { !it.optBoolean("done") && dueToday(it) }.let { l ->
            l.filter { it.optBoolean("pinned") } + l.filter { !it.optBoolean("pinned") }
        }

    /**
     * Oldest completion first; tasks without completedAt sort as 0.
     */
    fun done(s: JSONObject): List<JSONObject> =
        items(s).filter { it.optBoolean("done") }.sortedBy { it.optLong("completedAt", 0) }

    private fun items(s: JSONObject): List<JSONObject> {
        val a = s.optJSONArray("tasks") ?: return emptyList()
        // Entries that are not objects are skipped.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /**
     * Locale.US keeps the digits ASCII for string comparison.
     */
    fun dayKey(cal: Calendar = Calendar.getInstance()): String =
        String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))

    private fun startOfToday(): Long {
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    private const val ARCHIVE_LIMIT = 300

    /** 结算：跨天时，今天以前完成的待办入档（开了自动归档时），重复型翻回待办，再记新一天。返回是否改动。 */
    fun rollover(d: JSONObject): Boolean {
        val today = dayKey()
        val last = d.optString("day", "")
        if (last == today) return false
        // The first run only stamps today. Nothing is archived, but it returns true so state saves
        // the day.
        if (last.isEmpty()) { d.put("day", today); return true }
        val midnight = startOfToday()
        // autoArchive counts as on when settings or the key is absent.
        val autoArchive = d.optJSONObject("settings")?.optBoolean("autoArchive", true) ?: true
        val tasks = d.optJSONArray("tasks") ?: JSONArray()
        val archive = d.optJSONArray("archive") ?: JSONArray()
        val kept = JSONArray()
        val now = System.currentTimeMillis()
        for (i in 0 until tasks.length()) {
            val t = tasks.optJSONObject(i) ?: continue
            val isDone = t.optBoolean("done")
            when {
                !isDone -> kept.put(t)
                // Repeating tasks always reset. Done one-off tasks are archived only if completed
                // before today's midnight and autoArchive is on; all others stay.
                t.optString("repeat", "none") != "none" -> { t.put("done", false); t.put("completedAt", 0); kept.put(t) }
                autoArchive && t.optLong("completedAt", 0) < midnight -> { t.put("archivedAt", now); archive.put(t) }
                else -> kept.put(t)
            }
        }
        // 只留最近的
        val trimmed = JSONArray()
        // Only the newest 300 archive entries survive; with 305 entries, copying starts at index
        // 5.
        val from = maxOf(0, archive.length() - ARCHIVE_LIMIT)
        for (i in from until archive.length()) trimmed.put(archive.get(i))
        d.put("tasks", kept); d.put("archive", trimmed); d.put("day", today)
        return true
    }
}

/*
 * Checks under Robolectric that saving tasks from the main page fills the home-screen widget with
 * today's pending count and rows, and that tapping a row's check marks that task done. host binds
 * WidgetService the way a launcher would, wraps the returned factory in a plain adapter, and lays
 * out the list so rows become real child views. titles then reads each row's title text.
 */
package io.github.alvimex.suisui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.android.internal.widget.IRemoteViewsFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Job 9: the home-screen widget shows today's count and rows, and a row's circle ticks it. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /** Serves the rows as the launcher does: through the service's binder, into the widget's own list. */
    private fun host(list: ListView) {
        val intent = Intent(app, WidgetService::class.java)
        val rows = IRemoteViewsFactory.Stub.asInterface(
            Robolectric.buildService(WidgetService::class.java, intent).create().get().onBind(intent))
        // This mirrors the launcher's refresh before any count or view is read.
        rows.onDataSetChanged()
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.count
            override fun getItem(i: Int) = i
            override fun getItemId(i: Int) = rows.getItemId(i)
            // The adapter ignores old, so every call inflates the RemoteViews afresh in the list's
            // context, along with their click handlers.
            override fun getView(i: Int, old: View?, parent: ViewGroup) = rows.getViewAt(i).apply(parent.context, parent)
        }
        // A ListView only creates children during measure and layout, so without these calls
        // childCount stays 0.
        list.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(800, EXACTLY))
        list.layout(0, 0, 400, 800)
    }

    private fun titles(list: ListView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.widget_row_title).text.toString() }

    @Test
    fun showsTodaysPendingRowsAndTicksTheTappedOne() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(SuiSuiWidget::class.java, R.layout.widget_suisui)
        val page = bridge(launch(MainActivity::class.java))
        assertTrue(JSONObject(page.permissions()).getBoolean("widget"))

        // Of the four tasks, c is done and d is dated far ahead, so the expected pending count is
        // 2.
        assertTrue(page.save(data(task("a"), task("b", "pinned" to true), task("c", "done" to true),
            task("d", "date" to "2999-01-01"), rev = 4)))
        val view = widgets.getViewFor(id)
        assertEquals("2", view.findViewById<TextView>(R.id.widget_count).text.toString())

        val list = view.findViewById<ListView>(R.id.widget_list)
        host(list)
        // The pinned task b is expected before a.
        assertEquals(listOf("T-b", "T-a"), titles(list))

        // Child 1 is a's row, given the order checked above.
        list.getChildAt(1).findViewById<View>(R.id.widget_row_check).performClick()
        // Runs work the click posted before storage is read.
        ShadowLooper.idleMainLooper()
        assertTrue(storedTask("a").optBoolean("done"))
        assertFalse(storedTask("b").optBoolean("done"))
        // With a done, only b remains pending, so the count drops to 1.
        assertEquals("1", widgets.getViewFor(id).findViewById<TextView>(R.id.widget_count).text.toString())
    }
}

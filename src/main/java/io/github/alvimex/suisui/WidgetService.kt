package io.github.alvimex.suisui

import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/** Supplies pending todo rows to the list widget. */
class WidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return object : RemoteViewsFactory {
            private var rows: List<Pair<String, String>> = emptyList()

            override fun onCreate() = Unit

            override fun onDataSetChanged() {
                // A null state yields an empty list, and optString gives empty strings for a
                // missing id or title.
                rows = TodoStore.state(applicationContext)
                    ?.let { TodoStore.pending(it) }
                    .orEmpty()
                    .take(20)
                    .map { it.optString("id") to it.optString("title") }
            }

            override fun onDestroy() = Unit

            override fun getCount(): Int = rows.size

            override fun getViewAt(position: Int): RemoteViews {
                // A position past the end draws a blank row with an empty id instead of throwing.
                val (id, title) = rows.getOrNull(position) ?: ("" to "")
                return RemoteViews(packageName, R.layout.widget_row).apply {
                    setTextViewText(R.id.widget_row_title, title)
                    // Fill-in carrying this row's id for the list's click template.
                    setOnClickFillInIntent(R.id.widget_row_check, Intent().putExtra("id", id))
                }
            }

            override fun getLoadingView(): RemoteViews? = null

            override fun getViewTypeCount(): Int = 1

            override fun getItemId(position: Int): Long = rows.getOrNull(position)?.first?.hashCode()?.toLong() ?: position.toLong()

            override fun hasStableIds(): Boolean = true
        }
    }
}

package io.github.alvimex.suisui

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** The home-screen widget: today's count and pending rows; a row's circle ticks it, + opens the app. */
class SuiSuiWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        update(context, manager, ids)

    companion object {
        private fun component(ctx: Context) = ComponentName(ctx, SuiSuiWidget::class.java)

        private fun ids(ctx: Context): IntArray =
            AppWidgetManager.getInstance(ctx)?.getAppWidgetIds(component(ctx)) ?: IntArray(0)

        fun updateAll(ctx: Context) {
            val ids = ids(ctx)
            if (ids.isNotEmpty()) update(ctx, AppWidgetManager.getInstance(ctx), ids)
        }

        private fun update(ctx: Context, manager: AppWidgetManager, ids: IntArray) {
            val count = TodoStore.state(ctx)?.let { TodoStore.pending(it).size } ?: 0
            val openApp = PendingIntent.getActivity(
                ctx, 5, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Mutable, so that each row's fill-in intent adds its id.
            val complete = PendingIntent.getBroadcast(
                ctx, 6, Intent(ctx, CompleteReceiver::class.java).setAction(LockCard.ACTION_COMPLETE),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            for (id in ids) {
                val views = RemoteViews(ctx.packageName, R.layout.widget_suisui).apply {
                    setTextViewText(R.id.widget_title, Lang.t(ctx, "今天", "Today"))
                    setTextViewText(R.id.widget_count, count.toString())
                    setTextViewText(R.id.widget_empty, Lang.t(ctx, "今天的事都完成了", "All done for today"))
                    setRemoteAdapter(R.id.widget_list, Intent(ctx, WidgetService::class.java))
                    setEmptyView(R.id.widget_list, R.id.widget_empty)
                    setPendingIntentTemplate(R.id.widget_list, complete)
                    setOnClickPendingIntent(R.id.widget_add, openApp)
                    setOnClickPendingIntent(R.id.widget_header, openApp)
                }
                manager.updateAppWidget(id, views)
            }
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
        }

        fun placed(ctx: Context): Boolean = ids(ctx).isNotEmpty()

        fun pinSupported(ctx: Context): Boolean =
            AppWidgetManager.getInstance(ctx)?.isRequestPinAppWidgetSupported == true

        /** Asks the launcher to pin one; true when it was asked. */
        fun requestPin(ctx: Context): Boolean =
            pinSupported(ctx) &&
                AppWidgetManager.getInstance(ctx).requestPinAppWidget(component(ctx), null, null)
    }
}

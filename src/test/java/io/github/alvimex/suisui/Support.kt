package io.github.alvimex.suisui

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** What the tests share: the app, its stored data, its page's bridge, its alarms and notifications. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun task(id: String, vararg fields: Pair<String, Any>): JSONObject =
    JSONObject().put("id", id).put("title", "T-$id").apply { fields.forEach { put(it.first, it.second) } }

/** The page's data as the page saves it. */
fun data(vararg tasks: JSONObject, settings: JSONObject = JSONObject(), rev: Long = 1, day: String = TodoStore.dayKey()) =
    JSONObject().put("rev", rev).put("day", day).put("settings", settings).put("tasks", JSONArray(tasks.toList())).toString()

fun store(vararg tasks: JSONObject, settings: JSONObject = JSONObject(), rev: Long = 1, day: String = TodoStore.dayKey()) =
    TodoStore.write(app, data(*tasks, settings = settings, rev = rev, day = day))

fun stored(): JSONObject = JSONObject(TodoStore.read(app)!!)

fun storedTask(id: String): JSONObject =
    stored().getJSONArray("tasks").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.optString("id") == id }

fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

fun notification(id: Int): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

fun alarmsTo(receiver: Class<*>) = alarms().filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

/** Fires the alarm whose intent goes to [receiver], as AlarmManager would. */
fun fireAlarm(receiver: Class<*>) {
    alarmsTo(receiver).first().operation!!.send()
    ShadowLooper.idleMainLooper()
}

fun <T : WebHostActivity> launch(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).setup().get().also { ShadowLooper.idleMainLooper() }

fun webView(activity: WebHostActivity): WebView =
    (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

fun web(activity: WebHostActivity): ShadowWebView = shadowOf(webView(activity))

fun bridge(activity: WebHostActivity) = web(activity).getJavascriptInterface("SuiSuiAndroid") as WebHostActivity.Bridge

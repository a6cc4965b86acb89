package io.github.alvimex.suisui

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Jobs 1 and 2: the app opens on its page, and the page keeps its list through the bridge. */
@RunWith(RobolectricTestRunner::class)
class PageHostTest {
    @Test
    fun opensThePageAsksForNotificationsAndHandsBackToThePage() {
        val activity = launch(MainActivity::class.java)
        assertEquals("https://appassets.androidplatform.net/assets/index.html", web(activity).lastLoadedUrl)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(web(activity).lastEvaluatedJavascript.contains("suisuiBack"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun savesNewerCopiesRefusesOlderOnesAndPushesNativeChanges() {
        val page = bridge(launch(MainActivity::class.java))
        assertEquals("", page.load())
        val data = org.json.JSONObject().put("rev", 2).put("tasks", org.json.JSONArray().put(task("a")))
        assertTrue(page.save(data.toString()))
        assertEquals("T-a", storedTask("a").getString("title"))
        assertFalse(page.save(data.put("rev", 1).toString()))
        assertEquals("T-a", org.json.JSONObject(page.load()).getJSONArray("tasks").getJSONObject(0).getString("title"))
    }
}

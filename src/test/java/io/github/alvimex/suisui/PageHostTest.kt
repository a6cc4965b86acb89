package io.github.alvimex.suisui

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.WebChromeClient
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/** Jobs 1 and 2: the app opens on its page, and the page keeps its list through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageHostTest.ChooserResult::class])
class PageHostTest {
    /** Robolectric has no WebView provider to read a chooser's result. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ChooserResult {
        companion object {
            @Implementation @JvmStatic
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = data?.data?.let { arrayOf(it) }
        }
    }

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
        val activity = launch(MainActivity::class.java)
        val page = bridge(activity)
        assertEquals("", page.load())
        val data = JSONObject(data(task("a"), rev = 2))
        assertTrue(page.save(data.toString()))
        assertEquals("T-a", storedTask("a").getString("title"))
        assertFalse(page.save(data.put("rev", 1).toString()))
        assertEquals("T-a", JSONObject(page.load()).getJSONArray("tasks").getJSONObject(0).getString("title"))
        // A tick from outside the page reaches it while it is shown.
        app.sendBroadcast(Intent(app, CompleteReceiver::class.java).putExtra("id", "a"))
        ShadowLooper.idleMainLooper()
        assertEquals("window.suisuiNativeChanged && window.suisuiNativeChanged()", web(activity).lastEvaluatedJavascript)
    }

    @Test
    fun savesTheListImageIntoPictures() {
        val activity = launch(MainActivity::class.java)
        val png = ByteArrayOutputStream()
        // Robolectric's resolver has no media store: the first insert answers …/1.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)
        bridge(activity).saveImage(Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.DEFAULT), "碎碎清单-1.png")
        ShadowLooper.idleMainLooper()
        val values = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/碎碎清单", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(listOf<Byte>(1, 2, 3), png.toByteArray().toList())
        assertEquals("window.suisuiImageSaved && window.suisuiImageSaved(true)", web(activity).lastEvaluatedJavascript)
    }

    @Test
    fun backsUpToAPickedFileAndHandsAPickedFileToThePage() {
        val activity = launch(MainActivity::class.java)
        val out = ByteArrayOutputStream()
        val doc = Uri.parse("content://docs/backup.json")
        shadowOf(app.contentResolver).registerOutputStream(doc, out)
        bridge(activity).exportBackup("{\"rev\":7}", "suisui-backup.json")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(doc))
        ShadowLooper.idleMainLooper()
        assertEquals("{\"rev\":7}", out.toString(Charsets.UTF_8))
        assertEquals("window.suisuiExportDone && window.suisuiExportDone(true)", web(activity).lastEvaluatedJavascript)

        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/json")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("application/json")
        }
        assertTrue(web(activity).webChromeClient!!.onShowFileChooser(webView(activity), { picked = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals(doc, picked!!.single())
    }

    @Test
    fun permissionsPanelReportsAndOpensSettings() {
        val activity = launch(MainActivity::class.java)
        val page = bridge(activity)
        LockLauncher.launch(app)
        var perms = JSONObject(page.permissions())
        assertFalse(perms.getBoolean("notifications"))
        assertEquals(1, perms.getInt("screenOffs"))
        page.resetLockStats()
        assertEquals(0, JSONObject(page.permissions()).getInt("screenOffs"))
        page.openNotificationSettings()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        allowNotifications()
        assertTrue(JSONObject(page.permissions()).getBoolean("notifications"))
    }
}

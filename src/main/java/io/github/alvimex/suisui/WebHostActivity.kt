/*
 * Hosts a web app in a WebView, serving it from packaged assets through WebViewAssetLoader on the
 * appassets.androidplatform.net https origin, and links it to native code through a JavaScript
 * interface named SuiSuiAndroid. The page calls Bridge methods. Results that arrive later, such as
 * activity results, permission answers and saved files, go back through js(), which calls optional
 * window.suisui* functions on the page. The activity-result launchers are field initializers, so
 * they are registered before the activity starts. A lockMode subclass skips the inset bars and
 * back handling, and pauses the WebView while stopped.
 */
package io.github.alvimex.suisui

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader

import java.util.Locale

import kotlin.math.max

import org.json.JSONObject

/**
 * An activity that hosts the SuiSui web app in a WebView and serves the packed
 * assets from an https origin. Subclasses can configure their own window,
 * startup page and lock mode.
 */
open class WebHostActivity : ComponentActivity() {
    /**
     * Set in onCreate. js, onStart and onStop check isInitialized because they can run before it
     * is assigned.
     */
    protected lateinit var web: WebView

    /**
     * The page's pending file-chooser callback. It is answered exactly once, either by the
     * pickFiles result or by null when a newer chooser replaces it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Export text held between exportBackup and the createDocument result, where it is read and
     * cleared.
     */
    private var pendingExport: String? = null

    protected open val startPath = "index.html"
    /**
     * When true, there are no inset bars and no back callback, the bars always get light icons,
     * the WebView pauses on stop, and Bridge.unlock takes effect.
     */
    protected open val lockMode = false

    /**
     * parseResult yields null for a cancelled pick, which tells the page that no file was chosen.
     */
    private val pickFiles = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        fileCallback?.onReceiveValue(
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        )
        // Cleared so a later chooser never answers an already-used callback.
        fileCallback = null
    }
    private val createDocument = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        val content = pendingExport
        // saved is true only when a stream opened and the write threw nothing. A null stream makes
        // the comparison false, and so does a cancelled pick (null uri).
        val saved = if (uri == null || content == null) false else runCatching {
            contentResolver.openOutputStream(uri)?.use { out ->
                out.write(content.toByteArray(Charsets.UTF_8))
            } != null
        }.getOrDefault(false)
        // Cleared on every outcome so old content is never written by a later pick.
        pendingExport = null
        // Each page callback is guarded by an existence check so a page without the handler does
        // not throw.
        js("window.suisuiExportDone && window.suisuiExportDone(${saved})")
    }
    /**
     * The dialog's granted flag is not forwarded. The page receives whatever
     * LockCard.notificationsAllowed reports after LockCard.update.
     */
    private val askNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        LockCard.update(this)
        js("window.suisuiAndroidPermission && window.suisuiAndroidPermission(${LockCard.notificationsAllowed(this)})")
    }

    /**
     * Runs before edge-to-edge and setContentView, so a subclass can set window flags before any
     * view exists.
     */
    protected open fun configureWindow() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWindow()
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val root = FrameLayout(this)
        web = WebView(this)
        // Transparent so the root and window background show wherever the page draws nothing.
        web.setBackgroundColor(Color.TRANSPARENT)
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        if (!lockMode) {
            // One colour for night mode and one for day, painted behind the status and navigation
            // bars.
            val bar = if (isNight()) 0xFF131313.toInt() else 0xFFFBFBFD.toInt()
            val top = View(this).apply { setBackgroundColor(bar) }
            val bottom = View(this).apply { setBackgroundColor(bar) }
            // The strips start at zero height; the insets listener sizes them.
            root.addView(top, FrameLayout.LayoutParams(MATCH_PARENT, 0, Gravity.TOP))
            root.addView(bottom, FrameLayout.LayoutParams(MATCH_PARENT, 0, Gravity.BOTTOM))
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
                // Takes the larger of navigation bar and keyboard, e.g. nav 48 px with keyboard
                // 900 px gives 900, so the page shrinks above an open keyboard and the bottom
                // strip fills the space beneath it.
                val safeBottom = max(bars.bottom, keyboard.bottom)
                top.layoutParams.apply {
                    height = bars.top
                }.also(top::setLayoutParams)
                bottom.layoutParams.apply {
                    height = safeBottom
                }.also(bottom::setLayoutParams)
                (web.layoutParams as FrameLayout.LayoutParams).apply {
                    // Margins keep the page clear of every system bar, including side bars in
                    // landscape.
                    setMargins(bars.left, bars.top, bars.right, safeBottom)
                }.also(web::setLayoutParams)
                // Insets are returned unconsumed, so other listeners still receive them.
                insets
            }
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The page returns 1 if it handled back. evaluateJavascript delivers the
                    // result JSON-encoded, so the number arrives as the string "1".
                    web.evaluateJavascript("(window.suisuiBack && window.suisuiBack()) ? 1 : 0") { value ->
                        if (value != "1") {
                            // Disabling this callback for the nested dispatch makes it fall
                            // through to the next handler or the default finish instead of
                            // re-entering here; it is then re-enabled for later presses.
                            isEnabled = false
                            onBackPressedDispatcher.onBackPressed()
                            isEnabled = true
                        }
                    }
                }
            })
        }

        val controller = WindowCompat.getInsetsController(window, root)
        // Light bars with dark icons only outside lock mode and in day mode; lock mode and night
        // mode get light icons.
        controller.isAppearanceLightStatusBars = !lockMode && !isNight()
        controller.isAppearanceLightNavigationBars = !lockMode && !isNight()

        // Only /assets/ paths on the default asset domain map to packaged assets. Other requests
        // get null from the loader and load normally.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Keep text at 100% regardless of the system font size.
            textZoom = 100
            allowFileAccess = false
            allowContentAccess = true
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // The asset origin stays in the WebView. Any other link goes to an external app, a
                // missing handler is swallowed, and returning true stops the WebView from
                // navigating.
                if (request.url.host == "appassets.androidplatform.net") return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // A still-pending callback is answered with null before it is replaced, so every
                // callback the WebView hands over gets exactly one answer.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                return runCatching {
                    pickFiles.launch(params.createIntent())
                    true
                }.getOrElse {
                    // Returning false tells the WebView the chooser did not open, so the callback
                    // is dropped without invoking it.
                    fileCallback = null
                    false
                }
            }
        }
        // Added before loadUrl so the interface exists when the first page runs.
        web.addJavascriptInterface(Bridge(), "SuiSuiAndroid")
        web.loadUrl("https://appassets.androidplatform.net/assets/$startPath")
    }

    override fun onResume() {
        super.onResume()
        // Store changes are pushed to the page only between onResume and onPause.
        TodoStore.onChange = {
            js("window.suisuiNativeChanged && window.suisuiNativeChanged()")
        }
        LockCard.update(this)
        // Refreshes the page on return, since the store may have changed while it was in the
        // background.
        js(
            "window.suisuiNativeChanged && window.suisuiNativeChanged(); " +
                "window.suisuiAndroidResume && window.suisuiAndroidResume()"
        )
    }

    override fun onPause() {
        TodoStore.onChange = null
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Lock mode pauses WebView timers and scripts while the activity is stopped; onStart
        // resumes them.
        if (lockMode && ::web.isInitialized) web.onPause()
    }

    override fun onStart() {
        super.onStart()
        if (lockMode && ::web.isInitialized) web.onResume()
    }

    private fun isNight(): Boolean =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    /**
     * Callable from any thread. post queues the script on the UI thread, and its result is
     * discarded.
     */
    protected fun js(code: String) {
        if (!::web.isInitialized) return
        web.post { web.evaluateJavascript(code, null) }
    }

    protected fun requestNotificationsIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !LockCard.permissionGranted(this)) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * If the keyguard is locked, the dismiss is requested first: success runs finalize, while an
     * error only leaves the task. Either way, finish is the fallback when moveTaskToBack returns
     * false.
     */
    protected fun leaveLock(openApp: Boolean) {
        val finalize = {
            if (openApp) {
                // NEW_TASK is added to the MainActivity intent.
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            if (!moveTaskToBack(true)) finish()
        }
        val keyguard = getSystemService(KeyguardManager::class.java)
        if (keyguard == null || !keyguard.isKeyguardLocked) {
            finalize()
        } else {
            keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = finalize()
                override fun onDismissError() {
                    if (!moveTaskToBack(true)) finish()
                }
            })
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so the methods that launch
     * activities or touch views hop to the UI thread with runOnUiThread.
     */
    inner class Bridge {
        @JavascriptInterface
        fun load(): String = TodoStore.read(this@WebHostActivity) ?: ""

        @JavascriptInterface
        fun save(json: String): Boolean {
            if (runCatching { JSONObject(json) }.isFailure) return true
            // LockCard refreshes only after the store accepted the write; a failed write returns
            // false.
            if (!TodoStore.writeFromPage(this@WebHostActivity, json)) return false
            LockCard.update(this@WebHostActivity)
            return true
        }

        @JavascriptInterface
        fun isLockMode(): Boolean = lockMode

        /**
         * Any failure (class missing, method hidden, or null result failing the String cast)
         * yields "".
         */
        private fun readSystemProperty(k: String): String = runCatching {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, k) as String
        }.getOrDefault("")

        @JavascriptInterface
        fun deviceModel(): String {
            // Aliases of the manufacturer's marketing name, covering several OEMs.
            val marketName = listOf(
                "ro.product.marketname",
                "ro.vendor.oplus.market.name",
                "ro.oppo.market.name",
                "ro.vivo.market.name",
                "ro.config.marketing_name",
                "ro.product.vendor.marketname",
            ).map(::readSystemProperty).firstOrNull { it.isNotBlank() }
            // The first letter is uppercased in the root locale, e.g. "samsung" becomes "Samsung".
            val vendor = Build.MANUFACTURER
                .orEmpty()
                .replaceFirstChar { it.uppercase(Locale.ROOT) }
            // trim removes the leading space when the manufacturer is empty.
            val fallback = "$vendor ${Build.MODEL.orEmpty()}".trim()
            // The first non-blank market-name property wins over the fallback; the result is
            // capped at 40 characters.
            return (marketName ?: fallback).take(40)
        }

        @JavascriptInterface
        fun notificationsAllowed(): Boolean = LockCard.notificationsAllowed(this@WebHostActivity)

        /**
         * A snapshot returned as a JSON string; each value is read fresh on every call.
         */
        @JavascriptInterface
        fun permissions(): String = JSONObject()
            .put("notifications", LockCard.notificationsAllowed(this@WebHostActivity))
            .put("overlay", Settings.canDrawOverlays(this@WebHostActivity))
            .put("lockScreenRunning", ScreenService.running)
            .put("battery", LockLauncher.batteryUnrestricted(this@WebHostActivity))
            .put("fullScreen", LockLauncher.fullScreenAllowed(this@WebHostActivity))
            .put("needsFullScreenSetting", Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            .put("screenOffs", LockLauncher.stats(this@WebHostActivity).first)
            .put("shown", LockLauncher.stats(this@WebHostActivity).second)
            .put("brand", Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT))
            .put("widget", SuiSuiWidget.placed(this@WebHostActivity))
            .put("widgetPinnable", SuiSuiWidget.pinSupported(this@WebHostActivity))
            .toString()

        @JavascriptInterface
        fun requestNotificationPermission() = runOnUiThread {
            // The system dialog is used only where the runtime permission exists and is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !LockCard.permissionGranted(this@WebHostActivity)) {
                askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // Already granted (or pre-13): the system dialog never shows, so
                // fall back to the app's notification settings - then report the
                // current state so the UI refreshes either way.
                if (!LockCard.notificationsAllowed(this@WebHostActivity)) openNotificationSettings()
                // The current state is reported even when nothing changed, so the page can
                // refresh.
                js("window.suisuiAndroidPermission && window.suisuiAndroidPermission(${LockCard.notificationsAllowed(this@WebHostActivity)})")
            }
        }

        @JavascriptInterface
        fun openNotificationSettings() = runOnUiThread {
            // runCatching discards any exception from startActivity, such as a missing settings
            // screen.
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                )
            }
        }

        @JavascriptInterface
        fun openOverlaySettings() = runOnUiThread {
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
            }
        }

        @JavascriptInterface
        fun requestBatteryExemption() = runOnUiThread {
            val direct = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")
            )
            // Falls back to the general optimisation list when the per-app request screen cannot
            // start.
            if (runCatching { startActivity(direct) }.isFailure) {
                runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            }
        }

        @JavascriptInterface
        fun pinWidget(): Boolean = SuiSuiWidget.requestPin(this@WebHostActivity)

        @JavascriptInterface
        fun openFullScreenSettings() = runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                runCatching {
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
            }
        }

        @JavascriptInterface
        fun setTimer(json: String) =
            TaskTimer.set(this@WebHostActivity, json)

        @JavascriptInterface
        fun saveImage(base64: String, fileName: String) {
            // Bad base64 makes decode throw, which yields false like a failed save; the outcome
            // goes to suisuiImageSaved.
            val saved = runCatching {
                TaskTimer.saveImage(
                    this@WebHostActivity,
                    Base64.decode(base64, Base64.DEFAULT),
                    fileName,
                )
            }.getOrDefault(false)
            js("window.suisuiImageSaved && window.suisuiImageSaved(" + saved + ")")
        }

        @JavascriptInterface
        fun resetLockStats() =
            LockLauncher.resetStats(this@WebHostActivity)

        @JavascriptInterface
        fun openAppPermissions() = runOnUiThread {
            // The vendor-specific permission editor is tried first, then the standard app details
            // page.
            val xiaomi = Intent("miui.intent.action.APP_PERM_EDITOR")
                .putExtra("extra_pkgname", packageName)
            val details = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")
            )
            if (runCatching { startActivity(xiaomi) }.isFailure) {
                runCatching { startActivity(details) }
            }
        }

        @JavascriptInterface
        fun unlock(openApp: Boolean) = runOnUiThread { if (lockMode) leaveLock(openApp) }

        @JavascriptInterface
        fun exportBackup(json: String, fileName: String) {
            // Stored before launching so the createDocument callback finds it; fileName is the
            // suggested document title.
            pendingExport = json
            runOnUiThread { createDocument.launch(fileName) }
        }

        @JavascriptInterface
        fun haptic(kind: String) = runOnUiThread {
            val feedback = when {
                // CONFIRM exists from API 30. "done" on older versions and every other kind use
                // CLOCK_TICK.
                kind == "done" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                    HapticFeedbackConstants.CONFIRM
                else -> HapticFeedbackConstants.CLOCK_TICK
            }
            web.performHapticFeedback(feedback)
        }

        @JavascriptInterface
        fun version(): String = runCatching {
            // A null versionName or a lookup failure yields "".
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        }.getOrDefault("")

        @JavascriptInterface
        fun hasSystemWallpaper(): Boolean = true
    }
}

package io.github.alvimex.suisui

import android.content.Context
import org.json.JSONObject

/** Language picked in the app. Native surfaces read the same setting. */
object Lang {
    /**
     * A missing store, unreadable JSON or any other failure falls back to Chinese.
     */
    fun en(ctx: Context): Boolean = try {
        val raw = TodoStore.read(ctx) ?: return false
        JSONObject(raw).optJSONObject("settings")?.optString("lang") == "en"
    } catch (_: Throwable) {
        false
    }

    /**
     * Chinese is the default; English only when the setting is exactly "en".
     */
    fun t(ctx: Context, zh: String, en: String): String = if (en(ctx)) en else zh
}

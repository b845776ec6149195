package space.dortatix.heliogram

import android.content.Context

// Key-value store for the app's persistent settings, kept in a "heliogram"
// prefs file.
object Prefs {
    private const val FILE = "heliogram"
    private const val LOCK_PRODUCT = "lockScreenProduct"   // legacy single id
    private const val LOCK_PRODUCTS = "lockScreenProducts"  // set, CSV
    private const val LOCK_ON = "lockScreenOn"
    private const val LOCK_SHOWN = "lockScreenShown"     // the shot actually shown
    private const val LOCK_FILL = "lockScreenFill"
    private const val LOCK_CONTRAST = "lockScreenContrast"
    private const val MOVIE_FPS = "movieFramesPerSecond" // wallpaper render frame rate
    // Live wallpaper's own set, independent of the lock screen's.
    private const val WALLPAPER_PRODUCT = "liveWallpaperProduct"
    private const val WALLPAPER_PRODUCTS = "liveWallpaperProducts"
    private const val WALLPAPER_FILL = "liveWallpaperFill"
    private const val WALLPAPER_CONTRAST = "liveWallpaperContrast"
    private const val UPDATE_FEED = "updateFeedJson"
    private const val UPDATE_CHECKED = "updateCheckedMs"
    // The version code of an update the user dismissed.
    private const val UPDATE_DISMISSED = "updateDismissedCode"

    // The product used when none is chosen.
    const val DEFAULT_PRODUCT = "171"

    // The store's host, used to build product links.
    const val STORE_HOST = "shop.example"

    /**
     * Every setting lives in this one private file, so all accessors share one store.
     */
    private fun prefs(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // The last release feed the app saw, and when it was fetched.
    fun updateChecked(c: Context) = prefs(c).getLong(UPDATE_CHECKED, 0L)
    fun updateFeed(c: Context) = prefs(c).getString(UPDATE_FEED, null)
    /**
     * Feed and fetch time go in one edit, so they are written together.
     */
    fun setUpdateFeed(c: Context, json: String, atMs: Long) =
        prefs(c).edit().putString(UPDATE_FEED, json).putLong(UPDATE_CHECKED, atMs).apply()
    /**
     * 0 until a version is dismissed.
     */
    fun updateDismissed(c: Context) = prefs(c).getInt(UPDATE_DISMISSED, 0)
    fun setUpdateDismissed(c: Context, code: Int) =
        prefs(c).edit().putInt(UPDATE_DISMISSED, code).apply()

    // ---- Lock screen -------------------------------------------------------------

    // The product set, in order, stored as CSV. When empty or absent it falls back
    // to the legacy single id under `old`, then to the default product.
    private fun ids(c: Context, key: String, old: String): List<String> {
        val csv = prefs(c).getString(key, null)
        if (csv != null) {
            // Empty entries are dropped: "a,,b" reads as [a, b], and a list with no entries left
            // falls through to the fallback.
            val list = csv.split(",").filter { it.isNotEmpty() }
            if (list.isNotEmpty()) return list
        }
        // Never empty: the legacy id, else the default, so callers always get at least one
        // product.
        return listOf(prefs(c).getString(old, DEFAULT_PRODUCT) ?: DEFAULT_PRODUCT)
    }
    private fun setIds(c: Context, key: String, ids: List<String>) {
        // Order is kept. An empty list reads back as the legacy id or the default.
        prefs(c).edit().putString(key, ids.joinToString(",")).apply()
    }

    fun lockOn(c: Context) = prefs(c).getBoolean(LOCK_ON, false)
    fun setLockOn(c: Context, on: Boolean) = prefs(c).edit().putBoolean(LOCK_ON, on).apply()
    fun lockProducts(c: Context) = ids(c, LOCK_PRODUCTS, LOCK_PRODUCT)
    fun setLockProducts(c: Context, ids: List<String>) = setIds(c, LOCK_PRODUCTS, ids)
    // The live wallpaper's set, separate from the lock screen's.
    fun wallpaperProducts(c: Context) = ids(c, WALLPAPER_PRODUCTS, WALLPAPER_PRODUCT)
    fun setWallpaperProducts(c: Context, ids: List<String>) = setIds(c, WALLPAPER_PRODUCTS, ids)
    fun lockFill(c: Context) = prefs(c).getBoolean(LOCK_FILL, false)
    fun setLockFill(c: Context, fill: Boolean) = prefs(c).edit().putBoolean(LOCK_FILL, fill).apply()
    // The live wallpaper's fill, separate from the lock screen's.
    fun wallpaperFill(c: Context) = prefs(c).getBoolean(WALLPAPER_FILL, false)
    fun setWallpaperFill(c: Context, fill: Boolean) =
        prefs(c).edit().putBoolean(WALLPAPER_FILL, fill).apply()
    // The id of the shot currently shown.
    fun lockShown(c: Context) = prefs(c).getString(LOCK_SHOWN, null)
    fun setLockShown(c: Context, id: String) = prefs(c).edit().putString(LOCK_SHOWN, id).apply()
    /**
     * 1 is full contrast; the wallpaper adds no dimming at 1 or above.
     */
    fun lockContrast(c: Context) = prefs(c).getFloat(LOCK_CONTRAST, 1f)
    fun setLockContrast(c: Context, v: Float) = prefs(c).edit().putFloat(LOCK_CONTRAST, v).apply()
    fun wallpaperContrast(c: Context) = prefs(c).getFloat(WALLPAPER_CONTRAST, 1f)
    fun setWallpaperContrast(c: Context, v: Float) =
        prefs(c).edit().putFloat(WALLPAPER_CONTRAST, v).apply()

    // The frame rate to play clips at; 0 means native speed.
    fun movieFps(c: Context) = prefs(c).getFloat(MOVIE_FPS, 0f)
    fun setMovieFps(c: Context, fps: Float) = prefs(c).edit().putFloat(MOVIE_FPS, fps).apply()

    // Playback speed for a clip encoded at the given frame rate: 1.0 when the
    // stored rate is 0 (full speed) or not below the clip's fps, otherwise the
    // ratio (< 1). Shared by the wallpaper and widget.
    fun speed(c: Context, nativeFps: Float): Float {
        val fps = movieFps(c)
        // A stored 0 or an unknown native rate means full speed, which also keeps the division off
        // a zero.
        if (fps <= 0f || nativeFps <= 0f || fps >= nativeFps) return 1f
        // Example: stored 12 with a 24 fps clip gives 0.5; stored 30 with that clip gives 1.
        return fps / nativeFps
    }

    // The lowest contrast offered.
    const val MIN_CONTRAST = 0.20f
}

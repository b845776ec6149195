package space.dortatix.heliogram.contract

import org.json.JSONObject

/**
 * The release the APK feed advertises, and the rules for accepting it.
 *
 * @property versionCode Compared against the installed version code; [version]
 *    is not compared.
 *
 * @property url Must start with [DOWNLOADS], enforced in [newer]. A feed that
 *    points elsewhere proposes nothing.
 */
data class AppUpdate(
    val version: String,
    val versionCode: Int,
    val url: String,
    val sha256: String,
) {
    companion object {
        const val FEED = "https://downloads.example/heliogram/android/android.json"

        /** The one place a release may come from. */
        private const val DOWNLOADS = "https://downloads.example/heliogram/"

        /**
         * 86,400,000 ms. In due, a gap of exactly this much already counts as due, because until
         * excludes the end.
         */
        const val DAY_MS = 24L * 60L * 60L * 1000L

        /** True when no check ran within the last day, or the clock went backwards. */
        fun due(lastCheckMs: Long, nowMs: Long): Boolean =
            nowMs - lastCheckMs !in 0 until DAY_MS

        /**
         * The update this feed offers over [installedCode], or null when it is
         * not newer, is not hosted under [DOWNLOADS], or cannot be parsed.
         */
        fun newer(json: String, installedCode: Int): AppUpdate? = try {
            val o = JSONObject(json)
            val u = AppUpdate(
                version = o.getString("version"),
                versionCode = o.getInt("versionCode"),
                url = o.getString("url"),
                sha256 = o.getString("sha256"),
            )
            // An equal version code proposes nothing. The trailing slash in DOWNLOADS stops a path
            // that only begins the same, such as ".../heliogramx", from passing.
            if (u.versionCode > installedCode && u.url.startsWith(DOWNLOADS)) u else null
        } catch (e: Exception) {
            // A missing key, a wrong type or malformed JSON all end here, so a bad feed never
            // throws to the caller.
            null
        }
    }
}

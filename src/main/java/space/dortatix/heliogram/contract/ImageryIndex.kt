package space.dortatix.heliogram.contract

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The server's shape, read defensively: products that fail to map are skipped
 * rather than failing the whole parse.
 *
 * Each record also gets a verdict line, so a record left out of [products]
 * says why.
 */
data class ImageryIndex(
    val generated: String?,
    val mirrored: String?,
    val products: List<RemoteProduct>,
    val verdicts: List<String>,
) {
    companion object {
        fun parse(text: String): ImageryIndex? {
            // Malformed text, or a root that is not an object, gives null rather than an empty
            // index.
            val root = try {
                JSONObject(text)
            } catch (e: JSONException) {
                return null
            }
            // A missing or non-array "products" also gives null. An empty array gives an index
            // with no products.
            val arr = root.opt("products") as? JSONArray ?: return null
            // One verdict per element, in array order, so verdicts can be longer than products.
            val judged = (0 until arr.length()).map { judge(arr.opt(it)) }
            return ImageryIndex(
                generated = root.string("generated"),
                mirrored = root.string("mirrored"),
                products = judged.mapNotNull { it.first },
                verdicts = judged.map { it.second },
            )
        }

        /** Maps one array element to a product, or to null, with a verdict line. */
        fun judge(element: Any?): Pair<RemoteProduct?, String> {
            // "?" stands where no id can be read.
            val o = element as? JSONObject ?: return null to "reject ? not an object"
            val id = o.string("id") ?: return null to "reject ? no id"
            val updated = o.string("updated")
                ?: return null to "reject $id no updated"
            val p = RemoteProduct(
                id = id,
                label = o.string("label"),
                updated = updated,
                video = o.string("video"),
                videoV = o.string("video_v"),
                img1k = o.string("img1k"),
                stillV = o.string("still_v"),
            )
            // A product with no video to play is rejected.
            if (p.videos.isEmpty()) {
                return null to "reject $id no video or video_v"
            }
            // The verdict names the first entry of videos.
            return p to "ok $id ${p.videos[0]}"
        }

        /**
         * Only string values count. A number, or a JSON null, under the key reads as missing.
         */
        private fun JSONObject.string(key: String): String? = opt(key) as? String
    }
}

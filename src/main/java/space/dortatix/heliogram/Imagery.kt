package space.dortatix.heliogram

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import space.dortatix.heliogram.contract.ImageryIndex
import space.dortatix.heliogram.contract.RemoteProduct

/**
 * The imagery server: its index of products at the root, and the movies and stills that the
 * index names by paths relative to that root. Every call blocks, so callers stay off the main thread.
 */
object Imagery {
    private const val SERVER = "https://imagery.example/"
    private const val INDEX = "index.json"

    /** The full address of a path that the index gives. */
    fun url(path: String): String = SERVER + path.removePrefix("/")

    /** The index's products, each verdict logged; empty when the index can't be had or parsed. */
    fun products(context: Context): List<RemoteProduct> {
        val index = try {
            ImageryIndex.parse(fetch(url(INDEX)).decodeToString())
        } catch (e: IOException) {
            Log.w("Heliogram", "imagery index: ${e.message}")
            null
        } ?: return emptyList()
        index.verdicts.forEach { Log.i("Heliogram", "imagery: $it") }
        return index.products
    }

    /** The product's first still, no larger than [size] on its longer side; null when there is none. */
    fun still(context: Context, id: String, size: Int): Bitmap? {
        val path = products(context).firstOrNull { it.id == id }?.stills?.firstOrNull() ?: return null
        val bytes = try {
            fetch(url(path))
        } catch (e: IOException) {
            Log.w("Heliogram", "still $id: ${e.message}")
            return null
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer <= size) return bitmap
        // The aspect ratio is kept: a 2048x1024 still asked at 1024 gives 1024x512.
        return Bitmap.createScaledBitmap(bitmap, bitmap.width * size / longer, bitmap.height * size / longer, true)
    }

    private fun fetch(address: String): ByteArray {
        val conn = URL(address).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} from $address")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}

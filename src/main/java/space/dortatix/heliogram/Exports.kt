/*
 * Lets the player hand a product's movie or still to the user. ExportButton offers whichever of
 * the two addresses exists and passes the chosen one on, and Exports then saves it to shared
 * storage or shares it. Both save and share first run download on the IO dispatcher, which writes
 * the file into the cache's exports folder and returns it with its MIME type. They then come back
 * to the activity's lifecycle scope to show a toast or start the share chooser. An IOException in
 * either path ends in a toast instead of reaching the caller.
 */
package space.dortatix.heliogram

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A player button with its icon and word: a tap offers the movie and the still, whichever of the
 * two is there, and hands the chosen address to [onPick].
 */
@Composable
fun ExportButton(icon: Int, word: String, video: String?, still: String?, onPick: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    // Null addresses drop out, so with neither address the list is empty and the button below is
    // disabled; Movie, when present, always comes before Still.
    val options = listOfNotNull(video?.let { "Movie" to it }, still?.let { "Still" to it })
    Box {
        TextButton(onClick = { expanded.value = true }, enabled = options.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(icon), null, Modifier.size(20.dp).padding(end = 4.dp))
                Text(word, color = Color.White)
            }
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // Picking an item closes the menu and then hands that item's address to onPick.
            options.forEach { (name, address) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { expanded.value = false; onPick(address) })
            }
        }
    }
}

/** Saving to the phone's shared storage, and sharing through the system share sheet. */
object Exports {
    /** Downloads [address] into Movies or Pictures, named after [base]. */
    fun save(activity: ComponentActivity, address: String, base: String) {
        // The work runs in the activity's lifecycle scope, so it is cancelled along with the
        // activity, and then no toast follows.
        activity.lifecycleScope.launch {
            // The download and the MediaStore writes happen on the IO dispatcher; the block yields
            // the folder name on success or null on any IOException, and the toast is then shown
            // back on the main thread.
            val folder = withContext(Dispatchers.IO) {
                try {
                    val (file, type) = download(activity, address, base)
                    // Only video/ types go to Movies and the video collection; anything else,
                    // including the application/octet-stream fallback, lands in Pictures and the
                    // images collection.
                    val video = type.startsWith("video/")
                    val folder = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
                        put(MediaStore.MediaColumns.MIME_TYPE, type)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                    }
                    val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                     else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    val resolver = activity.contentResolver
                    // A null insert or a null stream is turned into an IOException, so it falls
                    // into the same catch and ends in the failure toast.
                    val uri = resolver.insert(collection, values) ?: throw IOException("no shared storage")
                    (resolver.openOutputStream(uri) ?: throw IOException("can't write $uri")).use { out ->
                        file.inputStream().use { it.copyTo(out) }
                    }
                    // The folder name is the result, so a still is reported as "Saved to
                    // Pictures".
                    folder
                } catch (e: IOException) {
                    null
                }
            }
            val text = folder?.let { "Saved to $it" } ?: "Couldn't save it"
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    }

    /** Downloads [address] into the cache and offers it, with [text], to the share sheet. */
    fun share(activity: ComponentActivity, address: String, base: String, text: String) {
        activity.lifecycleScope.launch {
            val download = withContext(Dispatchers.IO) {
                try { download(activity, address, base) } catch (e: IOException) { null }
            }
            // A null download means the fetch threw an IOException, and nothing is offered to the
            // share sheet.
            if (download == null) {
                Toast.makeText(activity, "Couldn't fetch it", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val (file, type) = download
            // The authority is the package name plus .files; getUriForFile accepts only a file
            // under a path that this provider exposes.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
            // The read grant lets the receiving app open the content URI.
            val send = Intent(Intent.ACTION_SEND)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(send, null))
        }
    }

    /** The file at [address] in the cache's exports folder as base.extension, with its MIME type. */
    private fun download(context: Context, address: String, base: String): Pair<File, String> {
        // Uri.parse keeps the query out of the last segment, so ".../a.mp4?v=2" gives "mp4"; a
        // segment with no dot gives an empty extension, and the file is then named just base.
        val extension = Uri.parse(address).lastPathSegment.orEmpty().substringAfterLast('.', "")
        val folder = File(context.cacheDir, "exports").apply { mkdirs() }
        // The same base and extension always give the same name, so each download overwrites the
        // last one: base 171 with still.png becomes exports/171.png.
        val file = File(folder, if (extension.isEmpty()) base else "$base.$extension")
        val conn = URL(address).openConnection() as HttpURLConnection
        // With 20-second connect and read timeouts, a stalled server surfaces as an IOException.
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        try {
            // Any final status other than 200 is thrown as an IOException, so the callers show
            // their failure toast.
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} from $address")
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            // Parameters after ';' are dropped, so "video/mp4; codecs=x" becomes "video/mp4"; a
            // missing Content-Type falls back to application/octet-stream.
            return file to (conn.contentType?.substringBefore(';') ?: "application/octet-stream")
        } finally {
            // disconnect runs on success and on failure alike.
            conn.disconnect()
        }
    }
}

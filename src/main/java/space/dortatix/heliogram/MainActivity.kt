/*
 * Shows the app's home screen. On each creation the activity schedules background refresh work,
 * then shows a Compose grid of products that is loaded off the main thread, with each tile loading
 * its own poster. A tap hands the product and the whole listed set to play, which builds the
 * player intent. Beside the products, pendingUpdate refreshes a cached update feed when a check is
 * due, and Home shows a card for a newer version unless that version was dismissed. Gold, Panel
 * and Muted are the colours shared by the theme and the cards.
 */
package space.dortatix.heliogram

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.dortatix.heliogram.contract.AppUpdate
import space.dortatix.heliogram.contract.Cycle
import space.dortatix.heliogram.contract.RemoteProduct

/**
 * Entry activity; it holds no state of its own, since product loading and update checks live in
 * the Home composable.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window draws behind the system bars; the grid's
        // safeDrawing insets padding keeps its content clear of them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, which includes recreations such as a rotation, not only the
        // first launch.
        RefreshWorker.schedule(this)

        setContent {
            HeliogramTheme {
                // Passing play as a function reference keeps the composables free of any reference
                // to the activity.
                Home(::play)
            }
        }
    }

    private fun play(p: RemoteProduct, all: List<RemoteProduct>) {
        // Order the products so the cycle starts at the chosen one.
        val ids = all.map { it.id }
        // Cycle.from decides the order; the products themselves are then looked up by id.
        val orderedIds = Cycle.from(ids, p.id)
        // Each id is mapped back to the first product with that id, and ids with no product are
        // dropped. ALL_VIDEOS and ALL_LABELS both come from this one list, so they stay aligned
        // index by index.
        val ordered = orderedIds.mapNotNull { id -> all.firstOrNull { it.id == id } }
        // videos.first() throws on an empty list. Home only passes products from its filtered
        // list, so p and every product in ordered have at least one video. STILL is null for a
        // product with no stills, and the label falls back to the id.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.VIDEO, Imagery.url(p.videos.first()))
                .putExtra(PlayerActivity.LABEL, p.label ?: p.id)
                .putExtra(PlayerActivity.PRODUCT, p.id)
                .putExtra(PlayerActivity.STILL, p.stills.firstOrNull()?.let { Imagery.url(it) })
                .putExtra(PlayerActivity.STORE, Store.link(p))
                .putStringArrayListExtra(
                    PlayerActivity.ALL_VIDEOS,
                    ArrayList(ordered.map { Imagery.url(it.videos.first()) })
                )
                .putStringArrayListExtra(
                    PlayerActivity.ALL_LABELS,
                    ArrayList(ordered.map { it.label ?: it.id })
                )
        )
    }
}

val Gold = Color(0xFFF2B53A)
val Panel = Color(0xFF16161A)
val Muted = Color(0xFFA7A7B0)

/** The app's dark Material theme, on black, around each of its screens. */
@Composable
fun HeliogramTheme(content: @Composable () -> Unit) {
    // The dark scheme with primary set to Gold tints Material components such as TextButton;
    // background and surface are both black.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Gold,
            background = Color.Black, surface = Color.Black
        )
    ) {
        // contentColor makes white the default for any Text that does not set its own colour.
        Surface(Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White, content = content)
    }
}

/** Home screen: header, update notice, product grid and footer. */
@Composable
private fun Home(onOpen: (RemoteProduct, List<RemoteProduct>) -> Unit) {
    val context = LocalContext.current
    // Null means still loading and is kept apart from an empty list, which means nothing to show.
    var products by remember { mutableStateOf<List<RemoteProduct>?>(null) }
    var update by remember { mutableStateOf<AppUpdate?>(null) }

    // Only products that have at least one video are listed.
    LaunchedEffect(Unit) {
        // The two effects are keyed on Unit, so each runs once while Home stays in composition.
        // They run as separate coroutines, so a slow update check does not hold back the product
        // grid.
        products = withContext(Dispatchers.IO) { Imagery.products(context) }
            .filter { it.videos.isNotEmpty() }
    }
    // pendingUpdate may block on the network for up to two 20-second timeouts, so it runs on the
    // IO dispatcher.
    LaunchedEffect(Unit) {
        update = withContext(Dispatchers.IO) { pendingUpdate(context) }
    }

    // Adaptive columns fit as many cells at least 150dp wide as they can. For example, 360dp of
    // width less 32dp of padding leaves 328dp: two columns need 312dp and fit, while three need
    // 474dp and do not.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header and the other non-product rows span maxLineSpan, so they take a full row
        // whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column {
                Text("Heliogram", color = Gold, style = MaterialTheme.typography.titleLarge)
                Text(
                    "A swiss army knife of a retail shop, none of which you need.",
                    color = Muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // The update card is only added while update is non-null, and dismissing it sets the state
        // back to null.
        update?.let { u ->
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Later stores the versionCode so pendingUpdate hides that version on later
                // launches; a different versionCode is still offered.
                UpdateCard(
                    u,
                    onDownload = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.url))) },
                    onDismiss = {
                        Prefs.setUpdateDismissed(context, u.versionCode)
                        update = null
                    },
                )
            }
        }

        // Copying the delegated state into a local val lets the when branches smart-cast it to a
        // non-null list.
        val list = products
        // Product items are keyed by id so each one keeps its identity as the list changes; every
        // card passes the whole list on to onOpen.
        when {
            // Still loading.
            list == null -> item(span = { GridItemSpan(maxLineSpan) }) { Note("Fetching...") }
            list.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) { Note("Nothing for sale here.") }
            else -> items(list, key = { it.id }) { p -> ProductCard(p) { onOpen(p, list) } }
        }

        // The footer follows the products, so it sits below the loading or empty note while those
        // show.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 24.dp)) {
                Text("Your gallery", color = Gold, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Built in, like a gallery app. No network, no nonsense.",
                    color = Muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                HorizontalDivider(Modifier.padding(top = 12.dp), color = Color(0xFF2A2A30))

                Text(
                    "Props, sir:",
                    color = Muted,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 12.dp, bottom = 12.dp),
                )

                // Store.open receives Store.home.
                StoreCard(onClick = { Store.open(context, Store.home) })
            }
        }

        // The version name comes from the build configuration, shown faintly at the very end of
        // the grid.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "Version ${BuildConfig.VERSION_NAME}",
                color = Muted.copy(alpha = 0.4f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** A gold-bordered card in the style of the update card. */
@Composable
private fun StoreCard(onClick: () -> Unit) = Card(
    onClick = onClick,
    shape = RoundedCornerShape(14.dp),
    colors = CardDefaults.cardColors(containerColor = Panel, contentColor = Color.White),
    border = BorderStroke(1.dp, Gold),
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kept to one line, with an ellipsis on narrow widths instead of wrapping.
        Text("Invest in Heliogram",
            color = Color.White,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/** Refreshes the cached update feed when a check is due, then offers a newer, not dismissed version from it. */
private fun pendingUpdate(context: Context): AppUpdate? {
    // One timestamp serves both the due check and the stored check time.
    val now = System.currentTimeMillis()
    if (AppUpdate.due(Prefs.updateChecked(context), now)) {
        try {
            // The result of openConnection is cast to HttpURLConnection, which is what exposes
            // responseCode.
            val conn = URL(AppUpdate.FEED).openConnection() as HttpURLConnection
            // Connect and read each time out after 20 seconds, so a stalled server cannot hang
            // this call.
            conn.connectTimeout = 20_000
            conn.readTimeout = 20_000
            // Only a 200 response replaces the cache and records the check time. Any other code
            // leaves both unchanged.
            if (conn.responseCode == 200) {
                // use closes the stream after reading, and the bytes are decoded as UTF-8.
                val json = conn.inputStream.use { it.readBytes().decodeToString() }
                Prefs.setUpdateFeed(context, json, now)
            }
        } catch (e: Exception) {
            // Failures are only logged, so control falls through to the cached feed below.
            Log.w("Heliogram", "update check: ${e.message}")
        }
    }
    // Read the cache, so a failed check still shows what we already know.
    return Prefs.updateFeed(context)
        ?.let { AppUpdate.newer(it, 1) }
        ?.takeIf { it.versionCode != Prefs.updateDismissed(context) }
}

/** A notice, not a wall: the shop below stays where it is. */
@Composable
private fun UpdateCard(update: AppUpdate, onDownload: () -> Unit, onDismiss: () -> Unit) {
    // Uses the same shape, colours and gold border as StoreCard.
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Panel, contentColor = Color.White),
        border = BorderStroke(1.dp, Gold),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                "Heliogram ${update.version} is available",
                color = Gold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "Download it from downloads.example, then open the file to install it.",
                color = Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Row {
                // Download fires onDownload, which opens the update's URL with an ACTION_VIEW
                // intent.
                TextButton(onClick = onDownload) { Text("Download") }
                TextButton(onClick = onDismiss) { Text("Later") }
            }
        }
    }
}

/**
 * Used for both the loading and the empty states, with vertical padding so it sits apart from the
 * header.
 */
@Composable
private fun Note(text: String) = Text(text, color = Muted, modifier = Modifier.padding(vertical = 24.dp))

/** One product in the grid: a square poster above its name. */
@Composable
private fun ProductCard(product: RemoteProduct, onClick: () -> Unit) {
    val context = LocalContext.current
    // Keying remember on the id resets the poster to null when a card is reused for another
    // product, so it never shows the previous product's image.
    var poster by remember(product.id) { mutableStateOf<Bitmap?>(null) }
    // Restarts the load whenever the id changes. If Imagery.still returns null, the placeholder stays.
    LaunchedEffect(product.id) { poster = withContext(Dispatchers.IO) { Imagery.still(context, product.id, 512) } }
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Panel, contentColor = Color.White),
    ) {
        // A square box, clipped on its top corners only, to match the card's rounded top edge.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Crop fills the square and may cut off edges; the dots show until a poster loads.
            poster?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                ?: Text("...", color = Muted)
        }
        // Falls back to the id when there is no label, and is cut to two lines.
        Text(
            product.label ?: product.id,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

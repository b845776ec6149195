package space.dortatix.heliogram

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import space.dortatix.heliogram.contract.Cycle
import space.dortatix.heliogram.contract.RemoteProduct

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        RefreshWorker.schedule(this)

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Gold,
                    background = Color.Black, surface = Color.Black
                )
            ) {
                Surface(Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) {
                    // Tapping a product in Home calls play with that product and the full list.
                    Home(::play)
                }
            }
        }
    }

    private fun play(p: RemoteProduct, all: List<RemoteProduct>) {
        // Order the products so the cycle starts at the chosen one.
        val ids = all.map { it.id }
        // The list is rotated so that playback continues from the tapped product.
        val orderedIds = Cycle.from(ids, p.id)
        // Ids with no matching product are dropped.
        val ordered = orderedIds.mapNotNull { id -> all.firstOrNull { it.id == id } }
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("video", Imagery.url(p.videos.first()))
                .putExtra("label", p.label ?: p.id)
                .putExtra("product", p.id)
                .putExtra("still", p.stills.firstOrNull()?.let { Imagery.url(it) })
                .putExtra("store", Store.link(p))
                .putStringArrayListExtra(
                    "allVideos",
                    ArrayList(ordered.map { Imagery.url(it.videos.first()) })
                )
                .putStringArrayListExtra(
                    "allLabels",
                    ArrayList(ordered.map { it.label ?: it.id })
                )
        )
    }
}

package space.dortatix.heliogram

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The home-screen widget: the default product's still, fetched each time it is painted. */
class SunWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val still = withContext(Dispatchers.IO) { Imagery.still(context, Prefs.DEFAULT_PRODUCT, 512) }
        provideContent { SunContent(still) }
    }
}

/**
 * The home-screen widget's content: the still on black, or a loading line
 * while there is none yet. Tapping it opens the app.
 */
@Composable
fun SunContent(still: Bitmap?) {
    // The whole black box carries the click, so a tap anywhere opens MainActivity, including while
    // only the loading text shows.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(actionStartActivity<MainActivity>()),
        contentAlignment = Alignment.Center,
    ) {
        // A null still means no bitmap has arrived yet. The text stands in, white on the black
        // background.
        if (still != null) {
            // Fit keeps the whole image inside the box.
            Image(
                provider = ImageProvider(still),
                contentDescription = "The Sun, AIA 171",
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            Text(
                "Loading the Sun",
                style = TextStyle(color = ColorProvider(Color.White), fontSize = 12.sp),
            )
        }
    }
}

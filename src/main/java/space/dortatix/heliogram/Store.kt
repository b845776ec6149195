package space.dortatix.heliogram

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import space.dortatix.heliogram.contract.RemoteProduct
import space.dortatix.heliogram.contract.StoreLink

// The store, opened in a Chrome Custom Tab, falling back to a plain browser
// intent when no Custom Tab handler exists.
object Store {
    val home: String = "https://shop.example/?utm_source=heliogram"
    /**
     * The link carries the store host, the product id and its update stamp.
     */
    fun link(p: RemoteProduct): String =
        StoreLink.forProduct(Prefs.STORE_HOST, p.id, p.updated)

    // Custom tab, themed black.
    fun open(context: Context, url: String) {
        val uri = Uri.parse(url)
        // Black bars in the default scheme, and the dark scheme is forced whatever the system
        // theme.
        val colors = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(Color.BLACK)
            .setNavigationBarColor(Color.BLACK)
            .build()
        val intent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(colors)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .setShowTitle(true)
            .build()
        // A widget or the application has no task to start the tab in.
        if (context !is Activity) intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            intent.launchUrl(context, uri)
        } catch (e: ActivityNotFoundException) {
            // NEW_TASK lets this start from a non-activity context, such as a widget or the
            // application.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

}

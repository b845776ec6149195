package space.dortatix.heliogram

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Choosing the wallpaper's product and handing over to the system picker.
 */
object Wallpapers {
    fun set(context: Context, id: String) {
        // Saved before the picker opens, so the single-id choice replaces any earlier cycle even
        // if the picker is dismissed or missing.
        Prefs.setWallpaperProducts(context, listOf(id))
        openLivePicker(context)
    }

    /**
     * Opens the system picker on this app's live wallpaper, falling back to the
     * generic live wallpaper chooser, and to a toast when there is neither.
     */
    fun openLivePicker(context: Context) {
        // The extra asks the picker to preview SunWallpaperService directly.
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
            ComponentName(context, SunWallpaperService::class.java),
        )
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Some devices lack the direct preview action. The generic chooser leaves the user to
            // find this wallpaper in a list.
            try {
                context.startActivity(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    "This phone has no live wallpaper picker.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}

package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in a method signature, and
 * android-all 15 lacks it, so WallpaperManager can't load on SDK 35. This empty class lets it load;
 * nothing calls it.
 */
public final class WallpaperDescription {
}

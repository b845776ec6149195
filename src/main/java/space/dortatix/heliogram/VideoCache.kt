package space.dortatix.heliogram

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File

/**
 * A disk cache for downloaded video, shared across the process and capped at
 * [MAX_BYTES], evicting the least recently used data first.
 */
@OptIn(UnstableApi::class)
object VideoCache {
    /**
     * 400 × 1024 × 1024 = 419,430,400 bytes. The L makes the product a Long, not an Int.
     */
    private const val MAX_BYTES = 400L * 1024 * 1024

    /**
     * Volatile so the unlocked first read sees a cache published by another thread.
     */
    @Volatile
    private var cache: SimpleCache? = null

    /**
     * One cache for the whole process, created on first use in the "movies"
     * folder of the app's cache directory.
     */
    private fun cache(context: Context): SimpleCache = cache ?: synchronized(this) {
        // Checked again under the lock because two threads can both pass the first null check.
        // SimpleCache permits one instance per folder, so a second would throw. The application
        // context avoids holding an Activity for the life of the process.
        cache ?: SimpleCache(
            File(context.applicationContext.cacheDir, "movies"),
            LeastRecentlyUsedCacheEvictor(MAX_BYTES),
            StandaloneDatabaseProvider(context.applicationContext),
        ).also { cache = it }
    }

    /** Media sources that read through the shared cache and fill it over HTTP. */
    fun mediaSourceFactory(context: Context): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(
            CacheDataSource.Factory()
                .setCache(cache(context))
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
                // When reading the cache fails, read from the network instead.
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR),
        )
}

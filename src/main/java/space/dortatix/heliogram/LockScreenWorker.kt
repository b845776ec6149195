package space.dortatix.heliogram

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.dortatix.heliogram.contract.Cycle
import java.util.concurrent.TimeUnit

/**
 * Sets the lock-screen wallpaper to a still of one of the chosen products and, when
 * more than one product is chosen, steps to the next one on each periodic run.
 *
 * The still is composed into a screen-sized bitmap on a black background, either
 * filling the screen or fitted inside it, and dimmed when the contrast pref is below 1.
 */
class LockScreenWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Runs on the IO dispatcher because the still is fetched and the wallpaper written here. When
     * the lock pref is off, it reports success so nothing is retried.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        if (!Prefs.lockOn(ctx)) return@withContext Result.success()

        val chosen = Prefs.lockProducts(ctx)
        // Falls back to the first chosen product when the last one shown is no longer among the
        // chosen.
        val current = Prefs.lockShown(ctx)?.takeIf { it in chosen } ?: chosen.first()

        // Advance to the next chosen product only when asked to, and only when there's
        // actually more than one to move between.
        val next = if (chosen.size > 1 && inputData.getBoolean(ADVANCE, false)) {
            // Only chosen products that have stills take part in cycling. If Cycle.next gives
            // null, the current product stays.
            val stills = Imagery.products(ctx).filter { it.id in chosen && it.stills.isNotEmpty() }
            Cycle.next(stills.map { it.id }, current) ?: current
        } else {
            current
        }

        // A missing still is treated as temporary, so WorkManager retries later.
        val photo = Imagery.still(ctx, next, 1024)
            ?: return@withContext Result.retry()

        try {
            val manager = WallpaperManager.getInstance(ctx)
            val wallpaper = compose(ctx, photo)
            manager.setBitmap(wallpaper, null, true, WallpaperManager.FLAG_LOCK)
            // The shown product is saved only after the wallpaper is set. A failed run therefore
            // steps again from the same product.
            Prefs.setLockShown(ctx, next)
            Result.success()
        } catch (e: Exception) {
            Log.w("Heliogram", "lock screen: ${e.message}")
            Result.retry()
        }
    }

    /** Draw the still centred on a black, portrait screen-sized canvas, dimmed if set. */
    private fun compose(ctx: Context, still: Bitmap): Bitmap {
        val metrics = ctx.resources.displayMetrics
        // Always portrait, whatever the current orientation. For example, 2400x1080 becomes
        // 1080x2400.
        val width = minOf(metrics.widthPixels, metrics.heightPixels)
        val height = maxOf(metrics.widthPixels, metrics.heightPixels)

        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.BLACK)

        // Fill mode covers the whole screen and may crop; otherwise the still fits
        // within 92% of the screen width. Either way the aspect ratio is kept.
        val scale = if (Prefs.lockFill(ctx)) {
            // Fill example: a 1024x1024 still on 1080x2400 scales by max(1.055, 2.344) = 2.344. It
            // is drawn 2400 wide at left -660, so the sides are cropped.
            maxOf(width / still.width.toFloat(), height / still.height.toFloat())
        } else {
            (width * 0.92f) / maxOf(still.width, still.height)
        }
        // Fit example: 1080 * 0.92 / 1024 = 0.970, so a 1024 square draws about 994 px. Dividing
        // by the longer side keeps both edges within 92% of the width.
        val drawnW = still.width * scale
        val drawnH = still.height * scale
        val left = (width - drawnW) / 2f
        val top = (height - drawnH) / 2f

        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        val boost = Prefs.lockContrast(ctx)
        if (boost < 1f) {
            // Scale the red, green and blue channels down; alpha is left unchanged.
            val matrix = ColorMatrix()
            // A boost of 0.5 halves each colour channel.
            matrix.setScale(boost, boost, boost, 1f)
            paint.colorFilter = ColorMatrixColorFilter(matrix)
        }
        canvas.drawBitmap(still, null, RectF(left, top, left + drawnW, top + drawnH), paint)

        return output
    }

    companion object {
        private const val ADVANCE = "advance"
        private const val PERIODIC = "lock-screen"
        private const val NOW = "lock-screen-now"

        /** Enable or disable the lock-screen worker to match the current prefs. */
        fun apply(context: Context) {
            val manager = WorkManager.getInstance(context)
            if (!Prefs.lockOn(context)) {
                manager.cancelUniqueWork(PERIODIC)
                return
            }

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Cycling needs somewhere to go; a single still only needs a gentler tick.
            val cycling = Prefs.lockProducts(context).size > 1
            val requestPeriodic = PeriodicWorkRequestBuilder<LockScreenWorker>(
                if (cycling) 1L else 6L, TimeUnit.HOURS
            ).setConstraints(constraints).setInputData(workDataOf(ADVANCE to true)).build()

            // Fire once, right now, so enabling it does not wait hours for the screen.
            val requestNow = OneTimeWorkRequestBuilder<LockScreenWorker>()
                .setConstraints(constraints).build()

            // The one-time request carries no ADVANCE flag, so it redraws the current product
            // without stepping. REPLACE drops any pending immediate run.
            manager.enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, requestNow)
            // UPDATE keeps the existing periodic work but applies the new interval and input.
            manager.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, requestPeriodic)
        }
    }
}

/*
 * Keeps the widgets current in the background: schedule enqueues one unique periodic request, and
 * WorkManager then calls doWork, which redraws every SunWidget through Glance.
 */
package space.dortatix.heliogram

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

// Repaints the sun widget every three hours while the network is connected.
class RefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        SunWidget().updateAll(applicationContext)
        // Success is reported whenever updateAll returns, so WorkManager does not retry early.
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<RefreshWorker>(3, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP under the fixed name "sun-widget" leaves an existing request and its timing
            // alone, so repeated schedule calls add no duplicate.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("sun-widget", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}

package space.dortatix.heliogram

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The tests' application: a fresh WorkManager for each test, as the manifest's androidx.startup
 * provider gives the app on a phone, running its work at once.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}

package space.dortatix.heliogram

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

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

/** Runs [block] with no server trusted, so every fetch fails as when the servers can't be had. */
fun <T> offline(block: () -> T): T {
    val secure = HttpsURLConnection.getDefaultSSLSocketFactory()
    val trustsNone = TrustManagerFactory.getInstance("PKIX")
        .apply { init(KeyStore.getInstance("PKCS12").apply { load(null) }) }
    HttpsURLConnection.setDefaultSSLSocketFactory(
        SSLContext.getInstance("TLS").apply { init(null, trustsNone.trustManagers, null) }.socketFactory)
    try {
        return block()
    } finally {
        HttpsURLConnection.setDefaultSSLSocketFactory(secure)
    }
}

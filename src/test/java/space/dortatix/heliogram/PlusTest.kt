/*
 * Checks Plus.active against the billing stub's owned set: it is false while that set is empty and
 * true once Plus.PRODUCT is in it.
 */
package space.dortatix.heliogram

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.billing.Billing

@RunWith(RobolectricTestRunner::class)
class PlusTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun plusIsActiveOnlyWhenTheStoreReportsItOwned() {
        assertFalse(Plus.active(context))
        // Only a test buys it.
        Billing.owned += Plus.PRODUCT
        try {
            assertTrue(Plus.active(context))
        } finally {
            // Clearing in finally leaves owned empty for later tests, even when the assertion
            // fails.
            Billing.owned.clear()
        }
    }
}

package space.dortatix.heliogram

import android.content.Context
import store.billing.Billing

/** The Plus purchase, which unlocks replaying a whole set on the TV. */
object Plus {
    const val PRODUCT = "heliogram_plus"

    /** Whether the app store's billing service reports Plus as owned. */
    fun active(context: Context): Boolean = PRODUCT in Billing.purchases(context)
}

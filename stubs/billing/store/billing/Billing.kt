// Stand-in for the app store's billing service, which can't be had here (no store app, no
// account). It is not a billing client: nothing is ever bought through it, so it reports no
// purchases. Only code among the tests adds to [owned].
package store.billing

import android.content.Context

object Billing {
    internal val owned = mutableSetOf<String>()

    /** The product ids that this device's account owns. */
    fun purchases(context: Context): Set<String> = owned.toSet()
}

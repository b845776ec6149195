package space.dortatix.heliogram.contract

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Builds the utm_source=heliogram link the app shows for a product.
 */
object StoreLink {
    // Only timestamps of this form are parsed; anything else still gets a
    // link, just without the optional d/t/wl parameters.
    private val internetDateTime =
        Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d(Z|[+-]\d\d:\d\d)""")

    fun forProduct(host: String, id: String, updated: String): String {
        val params = mutableListOf("utm_source=heliogram")
        if (internetDateTime.matches(updated)) {
            // Converted to UTC first, so d and t can differ from the written values: 01:30+02:00
            // gives 23:30 the day before.
            val d = OffsetDateTime.parse(updated).withOffsetSameInstant(ZoneOffset.UTC)
            params.add("d=" + d.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
            params.add("t=" + d.format(DateTimeFormatter.ofPattern("HH:mm")))
            // wl is added only for numeric ids.
            if (id.toIntOrNull() != null) params.add("wl=$id")
        }
        // utm_source always comes first, and the parameters are joined with &.
        return "https://$host/?" + params.joinToString("&")
    }
}

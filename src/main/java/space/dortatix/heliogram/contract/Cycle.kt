package space.dortatix.heliogram.contract

/**
 * The wallpaper cycle: a ring of product ids, advanced one at a time and
 * re-anchored to the current id.
 */
object Cycle {
    /**
     * Start the cycle at [current], keeping the order around it; if [current]
     * is not in [ids], keep the whole ring as given.
     */
    fun from(ids: List<String>, current: String): List<String> {
        val i = ids.indexOf(current)
        if (i < 0) return ids
        // From "b" in [a, b, c] this gives [b, c, a]. With duplicates, the first occurrence
        // anchors the ring.
        return ids.drop(i) + ids.take(i)
    }

    /**
     * The id after [current], wrapping; the first id when [current] is not in
     * the ring. Null only for an empty ring.
     */
    fun next(ids: List<String>, current: String): String? {
        if (ids.isEmpty()) return null
        val i = ids.indexOf(current)
        // indexOf gives -1 when absent, so (-1 + 1) % size picks index 0. From "c" in [a, b, c]
        // this gives "a".
        return ids[(i + 1) % ids.size]
    }
}

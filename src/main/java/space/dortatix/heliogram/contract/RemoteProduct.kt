package space.dortatix.heliogram.contract

data class RemoteProduct(
    val id: String,
    val label: String?,
    val updated: String,
    val video: String?,
    val videoV: String?,
    val img1k: String?,
    val stillV: String?
) {
    /**
     * Versioned variant first, plain path second; missing entries are skipped.
     */
    val videos: List<String> get() = listOfNotNull(videoV, video)
    /**
     * Same order as videos: stillV before img1k, and empty when both are null.
     */
    val stills: List<String> get() = listOfNotNull(stillV, img1k)
}

package application.core.url

/**
 * Data class holding meta-information about a URL.
 * All properties are optional.
 *
 * @property title The title of the webpage
 * @property iconUrl The URL to the webpage's favicon or an image representing it
 * @property contentType The `Content-Type` value (e.g., "text/html", "image/jpeg")
 */
data class UrlMetaInfo(
    val title: String? = null,
    val iconUrl: String? = null,
    val contentType: String? = null
) {
    /**
     * Data class equality compares properties, so any UrlMetaInfo() with all properties null
     * equals EMPTY.
     */
    companion object {
        /**
         * Represents an instance of [UrlMetaInfo] containing no info.
         */
        val EMPTY: UrlMetaInfo = UrlMetaInfo()
    }
}

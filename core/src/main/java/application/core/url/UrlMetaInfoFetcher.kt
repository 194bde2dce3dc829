/*
 * Fetches a page's title, icon URL and content type over HTTP and caches results per URL string in
 * a 512-entry LRU cache. Invalid URLs get EMPTY without any request. A HEAD request supplies the
 * content type. Only for text/html is the page fetched with GET and parsed by a Ksoup handler that
 * collects the first title and icon candidates from link and meta tags. The chosen icon is made
 * absolute and loses its query and fragment. If no icon was declared, a HEAD to /favicon.ico
 * decides whether that fallback is used. Timeouts and other exceptions produce EMPTY.
 */
package application.core.url

import com.mohamedrejeb.ksoup.html.parser.KsoupHtmlHandler
import com.mohamedrejeb.ksoup.html.parser.KsoupHtmlParser
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import shared.util.lruCacheOf

private val logger = KotlinLogging.logger { }

/**
 * The default HTTP client to be used with [UrlMetaInfoFetcher]
 * when none is passed.
 */
private fun defaultUrlMetaInfoFetcherHttpClient(): HttpClient = HttpClient {
    // Whole request, socket and connect limits are each 2500 ms.
    install(HttpTimeout) {
        requestTimeoutMillis = 2500L
        socketTimeoutMillis = 2500L
        connectTimeoutMillis = 2500L
    }
    // Retry is installed with its default settings, so one fetch can send more than one request.
    install(HttpRequestRetry)
}

class UrlMetaInfoFetcher(
    private val client: HttpClient =
        defaultUrlMetaInfoFetcherHttpClient(),
) {
    /**
     * Holds per-document parse state, so a new instance is created for every page parsed.
     */
    private class UrlMetaInfoHandler : KsoupHtmlHandler {
        data class FaviconMetaInfo(
            val url: String,
            val size: Int?,
        )

        private var _title: String? = null
        private var inTitle = false
        /**
         * Set at the first closing title tag, after which title text is no longer appended.
         */
        private var titleDone = false
        /**
         * Read from a "no-title" attribute on the title tag. It becomes the title only when that
         * tag produced no text.
         */
        private var noTitleAttribute: String? = null
        private val iconList = mutableListOf<FaviconMetaInfo>()

        val title get() = _title

        val icons get() = iconList

        companion object {
            /**
             * Takes the largest width from a sizes list: "16x16 32x32" gives 32, while "any", an
             * uppercase "32X32" or a missing attribute give null.
             */
            private fun parseIconSizes(sizes: String?): Int? =
                sizes
                    ?.split(" ")
                    ?.mapNotNull { it.split("x").first().toIntOrNull() }
                    ?.maxOrNull()
        }

        override fun onOpenTagName(name: String) {
        }

        override fun onAttribute(
            name: String,
            value: String,
            quote: String?,
        ) {
            super.onAttribute(name, value, quote)
        }

        override fun onOpenTag(
            name: String,
            attributes: Map<String, String>,
            isImplied: Boolean,
        ) {
            when (name) {
                "link" -> {
                    val rel = attributes["rel"]
                    val href = attributes["href"]
                    // The rel check is a substring match that ignores case, so "icon", "shortcut
                    // icon" and "apple-touch-icon" all count.
                    if (rel?.contains("icon", true) == true && !href.isNullOrBlank()) {
                        iconList.add(
                            FaviconMetaInfo(
                                url = href,
                                size = parseIconSizes(attributes["sizes"]),
                            ),
                        )
                    }
                }
                "meta" -> {
                    val name = attributes["name"]
                    val content = attributes["content"]
                    // For this meta tag the icon URL is in content, not href.
                    if (name?.contains("msapplication-TileImage", true) == true && !content.isNullOrBlank()) {
                        iconList.add(
                            FaviconMetaInfo(
                                url = content,
                                size = parseIconSizes(attributes["sizes"]),
                            ),
                        )
                    }
                }
                "title" -> {
                    noTitleAttribute = attributes["no-title"]
                    inTitle = true
                }
            }
        }

        override fun onText(text: String) {
            // The text chunks of the first title are joined. Later title tags never replace it.
            if (inTitle && !titleDone) _title = _title.orEmpty() + text
        }

        override fun onCloseTag(
            name: String,
            isImplied: Boolean,
        ) {
            if (name == "title") {
                inTitle = false
                titleDone = true
                // Example: an empty "<title no-title="Home"></title>" yields the title "Home".
                if (_title == null) {
                    _title = noTitleAttribute
                }
            }
        }

        override fun onProcessingInstruction(
            name: String,
            data: String,
        ) {
            super.onProcessingInstruction(name, data)
        }

        override fun onComment(comment: String) {
        }

        override fun onError(error: Exception) {
        }
    }

    /**
     * Keys are the exact input strings, so two spellings of one URL are fetched and cached
     * separately.
     */
    private val cache = lruCacheOf<String, UrlMetaInfo>(capacity = 512)

    suspend fun fetchMetaInfo(url: String): UrlMetaInfo {
        if (!UrlValidator.isValid(url)) {
            return UrlMetaInfo.EMPTY
        }
        return cache.getOrPut(url) {
            doFetchMetaInfo(url)
        }
    }

    private suspend fun doFetchMetaInfo(url: String): UrlMetaInfo {
        try {
            val headResponse = client.head(url)
            // A HEAD response without a Content-Type header yields EMPTY.
            return headResponse.contentType()?.let { contentType ->
                val contentTypeString = contentType.contentType + "/" + contentType.contentSubtype
                if (contentType.withoutParameters() == ContentType.Text.Html) {
                    val response = client.get(url)
                    val body = response.bodyAsText()
                    val handler = UrlMetaInfoHandler()
                    KsoupHtmlParser(handler).apply {
                        write(body)
                        end()
                    }
                    // Largest icons first, PNG preferred; falls back to /favicon.ico
                    val iconUrl =
                        handler.icons
                            .sortedByDescending { it.size }
                            .maxByOrNull { it.url.contains(".png", ignoreCase = true) }
                            ?.url
                            ?.let {
                                // The candidate chosen above is the first PNG in size-descending
                                // order, with unsized icons last, or the largest icon if none is
                                // PNG: for [a.ico 48, b.png 16, c.png unsized] it is b.png.
                                // Absolute candidates are only cleaned, and others are resolved
                                // against the page URL.
                                if (it.startsWith("http:") || it.startsWith("https://")) {
                                    cleanUrl(it)
                                } else {
                                    resolveUrl(url, it)
                                }
                            } ?: getFaviconIcoFor(url)
                    // The title is trimmed, and a blank title becomes null.
                    UrlMetaInfo(
                        title = handler.title?.trim()?.takeIf { it.isNotBlank() },
                        iconUrl = iconUrl,
                        contentType = contentTypeString,
                    )
                } else {
                    // Non-HTML responses are not downloaded and carry only their content type.
                    UrlMetaInfo(
                        contentType = contentTypeString,
                    )
                }
            } ?: UrlMetaInfo.EMPTY
        } catch (_: HttpRequestTimeoutException) {
            // Timeouts are logged at debug level, other failures at warn level.
            logger.debug { "Timeout fetching meta info for $url" }
            return UrlMetaInfo.EMPTY
        } catch (e: Exception) {
            logger.warn(e) { "Unable to fetch meta info for $url" }
            return UrlMetaInfo.EMPTY
        }
    }

    /**
     * Returns null when the HEAD status is not a success. An exception from this request reaches
     * doFetchMetaInfo's catch, which turns the whole result into EMPTY.
     */
    private suspend fun getFaviconIcoFor(url: String): String? =
        resolveUrl(url, "/favicon.ico").let { faviconIcoUrl ->
            val response = client.head(faviconIcoUrl)
            faviconIcoUrl.takeIf { response.status.isSuccess() }
        }

    private fun resolveUrl(
        url: String,
        path: String,
    ): String =
        // A relative path resolves against the page's folder, a path starting with "/" against the
        // host's root.
        URLBuilder()
            .takeFrom(url)
            .takeFrom(path)
            .buildString()
            .let { cleanUrl(it) }

    companion object {
        private fun cleanUrl(url: String): String =
            URLBuilder()
                .takeFrom(url)
                .apply {
                    parameters.names().forEach { parameters.remove(it) }
                    fragment = ""
                }.buildString()
    }
}

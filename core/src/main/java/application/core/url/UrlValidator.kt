package application.core.url

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger { }

class UrlValidator {

    companion object {
        /**
         * Checks if a string is a plausible and valid URL.
         */
        @JvmStatic
        fun isValid(url: String): Boolean {
            // Scheme checks ignore case. Only http, https and file URLs can pass. Schemeless input
            // such as "example.com" is false.
            if (!url.startsWith("http://", ignoreCase = true) &&
                !url.startsWith("https://", ignoreCase = true)
            ) {
                if (url.startsWith("file://", ignoreCase = true)) {
                    // File URLs only need to parse, and no host is required.
                    return try {
                        io.ktor.http.Url(url)
                        true
                    } catch (thr: Exception) {
                        logger.debug(thr) { "Error parsing file url '$url' for validation: ${thr.message}" }
                        false
                    }
                }
                if (url.startsWith("file:", ignoreCase = true)) {
                    val fixedFileUrl = "file://" + url.substring(5) // Assuming "file:path/to/file"
                    return try {
                        io.ktor.http.Url(fixedFileUrl)
                        true
                    } catch (thr: Exception) {
                        logger.debug(thr) { "Error parsing simplified file url '$url' for validation: ${thr.message}" }
                        false
                    }
                }
                return false
            }

            val schemeAndRest = url.substringAfter("://")
            if (schemeAndRest.isBlank()) return false

            return try {
                io.ktor.http.Url(url)
                // Parsing alone is not enough for http(s). The host as written, between user info
                // and port, must also be non-blank: Ktor fills a missing host with "localhost".
                schemeAndRest.takeWhile { it !in "/?#" }.substringAfterLast('@').substringBeforeLast(':').isNotBlank()
            } catch (thr: Exception) {
                logger.debug(thr) { "Error parsing http(s) url '$url' for validation: ${thr.message}" }
                false
            }
        }
    }
}

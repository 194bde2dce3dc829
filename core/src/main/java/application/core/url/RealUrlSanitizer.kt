package application.core.url

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom

private val logger = KotlinLogging.logger { }

class RealUrlSanitizer : UrlSanitizer {

    override fun sanitize(url: String): String {
        // Blank input returns here, before any parsing, so later steps always see a non-blank
        // string.
        if (url.isBlank()) return url
        return try {
            val urlWithProtocol = when {
                url.isBlank() -> url
                url.startsWith("https://", ignoreCase = true) -> url
                url.startsWith("http://", ignoreCase = true) -> url
                url.startsWith("file:", ignoreCase = true) -> {
                    // Handle file URIs: ensure they have at least two slashes after "file:"
                    if (url.startsWith("file://", ignoreCase = true)) {
                        url // Already in file:// format (potentially file:///)
                    } else {
                        // Starts with "file:" but not "file://", e.g., "file:/path/..." or "file:relative/path/..."
                        "file://" + url.substring(5) // Replace "file:" prefix with "file://"
                    }
                }
                else -> {
                    // For other schemes or schemeless URLs, assume https://
                    "https://$url"
                }
            }

            val builder: URLBuilder = URLBuilder().takeFrom(urlWithProtocol)

            val queryParamNames: Set<String> = builder.parameters.names()

            for (name: String in queryParamNames) {
                // Exact names are compared with case, prefixes without it: "FBCLID" stays, while
                // "UTM_Source" is removed by the "utm_" prefix.
                if (name in TRACKING_QUERY_PARAMS_EXACT_NAMES ||
                    TRACKING_QUERY_PARAMS_PREFIXES.any { prefix ->
                        name.startsWith(prefix, ignoreCase = true)
                    }
                ) {
                    // Removing a name drops every value stored under it, e.g. both entries of
                    // "gclid=a&gclid=b".
                    builder.parameters.remove(name)
                }
            }
            // Build the URL back to a string
            builder.build().toString()
        } catch (thr: Exception) {
            // Failures are logged only at debug level, and the caller gets its own string back.
            logger.debug(thr) { "Unable to sanitize URL '$url', using it as is" }
            url
        }
    }

    /**
     * Both lists are read only by sanitize. Exact names must match a whole parameter name, and
     * prefixes need only match its start.
     */
    companion object {
        // Known tracking query parameter names
        private val TRACKING_QUERY_PARAMS_EXACT_NAMES: List<String> = listOf(
            "source",
            "fbclid",
            "gclid",
            "gclsrc",
            "dclid",
            "gbraid",
            "wbraid",
            "twclid",
            "yclid",
            "_ga",
            "mc_cid",
            "mc_eid",
            "_bta_tid",
            "_bta_c",
            "gdfms",
            "gdftrk",
            "gdffi",
            "_ke",
            "_kx",
            "redirect_log_mongo_id",
            "redirect_mongo_id",
            "sb_referer_host",
            "mkwid",
            "pcrid",
            "ef_id",
            "s_kwcid",
            "s_cid",
            "msclkid",
            "dm_i",
            "epik",
            "_branch_match_id",
            "mkevt",
            "mkcid",
            "mkrid",
            "campid",
            "toolid",
            "customid",
            "igshid",
            "si",
            "sms_source",
            "sms_click",
            "sms_uph",
            "ttclid",
            "campaign_id",
            "hootPostID",
            "wprov",
            "wprov",
            "sourceid",
            "emci",
            "emdi",
            "ceid",
            "_openstat",
            "vero_id",
            "vero_conv",
            "wickedid",
            "__s",
            "rb_clickid",
            "ml_subscriber",
            "ml_subscriber_hash",
            "_hsenc",
            "_hsmi",
            "__hssc",
            "__hstc",
            "__hsfp",
            "hsCtaTracking",
            "sr_share"
        )

        // Prefixes for tracking query parameters (case-insensitive for matching)
        private val TRACKING_QUERY_PARAMS_PREFIXES: List<String> = listOf(
            "utm_",
            "pk_",
            "piwik_",
            "mtm_",
            "matomo_",
            "hsa_",
            "trk_",
            "WT.",
            "oly_",
            "oft_",
        )
    }
}

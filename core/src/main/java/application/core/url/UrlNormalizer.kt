/*
 * Rewrites a valid URL into a canonical text form with the com.eygraber.uri Uri type. A character
 * pass first uppercases percent-escapes. The parsed Uri then gets its scheme normalized, a default
 * port dropped and its host lowercased, and an empty path becomes "/". Dot segments are resolved
 * and extra characters in the query are encoded. Invalid URLs and strings that fail to parse are
 * returned unchanged.
 */
package application.core.url

import com.eygraber.uri.Uri

class UrlNormalizer {

    private companion object {
        /**
         * Maps query characters to their encoded text. Characters not listed pass through as they
         * are.
         */
        val QUERY_STRING_INVISIBLE_CHARS_MAPPING: Map<Char, String> = mapOf(
            ' ' to "+",
            '\u0009' to "%09",
            '\u00A0' to "%C2%A0",
            '\u00AD' to "%C2%AD",
        )
    }

    fun normalize(urlString: String): String {
        // TODO: maybe deal with IDN domains.
        if (UrlValidator.isValid(urlString).not()) return urlString
        return Uri
            .parseOrNull(
                buildString {
                    var i = 0
                    while (i <= urlString.lastIndex) {
                        val c = urlString[i]
                        // Null when fewer than two characters follow, so a trailing "%2" is copied
                        // as is.
                        val nextPair = if ((i + 2) <= urlString.lastIndex) urlString[i + 1] to urlString[i + 2] else null
                        if (nextPair == null) {
                            append(c)
                            i += 1
                            continue
                        }
                        val (next1, next2) = nextPair
                        if (
                            c == '%' &&
                            next1 in "0123456789abcdefABCDEF" &&
                            next2 in "0123456789abcdefABCDEF"
                        ) {
                            append(c)
                            append(next1.uppercaseChar())
                            append(next2.uppercaseChar())
                            // Together with the step at the end of the loop this skips all three
                            // characters of the escape, e.g. "%2f" becomes "%2F".
                            i += 2
                        } else {
                            append(c)
                        }

                        i += 1
                    }
                },
            )
            ?.normalizeScheme()
            ?.let { uri ->
                uri
                    .buildUpon()
                    .apply {
                        uri
                            .encodedAuthority
                            ?.let { authority ->
                                var auth = authority

                                // Remove default ports as some URIs may specify the scheme's default port.
                                if (uri.scheme == "http" && authority.endsWith(":80")) auth = auth.dropLast(3)
                                // Only a port at the very end of the authority is dropped: for
                                // http "a.com:80" becomes "a.com", while "a.com:8080" is kept.
                                if (uri.scheme == "https" && authority.endsWith(":443")) auth = auth.dropLast(4)

                                // Lowercase host, keep user info and port, if any, as is.
                                encodedAuthority(
                                    if (auth.contains('@')) {
                                        val userInfo = auth.substringBefore('@')
                                        val hostAndPort = auth.substringAfter('@').lowercase()
                                        "$userInfo@$hostAndPort"
                                    } else {
                                        auth.lowercase()
                                    }
                                )
                            }
                    }
                    .apply {
                        // Replace empty path with "/"
                        if (uri.path.isNullOrEmpty()) path("/")
                    }
                    .apply {
                        // Resolve "." and ".." path segments
                        if (uri.pathSegments.isNotEmpty()) {
                            // Segments come from the parsed uri, not from the builder. "." is
                            // skipped and ".." removes the previous kept segment, so "a/./b/../c"
                            // becomes "a/c". A leading ".." removes nothing.
                            path(
                                uri
                                    .pathSegments
                                    .fold(mutableListOf<String>()) { acc, s ->
                                        when (s) {
                                            ".." -> acc.removeLastOrNull()
                                            "." -> Any()
                                            else -> acc.add(s)
                                        }
                                        acc
                                    }
                                    .joinToString("/")
                            )
                        }
                    }
                    .apply {
                        // An empty query is left alone. Otherwise "%20" and literal spaces become
                        // "+" and tabs become "%09", so "q=a%20b" becomes "q=a+b".
                        uri.encodedQuery?.takeIf { it.isNotEmpty() }
                            ?.let { query ->
                                // Manually encode otherwise not-encoded chars.
                                encodedQuery(
                                    query
                                        .replace("%20", "+")
                                        .map { QUERY_STRING_INVISIBLE_CHARS_MAPPING.getOrElse(it) { it } }
                                        .joinToString("")
                                )
                            }
                    }
                    .build()
                    .toString()
            }
            // URI parsing failed
            ?: urlString
    }
}

/*
 * Single-method contract returning a cleaned form of a URL string.
 */
package application.core.url

fun interface UrlSanitizer {

    fun sanitize(url: String): String
}

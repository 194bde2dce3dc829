/*
 * Checks the URL pipeline pieces with literal strings and exact expected output. The sanitizer
 * strips tracking query parameters, and the normalizer canonicalises case, default ports, dot
 * segments and percent encodings. The validator decides which inputs count as URLs, and the
 * normalizer leaves the ones it refuses unchanged.
 */
package application.core.url

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UrlSanitizerNormalizerValidatorTest {
    private val sanitizer = RealUrlSanitizer()
    private val normalizer = UrlNormalizer()

    @Test
    fun sanitizerDropsTrackingParameters() {
        // Trace: utm_source and UTM_Medium are dropped whatever their case, as are gclid, wt.mc_id
        // and both repeated si entries; id and FBCLID stay in their order, so uppercase FBCLID is
        // not treated as a tracker.
        assertEquals(
            "https://shop.test/item?id=7&FBCLID=2",
            sanitizer.sanitize("https://shop.test/item?utm_source=x&id=7&gclid=1&FBCLID=2&UTM_Medium=m&wt.mc_id=3&si=a&si=b"),
        )
    }

    @Test
    fun sanitizerGivesSchemelessInputHttpsAndKeepsBlankInput() {
        assertEquals("https://shop.test/a", sanitizer.sanitize("shop.test/a?gclid=1"))
        assertEquals("  ", sanitizer.sanitize("  "))
    }

    @Test
    fun normalizerCanonicalisesHostPortPathAndQuery() {
        // Scheme and host are lowercased but the user info keeps its case, and :80 is dropped as
        // http's default. The path /a/b/../c/./d collapses to /a/c/d, and both %20 and the raw
        // space in the query become +.
        assertEquals(
            "http://User:PW@shop.test/a/c/d?q=a+b+c",
            normalizer.normalize("HTTP://User:PW@Shop.TEST:80/a/b/../c/./d?q=a%20b c"),
        )
        assertEquals("https://shop.test/", normalizer.normalize("https://Shop.test:443"))
        assertEquals("https://shop.test:80/", normalizer.normalize("https://shop.test:80/"), "80 is not https's default port")
        assertEquals("shop.test/A", normalizer.normalize("shop.test/A"), "input the validator refuses stays as is")
    }

    @Test
    fun normalizerUppercasesPercentEncodings() {
        assertEquals("https://shop.test/%C3%A4?q=%C3%A4&s=%2F", normalizer.normalize("https://shop.test/%c3%a4?q=%c3%a4&s=%2f"))
    }

    @Test
    fun validatorAcceptsHttpWithHostAndFileUrls() {
        assertTrue(UrlValidator.isValid("HTTPS://shop.test/a"))
        assertTrue(UrlValidator.isValid("file:///tmp/a.pdf"))
        assertTrue(UrlValidator.isValid("file:/tmp/a.pdf"))
        assertTrue(UrlValidator.isValid("http://user@127.0.0.1:8080/x"))
        assertFalse(UrlValidator.isValid("shop.test/a"), "schemeless")
        assertFalse(UrlValidator.isValid("ftp://shop.test/a"))
        assertFalse(UrlValidator.isValid("https://"))
        listOf("https://?q=1", "https://:443/", "https:///path").forEach { assertFalse(UrlValidator.isValid(it), "no host: $it") }
    }
}

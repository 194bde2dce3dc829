/*
 * Checks URL routing over four targets, one of them disabled, with rules of two kinds. From the
 * expectations, keyword rules match the URL and the target name regardless of case, while regex
 * rules must match the whole URL and the whole target name. The targets of the rules that apply
 * are offered together; when no rule applies, every enabled target is offered. A blank URL gets no
 * targets, and disabled targets and disabled rules never count.
 */
package application.core.url

import application.core.rules.Rule
import application.core.rules.RuleTargetMatcherSpec
import application.core.rules.RuleUrlMatcherSpec
import application.core.targets.IosTargetSpec
import application.core.targets.LinkTarget
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RealUrlRouterTest {
    private val router = RealUrlRouter()
    private val firefox = target("Firefox")
    private val chrome = target("Chrome")
    private val evince = target("Evince")
    private val off = target("Firefox Nightly", enabled = false)
    private val targets = listOf(firefox, chrome, evince, off)

    /**
     * Each target gets an IosTargetSpec built from its name; the tests vary only the name and the
     * enabled flag.
     */
    private fun target(name: String, enabled: Boolean = true) = LinkTarget(name = name, enabled = enabled, spec = IosTargetSpec(name))

    /**
     * A rule with one URL keyword and one target keyword.
     */
    private fun keywords(url: String, target: String, enabled: Boolean = true) = Rule(
        name = "k", enabled = enabled,
        urlMatcherSpec = RuleUrlMatcherSpec.KeywordsSpec(listOf(url)),
        targetMatcherSpec = RuleTargetMatcherSpec.KeywordsSpec(listOf(target)),
    )

    private fun regex(url: String, target: String) = Rule(
        name = "r",
        urlMatcherSpec = RuleUrlMatcherSpec.RegexSpec(Regex(url)),
        targetMatcherSpec = RuleTargetMatcherSpec.RegexSpec(Regex(target)),
    )

    @Test
    fun routesByKeywordAndRegexRules() {
        val rules = listOf(keywords("VIDEO", "fox"), regex(".*\\.pdf", "Ev.*"))
        // VIDEO matches the lowercase host, and fox matches inside Firefox.
        assertEquals(listOf(firefox), router.route("https://video.test/watch", targets, rules))
        assertEquals(listOf(firefox, evince), router.route("https://video.test/a.pdf", targets, rules))
        // A regex must match the whole URL, and the whole target name.
        assertEquals(listOf(firefox), router.route("https://video.test/a.pdf", targets, listOf(keywords("video", "fox"), regex("pdf", "Ev.*"))))
        // Ev doesn't match all of Evince, so again only Firefox is offered.
        assertEquals(listOf(firefox), router.route("https://video.test/a.pdf", targets, listOf(keywords("video", "fox"), regex(".*pdf", "Ev"))))
    }

    @Test
    fun withoutAnApplicableRuleEveryEnabledTargetIsOffered() {
        val enabled = listOf(firefox, chrome, evince)
        assertEquals(enabled, router.route("https://video.test/", targets, emptyList()))
        assertEquals(enabled, router.route("https://news.test/", targets, listOf(keywords("video", "fox"))))
        // The disabled rule is treated as absent, so all enabled targets come back instead of just
        // Chrome.
        assertEquals(enabled, router.route("https://video.test/", targets, listOf(keywords("video", "Chrome", enabled = false))))
        // A blank URL gets nothing at all, not the fallback list.
        assertEquals(emptyList(), router.route(" ", targets, emptyList()))
    }

    @Test
    fun disabledTargetsAreNeverOffered() {
        assertEquals(listOf(firefox), router.route("https://video.test/", targets, listOf(keywords("video", "Firefox"))))
        // The only match, Nightly, is disabled, so the result is empty and does not fall back to
        // every enabled target.
        assertEquals(emptyList(), router.route("https://video.test/", targets, listOf(keywords("video", "Nightly"))))
    }

    @Test
    fun routeToSingleOrNullNeedsExactlyOneTarget() {
        assertEquals(chrome, router.routeToSingleOrNull("https://video.test/", targets, listOf(keywords("video", "chrome"))))
        // e is in Firefox, Chrome and Evince, so more than one target matches and the result is
        // null.
        assertNull(router.routeToSingleOrNull("https://video.test/", targets, listOf(keywords("video", "e"))), "several")
        assertNull(router.routeToSingleOrNull("https://news.test/", targets, listOf(keywords("video", "chrome"))), "no applicable rule")
        // Unlike route, which falls back to every enabled target, the single form gives null when
        // no rule applies.
        assertNull(router.routeToSingleOrNull("https://video.test/", targets, emptyList()), "no rules")
    }
}

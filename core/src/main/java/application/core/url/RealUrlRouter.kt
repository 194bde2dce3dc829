/*
 * Picks the enabled link targets for a URL using enabled rules whose URL matcher accepts it;
 * lenient routing falls back to every enabled target when no rule applies, while strict routing
 * returns none.
 */
package application.core.url

import application.core.rules.Rule
import application.core.targets.LinkTarget

class RealUrlRouter : UrlRouter {

    private fun route(url: String, targets: List<LinkTarget>, rules: List<Rule>, strictly: Boolean): List<LinkTarget> {

        if (url.isBlank())
            return listOf()

        if (rules.isEmpty())
            if (strictly)
                return listOf()
            else
                return targets.filter { it.enabled }

        val applicableRules = rules
            .filter { it.enabled }
            .filter { it.urlMatcherSpec.matchesUrl(url) }

        if (applicableRules.isEmpty())
            if (strictly)
                return listOf()
            else
                return targets.filter { it.enabled }

        // Keeps an enabled target when any applicable rule's target matcher accepts it, in the
        // order of targets.
        return targets.filter { it.enabled } .filter { target -> applicableRules.any { rule -> rule.targetMatcherSpec.matchesTarget(target) } }
    }

    override fun route(url: String, targets: List<LinkTarget>, rules: List<Rule>): List<LinkTarget>
    = route(url, targets, rules, strictly = false)

    fun routeToSingleOrNull(url: String, targets: List<LinkTarget>, rules: List<Rule>): LinkTarget? {
        // Null when strict routing yields zero or several targets.
        return route(url, targets, rules, strictly = true).singleOrNull()
    }
}

package application.core.url

import application.core.rules.Rule
import application.core.targets.LinkTarget

/**
 * Abstraction for a mechanism to decide which [LinkTarget]s
 * should be presented, based on a [Rule]'s definition.
 */
fun interface UrlRouter {

    /**
     * Determines the list of target link locations based on a URL
     * and pre-defined rules.
     *
     * @param url The URL to be routed
     * @param targets The available targets
     * @param rules A set list of rules describing the routing behavior.
     * @return A list of [LinkTarget]s that should be presented
     */
    fun route(url: String, targets: List<LinkTarget>, rules: List<Rule>): List<LinkTarget>
}

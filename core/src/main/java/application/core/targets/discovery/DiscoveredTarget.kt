/*
 * Pairs a link target with string metadata produced by discovery.
 */
package application.core.targets.discovery

import application.core.targets.LinkTarget

data class DiscoveredTarget(
    val linkTarget: LinkTarget,
    val metadata: Map<String, String> = emptyMap(),
)

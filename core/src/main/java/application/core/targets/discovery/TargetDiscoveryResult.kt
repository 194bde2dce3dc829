/*
 * Holds discovered targets and their icons; construction throws IllegalStateException if any
 * target's link target is not marked discovered.
 */
package application.core.targets.discovery

import application.core.icons.Icon

data class TargetDiscoveryResult(
		val targets: List<DiscoveredTarget> = listOf(),
		val icons: Set<Icon> = setOf(),
) {
	init {
		val notDiscovered = targets.filterNot { it.linkTarget.discovered }
		check(notDiscovered.isEmpty()) {
			"Discovered targets must have `discovered == true`! Got `discovered = false` targets => $notDiscovered"
		}
	}
}

/*
 * Base discovery; the default returns an empty result with no targets.
 */
package application.core.targets.discovery

open class TargetDiscovery {
	open suspend fun discoverTargets(): TargetDiscoveryResult = TargetDiscoveryResult()
}

/*
 * Passes Mac app and environment discovery, with the app name, to the composite base class.
 */
package application.core.targets.discovery

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger { }

internal class MacTargetDiscovery(appName: String) : CompositeTargetDiscovery(
		appName,
		listOf(
				MacAppsTargetDiscovery(),
				EnvironmentTargetDiscovery(),
		)
)

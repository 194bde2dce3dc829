/*
 * Discovers browser targets from an alternatives directory, /etc/alternatives by default,
 * resolving each entry whose name ends in "www-browser" to an executable wrapped as a discovered
 * target.
 */
package application.core.targets.discovery

import java.io.File

internal class AlternativesTargetDiscovery(
    private val alternativesDir: File = File("/etc/alternatives")
) : TargetDiscovery() {
    override suspend fun discoverTargets(): TargetDiscoveryResult {
        if (!alternativesDir.isDirectory) {
            return TargetDiscoveryResult(emptyList())
        }

        // If listing fails, listFiles gives null and orEmpty turns that into no targets.
        val targets = alternativesDir.listFiles { file ->
            file.name.endsWith("www-browser")
        }?.map { browserAlternative ->
            DiscoveredTarget(
                linkTargetFor(
                    browserAlternative.toResolvedLinuxBrowserExecutable()
                )
            )
        }.orEmpty()

        return TargetDiscoveryResult(targets)
    }
}

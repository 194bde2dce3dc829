/*
 * Uses the discovery for the current desktop OS, then expands each target it finds. Firefox-like
 * and Chrome-like targets go through their own variant helpers. Falkon and Edge targets gain a
 * second "Private" copy with a fresh id and a private-mode argument. All other targets pass
 * through unchanged.
 */
package application.core.targets.discovery

import application.core.targets.desktopSpec
import shared.data.generateIdentity
import shared.system.files.ApplicationDirectories
import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

class DesktopTargetDiscovery(
    private val appName: String,
    private val applicationDirectories: ApplicationDirectories,
) : TargetDiscovery() {
    override suspend fun discoverTargets(): TargetDiscoveryResult {
        // Only the Linux discovery receives the application directories.
        val result = when (currentDesktopOS) {
            DesktopOS.Linux -> LinuxTargetDiscovery(appName, applicationDirectories)
            DesktopOS.Mac -> MacTargetDiscovery(appName)
            DesktopOS.Windows -> WindowsTargetDiscovery(appName)
        }.discoverTargets()
        return result.copy(targets = result.targets.flatMap { discoveredTarget ->
            when {
                // Branch order matters: a Firefox-like or Chrome-like target never reaches the
                // name checks, and a name containing both "falkon" and "edge" gets only the Falkon
                // variant.
                discoveredTarget.isFirefoxLike() -> discoverFirefoxVariants(discoveredTarget)
                discoveredTarget.isChromeLike() -> discoverChromeVariants(discoveredTarget)
                // Offer a private-browsing variant next to the regular target
                discoveredTarget.linkTarget.name.lowercase().contains("falkon") -> listOf(
                    discoveredTarget,
                    discoveredTarget.copy(linkTarget = discoveredTarget.linkTarget.copy(
                        id = generateIdentity(),
                        name = "${discoveredTarget.linkTarget.name} Private",
                        spec = discoveredTarget.linkTarget.desktopSpec.let {
                            // The copy keeps the other spec fields and appends the flag after the
                            // existing arguments, so "Falkon" also yields "Falkon Private". The
                            // new id keeps the two targets distinct.
                            it.copy(arguments = it.arguments + "--private-browsing")
                        },
                    )),
                )
                discoveredTarget.linkTarget.name.lowercase().contains("edge") -> listOf(
                    discoveredTarget,
                    discoveredTarget.copy(linkTarget = discoveredTarget.linkTarget.copy(
                        id = generateIdentity(),
                        name = "${discoveredTarget.linkTarget.name} Private",
                        spec = discoveredTarget.linkTarget.desktopSpec.let {
                            // The match is a substring check on the lowercased name, so any name
                            // containing "edge" gets this extra "-inprivate" target.
                            it.copy(arguments = it.arguments + "-inprivate")
                        },
                    )),
                )
                else -> listOf(discoveredTarget)
            }
        })
    }
}

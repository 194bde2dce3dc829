package application.core.targets.discovery

import application.core.targets.desktopSpec
import shared.system.files.ApplicationDirectories

class LinuxTargetDiscovery(
    appName: String,
    applicationDirectories: ApplicationDirectories,
) : CompositeTargetDiscovery(
    appName = appName,
    strategies = listOf(
        FreeDesktopTargetDiscovery(applicationDirectories),
        EnvironmentTargetDiscovery(),
        AlternativesTargetDiscovery(),
    ),
) {
    /**
     * Drops any target whose executable path ends with one of these names, so "/usr/bin/w3m" is
     * removed. This is a plain suffix match on the path string, not a full file-name comparison.
     */
    override suspend fun discoverTargets(): TargetDiscoveryResult {
        val result = super.discoverTargets()
        return result.copy(
            targets = result.targets.filter { target ->
                REJECTED_EXECUTABLE_NAMES.none { target.linkTarget.desktopSpec.executablePath.endsWith(it) }
            }
        )
    }

    private companion object {
        @JvmField
        val REJECTED_EXECUTABLE_NAMES = listOf(
            "lynx",
            "lynx2",
            "elinks",
            "w3m",
            "browsh"
        )
    }
}

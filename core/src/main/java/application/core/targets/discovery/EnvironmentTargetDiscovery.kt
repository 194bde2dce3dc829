/*
 * Finds browser executables from the BROWSER and PATH environment variables and wraps each as a
 * discovered link target. The BROWSER entry, if set, comes first, followed by matches in PATH
 * directory order. Each file goes through toResolvedLinuxBrowserExecutable and linkTargetFor
 * before it is added. Entries are not deduplicated, so a browser found through both sources, or in
 * several PATH directories, appears more than once.
 */
package application.core.targets.discovery

import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File

private val logger = KotlinLogging.logger {}

class EnvironmentTargetDiscovery : TargetDiscovery() {
    override suspend fun discoverTargets(): TargetDiscoveryResult {
        val targets = mutableListOf<DiscoveredTarget>()

        // An unset BROWSER adds nothing, and its value is used as a path without checking that the
        // file exists.
        System.getenv("BROWSER")?.let { browser ->
            logger.trace { "Found BROWSER $browser" }
            targets += DiscoveredTarget(linkTarget = linkTargetFor(File(browser).toResolvedLinuxBrowserExecutable()))
        }

        val names = listOf(
            "firefox",
            "google-chrome",
            "google-chrome-stable",
            "google chrome",
            "chromium",
            "opera",
            "opera-beta",
            "opera-developer",
            "librewolf",
            "vivaldi",
            "brave",
            "brave-browser",
            "tor",
            "tor-browser",
            "falkon",
            "qutebrowser",
            "epiphany-browser",
            "epiphany",
            "angelfish",
            "konqueror",
            "microsoft-edge",
            "microsoft-edge-stable",
            "microsoft-edge-beta",
            "microsoft-edge-dev",
            "waterfox",
            "seamonkey",
            "palemoon",
            "min",
            "min-browser",
            "icecat",
            "midori",
        )


        // An unset PATH yields an empty sequence, and entries that are not directories are
        // skipped.
        System.getenv("PATH")?.split(File.pathSeparator).orEmpty()
            .asSequence()
            .map(::File)
            .filter(File::isDirectory)
            .flatMap { directory ->
                directory.listFiles { file -> file.isFile && names.any { it.equals(file.nameWithoutExtension, ignoreCase = true) } }?.toList() ?: emptyList()
            }
            .forEach { file ->
                logger.trace { "Found executable in PATH $file" }
                targets.add(DiscoveredTarget(linkTarget = linkTargetFor(file.toResolvedLinuxBrowserExecutable())))
            }



        return TargetDiscoveryResult(targets)
    }
}

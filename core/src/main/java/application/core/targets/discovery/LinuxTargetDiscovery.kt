/*
 * Finds browser targets on Linux by running three discovery strategies through the composite base,
 * then dropping text-mode browsers by executable name. Helpers turn a browser file into its
 * executable: snap paths are kept and other paths have their symlinks resolved. Other helpers read
 * icon bytes as PNG, converting other formats with ImageMagick's convert into a cached temporary
 * file.
 */
package application.core.targets.discovery

import application.core.targets.desktopSpec
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import okio.Path
import shared.system.files.ApplicationDirectories
import shared.system.files.resolvedSymlink
import shared.system.process.systemCommandLineOutputOf

private val logger = KotlinLogging.logger { }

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
    override suspend fun discoverTargets(): TargetDiscoveryResult {
        val result = super.discoverTargets()
        // The match is endsWith on the full path, so /usr/bin/w3m is removed, and so is any
        // executable whose name merely ends in a listed name, such as .../xw3m.
        return result.copy(
            targets = result.targets.filter { target ->
                REJECTED_EXECUTABLE_NAMES.none { target.linkTarget.desktopSpec.executablePath.endsWith(it) }
            }
        )
    }

    private companion object {
        val REJECTED_EXECUTABLE_NAMES = listOf(
            "lynx",
            "lynx2",
            "elinks",
            "w3m",
            "browsh"
        )
    }
}

fun File.toResolvedLinuxBrowserExecutable(): File {
    // Any path containing "snap" anywhere is returned as is. All other files go through
    // resolvedSymlink.
    if (this.absolutePath.contains("snap")) {
        return this
    }
    return this.resolvedSymlink
}

internal fun File.convertToPngBytes(temporaryDirectory: Path): ByteArray? {
    // The cache key is only the base name, so a.svg and a.xpm share one PNG, and the second file
    // gets the first file's bytes.
    val target = temporaryDirectory.resolve("svg2png/${this.nameWithoutExtension}.png").toFile()

    if (target.isFile) {
        return target.readBytes()
    }

    return try {
        target.parentFile.mkdirs()
        systemCommandLineOutputOf(
            "convert",
            "-background", "none",
            "-density", "2400",
            "-size", "512x512",
            this.absolutePath,
            target.absolutePath,
        ) { }
        // If convert wrote nothing, readBytes throws, and the catch logs a warning and returns
        // null.
        target.readBytes()
    } catch (ex: Exception) {
        logger.warn(ex) { "Unable to convert icon file to PNG: '${this.absolutePath}'" }
        null
    }
}

internal fun File.readPngBytes(temporaryDirectory: Path): ByteArray? {
    if (this.extension == "png") {
        return this.readBytes()
    }
    if (isConvertAvailable) {
        return this.convertToPngBytes(temporaryDirectory)
    }
    return null
}

private val isConvertAvailable by lazy {
    // This check runs once per process, and a null command result counts as unavailable.
    systemCommandLineOutputOf("convert", "--version") { it.contains("ImageMagick") } ?: false
}

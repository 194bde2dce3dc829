/*
 * Finds macOS application bundles under the user's and the system Applications folders, and turns
 * those that declare a web-browsing activity into link targets, each with an optional PNG icon.
 * discoverTargets walks each existing folder and collects .app bundles with symlinks resolved. It
 * then drops duplicates, parses each bundle's Info.plist and keeps only bundles whose
 * NSUserActivityTypes include the browsing-web type. Each kept bundle becomes a DiscoveredTarget
 * paired with an Icon built from its .icns resource. The steps form one lazy sequence, so nothing
 * is read until toList pulls bundles through the whole chain.
 */
package application.core.targets.discovery

import application.core.icons.Icon
import application.core.targets.DesktopTargetSpec
import application.core.targets.LinkTarget
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.commons.imaging.PixelDensity
import org.apache.commons.imaging.bytesource.ByteSource
import org.apache.commons.imaging.formats.icns.IcnsImageParser
import org.apache.commons.imaging.formats.icns.IcnsImagingParameters
import org.apache.commons.io.build.AbstractOrigin.FileOrigin
import shared.system.files.resolvedSymlink

private val logger = KotlinLogging.logger { }

class MacAppsTargetDiscovery : TargetDiscovery() {
    override suspend fun discoverTargets(): TargetDiscoveryResult {
        // If HOME is unset, the template yields the relative path "null/Applications", which the
        // isDirectory filter drops unless such a folder exists.
        val userInstalledApplications = File("${System.getenv("HOME")}/Applications")
        val systemInstalledApplications = File("/Applications")
        val directoriesToSearch = sequenceOf(userInstalledApplications, systemInstalledApplications)

        // The user folder is listed first, so its bundles come first, and distinct keeps the first
        // occurrence of each resolved bundle path.
        val discoveredTargets = directoriesToSearch
            .filter(File::isDirectory)
            .flatMap { findAppDirectories(it) }
            .distinct()
            .mapNotNull(::findValidBrowsersInfo)
            .filter(::hasBrowsingWebActivity)
            .mapNotNull(::mapToValidTargets)
            .toList()

        // Targets keep their discovery order. Icons are collected into a set, and apps without an
        // icon add nothing.
        return TargetDiscoveryResult(
            discoveredTargets.map { it.first },
            discoveredTargets.mapNotNull { it.second }.toSet()
        )
    }

    private fun findAppDirectories(applicationsDir: File): Iterable<File> {
        val files = mutableSetOf<File>()
        // listFiles returns null when the folder cannot be listed, and then this folder
        // contributes no bundles.
        applicationsDir.listFiles(File::isDirectory)?.forEach { subDir ->
            subDir.walkTopDown()
                .onEnter { currentFile ->
                    if (currentFile.name.endsWith(".app")) {
                        files.add(currentFile.resolvedSymlink)
                        // Descent stops at the first .app, so bundles nested inside another bundle
                        // are not collected.
                        return@onEnter false
                    }
                    return@onEnter true
                }
                .toList()
        }

        return files
    }

    private fun findValidBrowsersInfo(appDir: File): Pair<File, NSDictionary>? {
        val infoPlistFile = appDir.resolve("Contents").resolve("Info.plist")
        if (infoPlistFile.isFile) {
            // A plist whose root is not a dictionary is skipped.
            val plist = PropertyListParser.parse(infoPlistFile.toPath()) as? NSDictionary
            if (plist != null) {
                return appDir to plist
            }
        }
        return null
    }

    private fun hasBrowsingWebActivity(pair: Pair<File, NSDictionary>): Boolean {
        val (_, dictionary) = pair
        // Each array element is converted to a String before the case-insensitive comparison
        // below.
        val userActivityTypes =
            (dictionary.get("NSUserActivityTypes") as? NSArray)?.array?.map { it.toJavaObject(String::class.java) }
        // The comparison ignores case. A missing key or a non-array value means the app is not a
        // browser.
        return userActivityTypes?.any { it.equals("NSUserActivityTypeBrowsingWeb", ignoreCase = true) } ?: false
    }

    private fun mapToValidTargets(pair: Pair<File, NSDictionary>): Pair<DiscoveredTarget, Icon?>? {
        val (appDir, infoDict) = pair

        val appNameInfoAttribute = infoDict.get("CFBundleName")?.toString()
        val displayName = infoDict.get("CFBundleDisplayName")?.toString()

        // Bundles without an executable name are skipped. The name prefers the display name, then
        // the bundle name, then the executable.
        val executableName = infoDict.get("CFBundleExecutable")?.toString() ?: return null
        // For example, with no CFBundleDisplayName and a CFBundleName of "Firefox", the target is
        // named "Firefox".
        val appName = displayName ?: appNameInfoAttribute ?: executableName
        val appContentsDir = appDir.resolve("Contents")
        // The executable must be a regular file at Contents/MacOS/<CFBundleExecutable>, or the
        // bundle yields no target.
        val executable = appContentsDir.resolve("MacOS").resolve(executableName)
        if (!executable.isFile) {
            return null
        }

        logger.trace { "Found '$appName' in $appDir" }

        val resourcesDir = appContentsDir.resolve("Resources")

        // The icon name is tried as given and then with ".icns" appended, so "AppIcon" finds
        // Resources/AppIcon.icns.
        val icon = infoDict.get("CFBundleIconFile")
            ?.toString()
            ?.let { iconFile ->
                resourcesDir.resolve(iconFile).takeIf { it.isFile }
                    ?: resourcesDir.resolve("$iconFile.icns").takeIf { it.isFile }
            }
            ?.let { file ->
                val imageParser = IcnsImageParser()
                val parserParameters = IcnsImagingParameters().apply {
                    pixelDensity = PixelDensity.createUnitless(2.0, 2.0)
                }

                val image = with(imageParser) {
                    // Files whose extension the ICNS parser does not accept give no image, so an
                    // icon named like a .png yields no icon here.
                    if (!canAcceptExtension(file.name)) {
                        return@with null
                    }

                    getBufferedImage(ByteSource(FileOrigin(file), file.name), parserParameters)
                }

                val output = ByteArrayOutputStream()
                // If the parser rejects the file or no PNG writer accepts the image, there is no icon.
                if (image != null && ImageIO.write(image, "png", output)) {
                    Icon(output.toByteArray())
                } else {
                    null
                }
            }

        val target = LinkTarget(
            name = appName,
            iconHash = icon?.hash,
            discovered = true,
            spec = if (appNameInfoAttribute == "Safari") {
                DesktopTargetSpec(
                    executablePath = "/usr/bin/open",
                    arguments = listOf("-a", appNameInfoAttribute),
                    urlPrefixArguments = listOf("-u"),
                )
            } else {
                DesktopTargetSpec(executablePath = executable.absolutePath)
            },
        )
        // Each property is added only when the plist provides it.
        val properties = buildMap {
            if (appNameInfoAttribute != null) put(
                "CFBundleName",
                appNameInfoAttribute,
            )
            // Only the Java value of the key is read. Its string form is stored, and a missing key
            // adds nothing.
            infoDict.get("CrProductDirName")?.toJavaObject()?.toString()?.let {
                put("CrProductDirName", it)
            }
        }
        // The icon travels next to the target so that discoverTargets can gather every icon into
        // its set.
        return DiscoveredTarget(
            target,
            properties
        ) to icon
    }
}

/*
 * Expands a launcher target for a Firefox- or LibreWolf-style browser into several launch targets,
 * one for each of its profiles. It finds the browser's data directory in a different way on each
 * desktop OS, then reads profiles.ini from that directory. If more than one profile section has a
 * name, each profile gets a normal target and a private-browsing target, both with "-P <name>"
 * appended. Otherwise the result is the original target plus one private-browsing copy. Every
 * derived target gets a fresh identity from generateIdentity.
 */
package application.core.targets.discovery

import application.core.targets.desktopSpec
import application.core.targets.executableNameWithoutExtension

import com.sshtools.jini.INI

import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.File

import shared.data.generateIdentity
import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

private val logger = KotlinLogging.logger {}

/**
 * The check lowercases the name first and looks for a substring, so a name like "LibreWolf
 * Nightly" also matches.
 */
fun DiscoveredTarget.isFirefoxLike(): Boolean =
    linkTarget.name.lowercase().let { name -> "firefox" in name || "librewolf" in name }

fun discoverFirefoxVariants(target: DiscoveredTarget): List<DiscoveredTarget> {
    val homeDir = File(System.getProperty("user.home"))

    // At this point, we have to discover the Firefox profiles.
    val firefoxDirectory = when (currentDesktopOS) {
        DesktopOS.Windows -> {
            // If USERPROFILE is unset, the user.home system property is used instead.
            val userProfileDir = File(System.getenv("USERPROFILE") ?: System.getProperty("user.home"))
            val appDataDir = userProfileDir.resolve("AppData/Roaming")

            // Candidate directory names are lowercased and null entries are dropped, so a missing
            // AppFullName entry only shrinks the list.
            val names = listOf(
                target.metadata["AppFullName"],
                target.linkTarget.name,
                target.linkTarget.desktopSpec.executableNameWithoutExtension
            ).filterNotNull().map { it.lowercase() }

            // Looks directly under Roaming first, then under Roaming/Mozilla. If a directory is
            // missing, or if zero or several entries match, singleOrNull gives null and the next
            // location is tried.
            appDataDir.listFiles()
                ?.filter { it.name.lowercase() in names }
                ?.singleOrNull()
                ?: appDataDir.resolve("Mozilla").listFiles()
                    ?.filter { it.name.lowercase() in names }
                    ?.singleOrNull()
        }

        DesktopOS.Mac -> {
            val appDataDir = homeDir.resolve("Library").resolve("Application Support")

            val names = listOf(
                target.metadata["CFBundleName"],
                target.linkTarget.name,
                target.linkTarget.desktopSpec.executableNameWithoutExtension
            ).filterNotNull().map { it.lowercase() }

            // Only the top level of Application Support is searched. If several entries match, the
            // result is null, as it is when nothing matches.
            appDataDir.listFiles()
                ?.filter { it.name.lowercase() in names }
                ?.singleOrNull()
        }

        DesktopOS.Linux -> {
            val executableName = target.linkTarget.desktopSpec.executableNameWithoutExtension

            // The Flatpak app directory must have a name that appears exactly among the launch
            // arguments. Inside it, the single --command value becomes a hidden directory, for
            // example --command=firefox resolves to <appdir>/.firefox.
            if (target.linkTarget.desktopSpec.isFlatpak()) {
                val appDir = homeDir.resolve(".var/app/")
                appDir.takeIf { it.isDirectory }
                    ?.listFiles()
                    ?.filter { target.linkTarget.desktopSpec.arguments.contains(it.name) }
                    ?.singleOrNull()
                    ?.let {
                        // Get the command from the Flatpak arguments. We will then resolve the
                        // Firefox directory from this command.
                        val command = target.linkTarget.desktopSpec.arguments
                            .filter { it.startsWith("--command=") }
                            .singleOrNull()
                            ?.substringAfter("--command=")

                        command?.let { cmd -> it.resolve(".$cmd") }
                    }
            } else if (target.linkTarget.desktopSpec.isSnap()) {
                // The fallback path is not checked here; the isDirectory check below rejects it if
                // it does not exist.
                val snapDir = homeDir.resolve("snap/$executableName/common")
                snapDir.resolve(".$executableName").let { if (it.isDirectory) it else snapDir.resolve(".mozilla/$executableName") }
            } else {
                // For example, an executable named firefox gives ~/.firefox, or ~/.mozilla/firefox
                // when ~/.firefox is not a directory.
                homeDir.resolve(".$executableName").let { if (it.isDirectory) it else homeDir.resolve(".mozilla/$executableName") }
            }
        }
    }

    // A missing directory, a missing profiles.ini, or an unparsable file each collapse to an empty
    // list.
    val firefoxProfiles = firefoxDirectory
        ?.takeIf { it.isDirectory }
        ?.let { it.resolve("profiles.ini") }
        ?.takeIf { it.isFile }
        ?.let { profilesIni -> parseIniOrNull(profilesIni) }
        ?.let { profiles ->
            val profileSections = profiles.sections().keys.filter { it.startsWith("Profile") }

            // Only section keys starting with "Profile" count (e.g. Profile0, Profile1); other
            // sections are ignored.
            if (profileSections.size <= 1) {
                // One profile suffices, do not add separate entries for each profile.
                null
            } else {
                // Multiple profiles. We will add entries for each of them,
                // as well as a private browsing profile.
                profileSections.mapNotNull { section ->
                    profiles.section(section).getOr("Name").orElse(null)?.let { profileName ->
                        FirefoxLikeProfile(profileName)
                    }
                }
            }
        } ?: emptyList()

    // This is also reached when several Profile sections exist but none of them has a Name.
    if (firefoxProfiles.isEmpty()) {
        // There are no (discoverable) profiles - we must rely on the fact that if we add an item in
        // this case, it will just open in the default browsing profile.
        return listOf(target, target.copyAsPrivateBrowsing())
    }

    // The original target itself is not returned here; for example, three named profiles give six
    // targets, such as "Firefox (work)" and "Firefox (work) Private".
    return firefoxProfiles.flatMap { profile ->
        val profileTarget = target.copy(
            linkTarget = target.linkTarget.copy(
                id = generateIdentity(),
                name = target.linkTarget.name + " (" + profile.name + ")",
                spec = target.linkTarget.desktopSpec.copy(
                    arguments = target.linkTarget.desktopSpec.arguments + listOf("-P", profile.name)
                )
            )
        )
        listOf(profileTarget, profileTarget.copyAsPrivateBrowsing())
    }
}

/**
 * Keeps any existing arguments, including "-P <name>", so a private copy of a profile target stays
 * in that profile.
 */
private fun DiscoveredTarget.copyAsPrivateBrowsing(): DiscoveredTarget =
    copy(
        linkTarget = linkTarget.copy(
            id = generateIdentity(),
            name = linkTarget.name + " Private",
            spec = linkTarget.desktopSpec.copy(
                arguments = linkTarget.desktopSpec.arguments + listOf("--private-window")
            )
        )
    )

/**
 * A parse failure is logged and returned as null, so discovery falls back to the plain target and
 * its private copy.
 */
private fun parseIniOrNull(file: File): INI? {
    return try {
        INI.fromFile(file.toPath())
    } catch (ex: Exception) {
        logger.warn(ex) { "Unable to parse '$file'" }
        null
    }
}

/*
 * Expands one discovered Chromium-style browser launcher into one launcher per browser profile,
 * each paired with an incognito copy. discoverChromeVariants finds the browser's user data
 * directory in a different way for each desktop OS. It then lists the profile folders that hold a
 * Preferences file and reads their display names from the Local State JSON. Each profile gets a
 * copy of the target's desktop spec with a --profile-directory argument added. If the directory is
 * not found, or it holds at most one profile, only the original target and its incognito copy come
 * back.
 */
package application.core.targets.discovery

import application.core.targets.DesktopTargetSpec
import application.core.targets.desktopSpec
import application.core.targets.executableNameWithoutExtension

import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.File

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import shared.data.generateIdentity
import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

private val logger = KotlinLogging.logger {}

/**
 * A case-insensitive substring test on the link target name; "chrom" matches both Chrome and
 * Chromium.
 */
fun DiscoveredTarget.isChromeLike(): Boolean {
    val lowerName = linkTarget.name.lowercase()
    return "chrom" in lowerName || "vivaldi" in lowerName || "opera" in lowerName
}

fun discoverChromeVariants(target: DiscoveredTarget): List<DiscoveredTarget> {
    val dataDirectory = when (currentDesktopOS) {
        DesktopOS.Windows -> {
            // e.g. C:\Users\foo\AppData\Local\Google\Chrome SxS\User Data
            // e.g. C:\Users\foo\AppData\Local\Google\Chrome\User Data
            val userProfileDirectory = System.getenv("USERPROFILE") ?: System.getProperty("user.home")
            // The folder name is taken from AppFullName or the link name, with "Google" removed
            // and "Canary" mapped to "SxS". For example, "Google Chrome Canary" becomes "Chrome
            // SxS". It is looked up in AppData/Local and then AppData/Local/Google, and exactly
            // one entry must match.
            val baseDirectory = File(userProfileDirectory).resolve("AppData/Local")
            (target.metadata["AppFullName"] ?: target.linkTarget.name)
                .replace("Google", "").replace("Canary", "SxS").trim()
                .let { directoryName ->
                    baseDirectory.listFiles()?.filter { f -> f.name == directoryName }?.singleOrNull()
                        ?: baseDirectory.resolve("Google").listFiles()?.filter { f -> f.name == directoryName }
                            ?.singleOrNull()
                }
                ?.resolve("User Data")
        }

        DesktopOS.Linux -> {
            // e.g. /home/foo/.config/google-chrome-beta
            // e.g. /home/foo/.var/app/com.google.Chrome/.config/google-chrome
            // e.g. /home/foo/snap/chromium/common/chromium
            val home = File(System.getProperty("user.home"))
            val desktopSpec = target.linkTarget.desktopSpec
            val executableNameWithoutExtension = desktopSpec.executableNameWithoutExtension
            // For Flatpak, the app folder under ~/.var/app is the one whose name appears among the
            // launcher's arguments. If no folder matches, or several do, the result is null.
            if (desktopSpec.isFlatpak()) {
                val varDirectory = home.resolve(".var/app/")
                varDirectory.takeIf(File::isDirectory)?.listFiles()
                    ?.filter { desktopSpec.arguments.contains(it.name) }
                    ?.singleOrNull()?.resolve(".config/$executableNameWithoutExtension")
            } else if (desktopSpec.isSnap()) {
                // For example, a snap executable named chromium gives
                // ~/snap/chromium/common/chromium.
                home.resolve("snap/${executableNameWithoutExtension}/common/$executableNameWithoutExtension")
            } else {
                home.resolve(".config/$executableNameWithoutExtension")
            }
        }

        // Candidate folder names are compared in lowercase; listOfNotNull drops the
        // CrProductDirName metadata when it is absent.
        DesktopOS.Mac -> {
            // e.g. /Users/foo/Library/Application Support/Google/Chrome SxS
            // e.g. /Users/foo/Library/Application Support/Google/Chrome Canary
            // e.g. /Users/foo/Library/Application Support/Chrome Canary
            val synonyms = listOfNotNull(
                target.metadata["CrProductDirName"],
                target.linkTarget.name,
                target.linkTarget.desktopSpec.executableNameWithoutExtension,
            ).map { it.lowercase() }
            val baseDirectory = File(System.getProperty("user.home")).resolve("Library")
                .resolve("Application Support")
            // Each lookup needs exactly one match, because singleOrNull returns null when there
            // are none or several. The Google subfolder is tried only after that.
            baseDirectory.listFiles()?.filter { it.name.lowercase() in synonyms }?.singleOrNull()
                ?: baseDirectory.resolve("Google").listFiles()?.filter { it.name.lowercase() in synonyms }
                    ?.singleOrNull()
        }
    }
    logger.debug { "Data directory '$dataDirectory'" }
    val profileInfoList: List<ChromeLikeProfile> = if (dataDirectory == null) {
        emptyList()
    } else {
        // A missing or non-directory data folder gives no profiles, and so does a folder whose
        // entries all lack a Preferences file.
        val profiles = dataDirectory.takeIf { it.isDirectory }?.listFiles()
            ?.filter { it.name != "System Profile" && it.resolve("Preferences").isFile }
            ?: emptyList()
        // A single profile needs no per-profile launchers, so the empty list falls through to the
        // default pair below.
        if (profiles.size <= 1) {
            logger.debug { "${profiles.size} Chrome profile in '$dataDirectory'" }
            emptyList()
        } else {
            // Display names come from profile.info_cache.<folder name>.name in Local State. A
            // missing file, unparsable JSON or absent entry falls back to the folder name.
            val profileInfo = dataDirectory.resolve("Local State").takeIf { it.isFile }
                ?.let { Json.parseAsJsonObjectOrNull(it) }?.get("profile")?.asJsonObjectOrNull
                ?.get("info_cache")?.asJsonObjectOrNull
            profiles.map { profileDirectory ->
                val name =
                    (profileInfo?.get(profileDirectory.name)?.asJsonObjectOrNull?.get("name") as? JsonPrimitive)
                        ?.contentOrNull ?: profileDirectory.name
                ChromeLikeProfile(name = name, dir = profileDirectory)
            }.also {
                logger.debug { "Found ${profiles.size} profile(s) in '$dataDirectory': ${it.map(ChromeLikeProfile::name)}" }
            }
        }
    }
    // The return inside ifEmpty leaves the whole function. Otherwise N profiles yield 2N targets,
    // and the original target is not among them.
    return profileInfoList.ifEmpty { return listOf(target, target.copyAsPrivateBrowsing()) }.flatMap { profile ->
        target.copy(
            linkTarget = target.linkTarget.run {
                // On Windows the folder name is quoted, as in --profile-directory="Profile 1";
                // elsewhere it is passed bare.
                val profilePathArgument = if (currentDesktopOS.isWindows) {
                    "--profile-directory=\"${profile.dir.name}\""
                } else {
                    "--profile-directory=${profile.dir.name}"
                }
                copy(
                    id = generateIdentity(),
                    name = "${target.linkTarget.name} (${profile.name})",
                    spec = desktopSpec.let {
                        it.copy(arguments = it.arguments + listOf(profilePathArgument))
                    }
                )
            }
        ).let { listOf(it, it.copyAsPrivateBrowsing()) }
    }
}

/**
 * This is only a substring test on the executable path. The Linux branch checks Flatpak before
 * Snap.
 */
fun DesktopTargetSpec.isFlatpak() = executablePath.contains("flatpak")

fun DesktopTargetSpec.isSnap() = executablePath.contains("snap")

/**
 * Gives a fresh identity and adds a " Incognito" suffix and --incognito to whatever arguments are
 * already there, so a per-profile copy keeps its profile argument.
 */
private fun DiscoveredTarget.copyAsPrivateBrowsing() = copy(
    linkTarget = linkTarget.run {
        copy(id = generateIdentity(),
            name = "${linkTarget.name} Incognito",
            spec = desktopSpec.let {
                it.copy(arguments = it.arguments + "--incognito")
            }
        )
    }
)

/**
 * Returns null when the text is valid JSON but not an object, or when parsing throws
 * SerializationException.
 */
private fun Json.parseAsJsonObjectOrNull(file: File) = try {
    decodeFromString<JsonElement>(file.readText()) as? JsonObject
} catch (ex: SerializationException) {
    logger.warn(ex) { "Unable to parse '$file' as JsonObject, ignoring" }
    null
}

private val JsonElement.asJsonObjectOrNull: JsonObject?
    get() = this as? JsonObject

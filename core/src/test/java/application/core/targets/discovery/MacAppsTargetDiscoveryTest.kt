/*
 * Runs macOS application discovery on a made-up Applications folder inside HOME, building app
 * bundles that each have an Info.plist and an empty executable. Only bundles declaring the web
 * browsing activity type are expected as targets, including those in subfolders, and each carries
 * selected plist keys as metadata. Safari is expected to be launched through /usr/bin/open rather
 * than through its own executable.
 */
package application.core.targets.discovery

import application.core.targets.DesktopTargetSpec
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** Runs [MacAppsTargetDiscovery] on a made-up `$HOME/Applications` (HOME comes from the surefire configuration). */
class MacAppsTargetDiscoveryTest {
    /**
     * The HOME check guards the recursive delete of the Applications folder beneath it.
     */
    private val applications = File(System.getenv("HOME")).also { check(it.path.endsWith("test-desktop/home")) { "HOME is not the made-up one" } }
        .resolve("Applications").apply { deleteRecursively() }

    /**
     * Builds path/Contents with the executable under MacOS and a plist that names the bundle, its
     * executable and one activity type; extra is spliced into the dict as raw plist XML.
     */
    private fun app(path: String, name: String, executable: String, activityType: String, extra: String = "") {
        val contents = applications.resolve("$path/Contents").apply { resolve("MacOS").mkdirs() }
        contents.resolve("MacOS/$executable").writeText("")
        contents.resolve("Info.plist").writeText(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0"><dict>
              <key>CFBundleName</key><string>$name</string>
              <key>CFBundleExecutable</key><string>$executable</string>
              <key>NSUserActivityTypes</key><array><string>$activityType</string></array>$extra
            </dict></plist>
            """.trimIndent(),
        )
    }

    @Test
    fun findsBundlesThatBrowseTheWeb() {
        // Its icon file has an extension the ICNS parser rejects, so it gets no icon.
        app("Internet/Testbrowser.app", "Testbrowser", "testbrowser", "NSUserActivityTypeBrowsingWeb",
            "<key>CrProductDirName</key><string>Testbrowser Data</string><key>CFBundleIconFile</key><string>icon.png</string>")
        applications.resolve("Internet/Testbrowser.app/Contents/Resources").apply { mkdirs() }.resolve("icon.png").writeText("")
        // Notes declares only a handoff activity, so it is expected to be skipped.
        app("Notes.app", "Notes", "notes", "NSUserActivityTypeHandoff")
        app("Safari.app", "Safari", "Safari", "NSUserActivityTypeBrowsingWeb")

        // Targets are keyed by name to their spec and metadata, so a single equality check covers
        // both.
        val targets = runBlocking { MacAppsTargetDiscovery().discoverTargets() }.targets
            .associate { it.linkTarget.name to (it.linkTarget.spec to it.metadata) }

        // The expected executable is the canonical path of the bundle's executable file.
        val testbrowser = applications.resolve("Internet/Testbrowser.app/Contents/MacOS/testbrowser").canonicalPath
        // Safari runs through open with -a Safari and -u as further arguments. Testbrowser's
        // metadata keeps CrProductDirName but not the executable, icon or activity keys.
        assertEquals(
            mapOf(
                "Testbrowser" to (DesktopTargetSpec(testbrowser) to
                    mapOf("CFBundleName" to "Testbrowser", "CrProductDirName" to "Testbrowser Data")),
                "Safari" to (DesktopTargetSpec("/usr/bin/open", listOf("-a", "Safari"), listOf("-u")) to
                    mapOf("CFBundleName" to "Safari")),
            ),
            targets,
        )
    }
}

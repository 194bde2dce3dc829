/*
 * Runs Linux target discovery against a made-up desktop under the folder HOME points to, and
 * compares the found targets by name with their executable and arguments. Each test first wipes
 * that desktop, then writes executables, desktop entries and browser profile files into it. It
 * then calls discover, which swaps user.home for the duration of the run. From the expectations, a
 * browser with several profiles gets a target for each profile plus a private or incognito twin of
 * each, while a browser with a single profile gets just the plain pair.
 */
package application.core.targets.discovery

import application.core.targets.desktopSpec
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import shared.system.files.ApplicationDirectories

/**
 * Runs the Linux discovery on a made-up desktop. The test JVM gets HOME, XDG_DATA_DIRS and PATH pointing into
 * target/test-desktop (see the surefire configuration in this module's pom), and this test fills those folders.
 */
class DesktopTargetDiscoveryTest {
    /**
     * The check refuses to run unless HOME is the made-up one, because the next line recursively
     * deletes HOME's parent folder.
     */
    private val home = File(System.getenv("HOME")).also { check(it.path.endsWith("test-desktop/home")) { "HOME is not the made-up one" } }
    private val desktop = home.parentFile.apply { deleteRecursively() }
    /**
     * Canonical, since discover keeps only targets whose executable path starts with this path.
     */
    private val bin = desktop.resolve("bin").canonicalFile

    /**
     * trimIndent lets callers pass indented triple-quoted text, and parent folders are created
     * before writing.
     */
    private fun write(file: File, text: String) = file.apply { parentFile.mkdirs(); writeText(text.trimIndent()) }

    /**
     * An empty shell script marked executable serves as the program file.
     */
    private fun executable(name: String) = write(bin.resolve(name), "#!/bin/sh\n").setExecutable(true)

    /**
     * Writes share/applications/<exe>.desktop with browser categories by default and an Exec line
     * that points into bin and ends in %u.
     */
    private fun desktopEntry(name: String, exe: String, categories: String = "Network;WebBrowser;") = write(
        desktop.resolve("share/applications/$exe.desktop"),
        "[Desktop Entry]\nType=Application\nName=$name\nCategories=$categories\nExec=${bin.resolve(exe)} %u",
    )

    /**
     * user.home is set for the call and restored in finally even when discovery throws, so later
     * tests see the real value.
     */
    private fun discover(): Map<String, List<String>> {
        val userHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            val result = runBlocking {
                // Discovery gets the application name and a directories object rooted in the
                // made-up tmp folder, and runs as a suspend call inside runBlocking.
                DesktopTargetDiscovery("Linkbox", ApplicationDirectories(desktop.resolve("tmp").toOkioPath())).discoverTargets()
            }
            // Targets outside bin, such as browsers installed on the machine, are dropped; each
            // remaining target is keyed by name to its executable's file name followed by its
            // arguments.
            return result.targets.map { it.linkTarget }.filter { it.desktopSpec.executablePath.startsWith(bin.path) }
                .associate { it.name to listOf(File(it.desktopSpec.executablePath).name) + it.desktopSpec.arguments }
        } finally {
            System.setProperty("user.home", userHome)
        }
    }

    @Test
    fun findsDesktopBrowsersWithTheirProfileAndPrivateVariants() {
        // Of these six programs, only testfox, testchromium and falkon show up in the expected
        // map; the text editor's entry lacks browser categories.
        listOf("testfox", "testchromium", "w3m", "texteditor", "linkbox", "falkon").forEach(::executable)
        desktopEntry("Testing Firefox", "testfox")
        desktopEntry("Testing Chromium", "testchromium")
        desktopEntry("W3M Text", "w3m")
        desktopEntry("Text Editor", "texteditor", categories = "Utility;TextEditor;")
        desktopEntry("Linkbox Browser", "linkbox")
        // Two profiles, each expected to become a target passed -P with the profile's name.
        write(home.resolve(".testfox/profiles.ini"), """
            [General]
            StartWithLastProfile=1
            [Profile0]
            Name=default
            Path=a1.default
            [Profile1]
            Name=work
            Path=b2.work
        """)
        val chromeData = home.resolve(".config/testchromium")
        // Local State names the Default and Profile 2 folders; System Profile has a Preferences
        // file but no name there, and no target is expected for it.
        write(chromeData.resolve("Local State"), """{"profile":{"info_cache":{"Default":{"name":"Personal"},"Profile 2":{"name":"Job"}}}}""")
        listOf("Default", "Profile 2", "System Profile").forEach { write(chromeData.resolve("$it/Preferences"), "{}") }

        assertEquals(
            mapOf(
                "Testing Firefox (default)" to listOf("testfox", "-P", "default"),
                "Testing Firefox (default) Private" to listOf("testfox", "-P", "default", "--private-window"),
                "Testing Firefox (work)" to listOf("testfox", "-P", "work"),
                "Testing Firefox (work) Private" to listOf("testfox", "-P", "work", "--private-window"),
                "Testing Chromium (Personal)" to listOf("testchromium", "--profile-directory=Default"),
                "Testing Chromium (Personal) Incognito" to listOf("testchromium", "--profile-directory=Default", "--incognito"),
                "Testing Chromium (Job)" to listOf("testchromium", "--profile-directory=Profile 2"),
                "Testing Chromium (Job) Incognito" to listOf("testchromium", "--profile-directory=Profile 2", "--incognito"),
                // Found on PATH rather than through a desktop file
                "Falkon" to listOf("falkon"),
                "Falkon Private" to listOf("falkon", "--private-browsing"),
            ),
            discover(),
        )
    }

    @Test
    fun withoutSeveralProfilesOffersThePlainAndPrivateTargets() {
        listOf("testfox", "testchromium").forEach(::executable)
        desktopEntry("Testing Firefox", "testfox")
        desktopEntry("Testing Chromium", "testchromium")
        // There is a single profile in profiles.ini and a single Chromium profile folder, so no
        // profile arguments are expected.
        write(home.resolve(".testfox/profiles.ini"), "[Profile0]\nName=only\nPath=a1.only")
        write(home.resolve(".config/testchromium/Default/Preferences"), "{}")

        assertEquals(
            mapOf(
                "Testing Firefox" to listOf("testfox"),
                "Testing Firefox Private" to listOf("testfox", "--private-window"),
                "Testing Chromium" to listOf("testchromium"),
                "Testing Chromium Incognito" to listOf("testchromium", "--incognito"),
            ),
            discover(),
        )
    }
}

/*
 * Checks the platform description: its name carries the OS name and the running Java version, and
 * on Linux the machine name equals the first line printed by the hostname command.
 */
package application.core.platform

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS

class DesktopPlatformTest {
    private val platform = DesktopPlatform(isDebug = false, applicationVersion = "1.0")

    @Test
    fun nameNamesTheOsAndTheJavaVersion() {
        assertContains(platform.name, currentDesktopOS.name)
        assertContains(platform.name, System.getProperty("java.version"))
    }

    @Test
    fun machineNameIsWhatHostnamePrints() {
        // On any other OS the test is skipped rather than failed.
        assumeTrue(currentDesktopOS == DesktopOS.Linux)
        // If hostname can't run, exits nonzero or prints an empty first line, the expected name
        // falls back to the string Linux.
        val expected = runCatching {
            val process = ProcessBuilder("hostname").start()
            val output = process.inputStream.bufferedReader().readText()
            output.lines().first().trim().takeIf { process.waitFor() == 0 && it.isNotEmpty() }
        }.getOrNull() ?: "Linux"
        assertEquals(expected, platform.machineName)
    }
}

/*
 * Checks that the sign-in opener launches the URL through a link target's own executable, passing
 * the target's arguments before the URL.
 */
package application.core.oidc

import application.core.openlink.DesktopUrlOpenerFactory
import application.core.targets.DesktopTargetSpec
import application.core.targets.LinkTarget
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class SignInBrowserOpenerTest {
    @Test
    fun opensSignInUrlWithTargetExecutable(@TempDir dir: Path) {
        val out = dir.resolve("args")
        // A shell script plays the browser: it writes each argument on its own line to a temporary
        // file, then renames it so the file appears only once complete.
        val script = dir.resolve("browser.sh").apply {
            writeText("#!/bin/sh\nprintf '%s\\n' \"$@\" > '$out.tmp' && mv '$out.tmp' '$out'\n")
            toFile().setExecutable(true)
        }
        val target = LinkTarget(name = "Browser", spec = DesktopTargetSpec(script.toString(), arguments = listOf("--new")))
        val url = "http://127.0.0.1:1/authorize?client_id=a&state=b"

        LinkTargetOidcBrowserOpener(target, DesktopUrlOpenerFactory()).openUrl(url)

        // The script runs in its own process, so the test polls for up to ten seconds for the
        // output file; the URL is only passed as an argument and never fetched.
        val deadline = System.currentTimeMillis() + 10_000
        while (!out.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("--new\n$url\n", out.readText())
    }
}

/*
 * Checks the order in which the desktop opener factory builds a browser command line: the target's
 * arguments, then the URL prefix arguments, the URL and the postfix arguments. Both the URL opener
 * and the target opener go through the shared helper. The helper runs the opener, waits for the
 * script's output file and returns its lines.
 */
package application.core.openlink

import application.core.targets.DesktopTargetSpec
import application.core.targets.LinkTarget
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** Opens URLs with a shell script standing as the browser; it writes the arguments it got, one a line. */
class DesktopUrlOpenerFactoryTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Rewrites the script and deletes the old output before each call, so a file left from an
     * earlier call can't be read as this one's result; if the file never appears, readLines throws
     * once the deadline passes.
     */
    private fun receivedArguments(open: (LinkTarget) -> Unit): List<String> {
        val out = dir.resolve("args.txt").toFile()
        val script = dir.resolve("browser.sh").toFile().apply {
            writeText("#!/bin/sh\nprintf '%s\\n' \"$@\" > '$out.part' && mv '$out.part' '$out'\n")
            setExecutable(true)
        }
        out.delete()
        open(LinkTarget(name = "Script", spec = DesktopTargetSpec(
            executablePath = script.path,
            arguments = listOf("--new-window", "two words"),
            urlPrefixArguments = listOf("-u"),
            urlPostfixArguments = listOf("--end"),
        )))
        val deadline = System.currentTimeMillis() + 10_000
        while (!out.isFile && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return out.readLines()
    }

    @Test
    fun passesArgumentsPrefixUrlAndPostfixInOrder() {
        // A shell would split or expand the space, $HOME and semicolon, so getting the URL back as
        // one unchanged line shows that each argument reaches the process as it is.
        val url = "https://127.0.0.1/a b?x=1&y=\$HOME;"
        assertEquals(
            listOf("--new-window", "two words", "-u", url, "--end"),
            receivedArguments { DesktopUrlOpenerFactory().urlOpenerFor(it).open(url) },
        )
        // Opening the target without a URL is expected to put about:blank where the URL goes.
        assertEquals(
            listOf("--new-window", "two words", "-u", "about:blank", "--end"),
            receivedArguments { DesktopUrlOpenerFactory().targetOpenerFor(it).openTarget() },
        )
    }
}

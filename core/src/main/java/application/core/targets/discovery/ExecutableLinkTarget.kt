/*
 * Builds a desktop link target from an executable file, deriving a readable display name from the
 * file name.
 */
package application.core.targets.discovery

import application.core.targets.DesktopTargetSpec
import application.core.targets.LinkTarget
import java.io.File

/**
 * The name drops the last extension, then any ".wrapper" suffix, then capitalizes words:
 * "google-chrome.wrapper.sh" becomes "Google Chrome".
 */
fun linkTargetFor(browserExecutable: File): LinkTarget = LinkTarget(
    name = browserExecutable.nameWithoutExtension.substringBeforeLast(".wrapper").wordsCapitalized(),
    discovered = true,
    spec = DesktopTargetSpec(browserExecutable.absolutePath),
)

/**
 * Each space, dash or underscore becomes one space, so "a--b" gives "A  B"; only the letter after
 * a separator is uppercased.
 */
private fun String.wordsCapitalized(): String = buildString {
    var isStart = true
    this@wordsCapitalized.forEach { char ->
        if (char in listOf(' ', '-', '_')) {
            append(' ')
            isStart = true
        } else {
            if (isStart) {
                append(char.uppercaseChar())
            } else {
                append(char)
            }
            isStart = false
        }
    }
}

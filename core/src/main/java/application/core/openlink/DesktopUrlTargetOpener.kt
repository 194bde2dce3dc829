package application.core.openlink

import application.core.targets.DesktopTargetSpec
import shared.system.os.currentDesktopOS

class DesktopUrlTargetOpener(
    private val spec: DesktopTargetSpec,
) : TargetOpener, UrlOpener {

    override fun open(url: String) {
        openTarget(url)
    }

    override fun openTarget() {
        openTarget("about:blank")
    }

    private fun openTarget(url: String? = null) {
        if (currentDesktopOS.isNotWindows()) {
            openTargetOnNonWindows(url = url)
        } else {
            openTargetOnWindows(url = url)
        }
    }

    private fun openTargetOnNonWindows(url: String? = null) {
        val command = buildList {
            add(spec.executablePath)
            addAll(spec.arguments)

            if (url != null) {
                addAll(spec.urlPrefixArguments)
                add(url)
                addAll(spec.urlPostfixArguments)
            }
        }

        logger.debug { command }

        // The browser's output goes nowhere and its input is closed, so no pipe is left open or
        // fills up.
        ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
            .outputStream.close()
    }

    private fun openTargetOnWindows(url: String? = null) {
        val command = buildList {
            add("cmd.exe")
            add("/c")

            // Wrap the whole command in quotes, otherwise something like "start /b "program/to/start''" will not work
            // We need double quotes directly after "/c" and at the end:
            val builder = StringBuilder()
            builder.append("\"") // add first escaped double quote
            builder.append("\"${spec.executablePath}\"")

            val args = spec.arguments.toMutableList()
            if (url != null) {
                args.addAll(spec.urlPrefixArguments)
                args.add(escapeUrlForWindowsCmd(url))
                args.addAll(spec.urlPostfixArguments)
            }

            for (arg in args) {
                builder.append(" ")
                builder.append(arg)
            }
            builder.append("\"") // add last escaped double quote

            add(builder.toString()) // builds a string like: ""cmd" /c start "name" "url"" (with double quotes)
        }

        logger.debug { command }

        val processBuilder = ProcessBuilder()

        processBuilder.environment().put("APPDATA", System.getenv("USER_APPDATA") ?: System.getenv("APPDATA"))
        processBuilder.environment().put("LOCALAPPDATA", System.getenv("USER_LOCALAPPDATA") ?: System.getenv("LOCALAPPDATA"))

        processBuilder.command(command)
        processBuilder.start()
    }

    private fun escapeUrlForWindowsCmd(url: String): String {
        val builder = StringBuilder()
        url.forEach { c ->
            if (c in WINDOWS_SHELL_META_CHARACTERS) {
                /*
                 * replacement is done by inserting a single caret and hoping that it gets
                 * eaten further down the line of command execution.
                 */
                builder.append("^")
            }
            builder.append(c)
        }
        return builder.toString()
    }

    companion object {
        private val WINDOWS_SHELL_META_CHARACTERS = charArrayOf(
            '(', ')', '%', '!', '^', '"', '<', '>', '&', '|'
        )
    }
}

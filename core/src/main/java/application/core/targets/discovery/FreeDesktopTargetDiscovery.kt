/*
 * Finds installed web browsers on a Linux desktop by reading freedesktop desktop entries and turns
 * each one into a launch target. discoverTargets first indexes png and svg files under the icon
 * directories by file name. It then keeps only Application entries that look like browsers and
 * derives an executable and arguments from the Exec line. After resolving each entry's icon, it
 * pairs the resulting LinkTarget with that icon. The icon directory set is computed once per
 * instance on first use, while the icon index is rebuilt on every call.
 */
package application.core.targets.discovery

import application.core.icons.Icon
import application.core.system.linux.findFreedesktopDesktopFiles
import application.core.system.linux.parseDesktopFile
import application.core.targets.DesktopTargetSpec
import application.core.targets.LinkTarget
import shared.system.files.ApplicationDirectories
import java.io.File

class FreeDesktopTargetDiscovery(
    private val applicationDirectories: ApplicationDirectories
) : TargetDiscovery() {

    /**
     * The URL prefix and postfix lists are kept apart from arguments and passed unchanged into
     * DesktopTargetSpec; they stay empty except in the Flatpak case.
     */
    data class ExtractedExecutionInfo(val executable: File, val arguments: List<String> = listOf(), val urlPrefixArguments: List<String> = listOf(), val urlPostfixArguments: List<String> = listOf())

    /**
     * Computed without locking, so it assumes one thread reads it at a time.
     */
    private val iconsDirs: Set<File> by lazy(LazyThreadSafetyMode.NONE) {
        buildSet {
            val userIconsDir = File("${System.getenv("HOME")}/.local/share/icons")
            if (userIconsDir.isDirectory) add(userIconsDir)
            val systemIconsDir = File("/usr/share/icons")
            if (systemIconsDir.isDirectory) add(systemIconsDir)
            System.getenv("XDG_DATA_DIRS")?.let {
                // Each XDG_DATA_DIRS entry adds its icons subdirectory only if that exists; being
                // a set, a repeat of /usr/share/icons collapses into one entry.
                addAll(it.split(":").map { File(it, "icons") }.filter { it.isDirectory })
            }
        }
    }

    override suspend fun discoverTargets(): TargetDiscoveryResult {
        val iconsMap = buildMap {
            val iconFileExtensions = listOf("png", "svg")
            // Directories are checked again because the lazy set may be older than this call.
            iconsDirs.asSequence()
                .filter { it.isDirectory }
                .flatMap {
                    it.walkTopDown().filter { it.isFile && iconFileExtensions.contains(it.extension) }
                }
                .forEach {
                    // Keys include the extension, so same-named files from different themes or
                    // sizes share one list, from which the largest file is later picked.
                    getOrPut(it.name) { mutableListOf() }.add(it)
                }
        }
        val targets = findFreedesktopDesktopFiles()
            .mapNotNull { desktopFile ->
                val desktopEntry = parseDesktopFile(desktopFile)
                val desktopEntryValues = desktopEntry["Desktop Entry"] ?: return@mapNotNull null

                if (desktopEntryValues["Type"] != "Application") return@mapNotNull null
                // Any one test suffices; the Categories check is a case-insensitive substring
                // match.
                val isWebBrowser = desktopEntryValues["GenericName"] == "Web Browser" || desktopEntryValues["Name"] == "Web Browser" || desktopEntryValues["Categories"]?.contains("WebBrowser", ignoreCase = true) == true
                if (!isWebBrowser) return@mapNotNull null

                // getValue throws if an application entry lacks Name. An entry without Exec, such as a
                // D-Bus activatable one, is skipped.
                val name = desktopEntryValues.getValue("Name")
                val executionCommand = desktopEntryValues["Exec"] ?: return@mapNotNull null

                var extractedExecutionInfo: ExtractedExecutionInfo? = null
                // For example, "/usr/bin/flatpak run --branch=stable org.example.App @@u %U @@"
                // gives arguments ["run", "--branch=stable", "org.example.App"], with "@@u" and
                // "@@" placed around the URL.
                if (executionCommand.startsWith("/usr/bin/flatpak") && "@@u" in executionCommand && executionCommand.endsWith("@@")) { // Handles Flatpak apps
                    extractedExecutionInfo = ExtractedExecutionInfo(executable = File("/usr/bin/flatpak"), arguments = executionCommand.substringAfter("/usr/bin/flatpak").trim().substringBefore(" @@u").split(" "), urlPrefixArguments = listOf("@@u"), urlPostfixArguments = listOf("@@"))
                } else if (executionCommand.startsWith(File.separatorChar)) { // Handles normal executables
                    // Text before the first field code is the path and its options, e.g.
                    // "/usr/bin/app --new-window %u" gives "/usr/bin/app" and ["--new-window"].
                    val (path, arguments) = executionCommand.substringBefore("%").toExecutableAndArguments()
                    extractedExecutionInfo = ExtractedExecutionInfo(executable = File(path), arguments = arguments)
                } else if (executionCommand.startsWith("env BAMF_DESKTOP_FILE_HINT")) { // Handles executables wrapped in env
                    // The executable and its options follow the hint's ".desktop " value.
                    val (path, arguments) = executionCommand.substringAfter(".desktop ").substringBefore("%").toExecutableAndArguments()
                    extractedExecutionInfo = ExtractedExecutionInfo(executable = File(path), arguments = arguments)
                } else if (executionCommand.startsWith("""sh -c '"""")) { // Handles executables wrapped in sh -c
                    // For an Exec such as sh -c '"/opt/b/browser" %u', the text up to the next
                    // double quote becomes the path, and no arguments are kept.
                    extractedExecutionInfo = ExtractedExecutionInfo(executable = File(executionCommand.drop("""sh -c '"""".length).substringBefore('"')))
                } else { // Handles executables looked up in PATH
                    // Field codes and "--untrusted-args" are removed, then the first word must equal a
                    // file name exactly and the rest are its options; the first matching PATH
                    // directory wins.
                    val (commandName, arguments) = executionCommand.substringBefore("%").replace("--untrusted-args", "").toExecutableAndArguments()
                    // If PATH is unset or no directory holds a file with that exact name, the
                    // result is null and the entry is dropped further down.
                    extractedExecutionInfo = System.getenv("PATH")?.split(File.pathSeparatorChar)?.asSequence()?.map(::File)
                        ?.filter { it.isDirectory }?.flatMap { it.listFiles { file -> file.isFile && file.name == commandName }?.toList() ?: emptyList() }
                        ?.firstOrNull()
                        ?.let {
                            ExtractedExecutionInfo(executable = it, arguments = arguments)
                        }
                }

                // Only regular files with execute permission survive, and the kept path is then
                // passed through toResolvedLinuxBrowserExecutable.
                extractedExecutionInfo = extractedExecutionInfo?.takeIf { it.executable.isFile && it.executable.canExecute() }?.run { copy(executable = executable.toResolvedLinuxBrowserExecutable()) }
                val iconFile = desktopEntryValues["Icon"]?.let { iconFilePath ->
                    File(iconFilePath).takeIf { it.isFile } ?: iconsMap["$iconFilePath.png"]?.maxByOrNull { it.length() } ?: iconsMap["$iconFilePath.svg"]?.maxByOrNull { it.length() }
                }
                // A browser entry with no usable executable yields nothing, even if its icon was
                // found.
                if (extractedExecutionInfo != null) {
                    Triple(name, extractedExecutionInfo, iconFile)
                } else {
                    null
                }
            }
            .map { (name, extractedExecutionInfo, iconFile) ->
                val icon = iconFile?.readPngBytes(applicationDirectories.temporaryDirectory)?.let { Icon(it) }
                // An entry whose icon file is missing or unreadable still becomes a target, just
                // with a null iconHash.
                LinkTarget(name = name, iconHash = icon?.hash, discovered = true, spec = DesktopTargetSpec(executablePath = extractedExecutionInfo.executable.absolutePath, arguments = extractedExecutionInfo.arguments, urlPrefixArguments = extractedExecutionInfo.urlPrefixArguments, urlPostfixArguments = extractedExecutionInfo.urlPostfixArguments)) to icon
            }
            .toList()
        // Icons go into a set, so equal icons shared by several targets are returned once, while
        // each target keeps its own iconHash.
        return TargetDiscoveryResult(targets = targets.map { DiscoveredTarget(it.first) }, icons = targets.mapNotNull { it.second }.toSet())
    }

    /** Splits a command at whitespace into its executable and the options after it. */
    private fun String.toExecutableAndArguments(): Pair<String, List<String>> =
        trim().split(Regex("\\s+")).let { it.first() to it.drop(1) }
}

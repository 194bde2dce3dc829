/*
 * Finds shortcut files in the machine-wide and per-user Windows Start Menu program folders and
 * turns those whose base name is in a fixed list into discovered desktop targets. Each shortcut's
 * target path is resolved through symlinks, and its icon is extracted as PNG bytes and collected
 * in a shared icon set. The icon's hash is then stored on the link target. Roots come from
 * PROGRAMDATA and APPDATA, and a missing variable or folder drops that root.
 */
package application.core.targets.discovery

import application.core.icons.Icon
import application.core.targets.DesktopTargetSpec
import application.core.targets.LinkTarget
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import mslinks.ShellLink
import shared.system.files.resolvedSymlink

private val logger = KotlinLogging.logger { }

internal class WindowsStartMenuTargetDiscovery() : TargetDiscovery() {

	/**
	 * Only .lnk files whose base name exactly matches an entry here are turned into targets.
	 */
	private val lnkFileNames = listOf("Tor Browser")

	override suspend fun discoverTargets(): TargetDiscoveryResult {
		val targets = mutableListOf<DiscoveredTarget>()
		val icons = mutableSetOf<Icon>()
		findStartMenuRoots().forEach { root ->
			// walk through folders
			val lnkFiles = root.walkTopDown()
					.filter { it.isFile && it.extension == "lnk" && lnkFileNames.contains(it.nameWithoutExtension) }
			lnkFiles.forEach { lnkFile ->
				val shellLink = ShellLink(lnkFile)
				val browserName = shellLink.name ?: lnkFile.nameWithoutExtension
				val executable = File(shellLink.resolveTarget()).resolvedSymlink
				logger.trace { "Found browser $browserName at $executable" }
				// TODO: maybe in the future check for `IconLocation` first?
				val icon = executable.extractIconFrom()?.let { Icon(it) }?.also { icons.add(it) }
				targets.add(
						DiscoveredTarget(
								LinkTarget(
										iconHash = icon?.hash,
										name = browserName,
										discovered = true,
										spec = DesktopTargetSpec(executablePath = executable.absolutePath)
								)
						)
				)
			}
		}
		return TargetDiscoveryResult(targets, icons)
	}

	private fun findStartMenuRoots(): List<File> {
		val roots = mutableListOf<File>()
		val startMenuRelativePath = "\\Microsoft\\Windows\\Start Menu\\Programs"

		// ProgramData start menu (might be null)
		(System.getenv("PROGRAMDATA") ?: System.getenv("ProgramData"))?.also {
			val programDataRoot = File("$it\\$startMenuRelativePath")
			if (programDataRoot.isDirectory) {
				roots.add(programDataRoot)
			}
		}

		(System.getenv("APPDATA") ?: System.getenv("AppData"))?.also {
			val appDataRoot = File("$it\\$startMenuRelativePath")
			if (appDataRoot.isDirectory) {
				roots.add(appDataRoot)
			}
		}

		// Empty when neither variable is set or neither folder exists, and then discovery returns
		// no targets.
		return roots
	}

}

package application.core.targets.discovery

import application.core.icons.Icon
import application.core.targets.DesktopTargetSpec
import application.core.targets.LinkTarget
import application.core.targets.discovery.WindowsDiscoveryMetadataKey.APP_FULL_NAME
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.regex.Pattern
import shared.system.files.resolvedSymlink

private val logger = KotlinLogging.logger { }

internal class WindowsRegistryTargetDiscovery : TargetDiscovery() {

	override suspend fun discoverTargets(): TargetDiscoveryResult {
		val targets = mutableListOf<DiscoveredTarget>()
		val icons = mutableSetOf<Icon>()
		// Machine-wide entries are scanned before per-user ones, so a browser registered under
		// both yields two targets.
		val hkeys = arrayOf(WinReg.HKEY_LOCAL_MACHINE, WinReg.HKEY_CURRENT_USER)
		hkeys.forEach { root ->
			val startMenuInternetKey = "Software\\Clients\\StartMenuInternet"
			// A root without this key is skipped.
			if (Advapi32Util.registryKeyExists(root, startMenuInternetKey)) {
				val browsers = Advapi32Util.registryGetKeys(root, startMenuInternetKey)
				browsers.forEach { browserKeyName ->
					val browserKeyPath = "$startMenuInternetKey\\$browserKeyName"
					logger.trace { "Potential browser at $browserKeyPath" }
					// get name of browser
					// A key without a default name value is skipped.
					if (!Advapi32Util.registryValueExists(root, browserKeyPath, "")) return@forEach
					val browserName = Advapi32Util.registryGetStringValue(root, browserKeyPath, "")
					logger.trace { "Found browser name '$browserName'" }
					// get browser executable
					// ex) "C:\Program Files\Mozilla Firefox\firefox.exe"
					val browserCommandKey = "$startMenuInternetKey\\$browserKeyName\\shell\\open\\command"
					// A browser without an open command is skipped.
					if (!Advapi32Util.registryValueExists(root, browserCommandKey, "")) return@forEach
					val command = Advapi32Util.registryGetStringValue(root, browserCommandKey, "")
					logger.trace { "Found browser command $command" }

					// Null when the command cannot be parsed or its executable does not exist, and
					// such a browser is skipped.
					val executable = commandToExecutable(command)
					logger.trace { "Found browser executable $executable" }
					if (executable != null) {
						// The icon is optional, so the target is still added with a null icon
						// hash.
						val icon = executable.extractIconFrom()?.let { Icon(it) }?.also { icons.add(it) }
						targets.add(
								DiscoveredTarget(
										LinkTarget(
												iconHash = icon?.hash,
												name = browserName,
												discovered = true,
												spec = DesktopTargetSpec(executablePath = executable.absolutePath)
										),
										metadata = mapOf(APP_FULL_NAME to browserName)
								)
						)
					}
				}
			}
		}
		return TargetDiscoveryResult(targets, icons)
	}

	private fun commandToExecutable(command: String): File? {
		return try {
			// For a quoted command the first token is the path with its quotes removed. For
			// example, "C:\Program Files\App\app.exe" -url yields C:\Program Files\App\app.exe.
			val executablePath = if (command.startsWith("\"")) {
				// executable is first token, but it may be wrapped in quotes, we need space splitting
				// that skips over quoted tokens
				val matcher = commandPattern.matcher(command)
				val tokens = buildList<String> {
					while (matcher.find()) {
						val token = matcher.group()
						add(token.removeSurrounding("\""))
					}
				}
				File(tokens.first())
			} else {
				// An unquoted command is taken whole, so any trailing arguments become part of the
				// path.
				File(command)
			}
			if (executablePath.exists()) {
				// may point to a symlink on unix, but the icon is inside anyway
				//
				// TODO: on Windows check firstly if icon is inside registry - in that case it should
				//  have no path in registry :)
				executablePath.resolvedSymlink
			} else {
				null
			}
		} catch (ex: Exception) {
			// Any failure, including an empty token list from first(), drops only this target.
			logger.warn(ex) { "Failed to turn registry command '${command}' to executable, ignoring this target" }
			null
		}
	}

	/**
	 * A token is either an unquoted run up to whitespace or a quoted span matched lazily up to its
	 * closing quote.
	 */
	private val commandPattern: Pattern = Pattern.compile("([^\"]\\S*|\".+?\")\\s*")

}

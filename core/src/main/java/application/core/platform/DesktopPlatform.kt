/*
 * Describes the desktop JVM host. It builds a label from the OS and Java version, resolves a host
 * name once on first access, and reports a desktop machine type. Clipboard copying goes through
 * AWT. Folder revealing also uses AWT when it can and otherwise runs an OS-specific external
 * command, while link sharing always throws.
 */
package application.core.platform

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import okio.Path

import shared.data.MachineType
import shared.system.os.DesktopOS
import shared.system.os.currentDesktopOS
import shared.system.process.systemCommandLineOutputOf

class DesktopPlatform(
  override val isDebug: Boolean,
  override val applicationVersion: String,
) : Platform {

  override val name = "${currentDesktopOS.name} - Java ${System.getProperty("java.version")}"

  /**
   * Computed on first read only. On Linux and Mac it takes the first trimmed line of the hostname
   * command's output, and falls back to the OS name when that yields null.
   */
  override val machineName by lazy {
    when (currentDesktopOS) {
      DesktopOS.Linux -> unixHostname() ?: "Linux"
      DesktopOS.Mac -> unixHostname() ?: "Mac"
      DesktopOS.Windows -> System.getenv("COMPUTERNAME") ?: "Windows"
    }
  }

  override val machineType = MachineType.DESKTOP

  private fun unixHostname(): String? =
    systemCommandLineOutputOf("hostname") { output ->
      output.lines().firstOrNull()?.trim()
    }

  override fun copyToClipboard(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
  }

  override fun shareLink(url: String): Unit =
    error("Unsupported by desktop platform")

  override fun browseFileDirectory(path: Path) {
    // AWT support is checked first; otherwise a program is launched and its returned process is
    // not waited on.
    if (Desktop.isDesktopSupported()
      && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)
    ) {
      Desktop.getDesktop().browseFileDirectory(path.toFile())
    } else {
      when (currentDesktopOS) {
        DesktopOS.Linux -> {
          // relies on `xdg-utils`
          Runtime.getRuntime().exec(arrayOf("xdg-open", path.toString()))
        }
        DesktopOS.Mac -> {
          Runtime.getRuntime().exec(arrayOf("open", "-R", path.toString()))
        }
        DesktopOS.Windows -> {
          Runtime.getRuntime().exec(arrayOf("explorer.exe", path.toString()))
        }
      }
    }
  }

}

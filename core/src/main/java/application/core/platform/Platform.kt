/*
 * Declares what the application needs from its host: identity labels, a debug flag, a version, and
 * clipboard, sharing and folder-revealing actions.
 */
package application.core.platform

import okio.Path

import shared.data.MachineType

interface Platform {

  val name: String

  val machineName: String

  val machineType: MachineType

  val isDebug: Boolean

  val applicationVersion: String

  fun copyToClipboard(text: String)

  fun shareLink(url: String)

  fun browseFileDirectory(path: Path)

}

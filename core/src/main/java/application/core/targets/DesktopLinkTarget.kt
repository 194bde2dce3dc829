package application.core.targets

import java.io.File

/**
 * Throws ClassCastException when the target is not a desktop target.
 */
val LinkTarget.desktopSpec: DesktopTargetSpec
    get() = spec as DesktopTargetSpec

/**
 * File name without extension of the target's executable (e.g. `Discord` for `…\Discord.exe`).
 */
val DesktopTargetSpec.executableNameWithoutExtension: String
    get() = File(executablePath).nameWithoutExtension

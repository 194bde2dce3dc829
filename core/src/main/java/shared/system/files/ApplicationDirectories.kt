package shared.system.files

import okio.Path

/**
 * Folders the app works in.
 */
data class ApplicationDirectories(
    val temporaryDirectory: Path,
)

/*
 * Pairs a Chrome-like browser profile's name with its directory.
 */
package application.core.targets.discovery

import java.io.File

internal data class ChromeLikeProfile(
    val name: String,
    val dir: File
)

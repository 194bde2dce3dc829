package central.shared.dto

import kotlinx.serialization.Serializable

/**
 * An installation of the app known to Central.
 */
@Serializable
data class InstallationDto(
    val id: String,
    val name: String,
)

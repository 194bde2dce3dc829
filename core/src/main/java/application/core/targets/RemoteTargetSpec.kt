package application.core.targets

import central.shared.dto.InstallationDto
import kotlinx.serialization.Serializable

/**
 * `TargetSpec` for remote targets.
 *
 * @param installation: The installation providing this `RemoteTarget`.
 * @param targetId: The ID of this target in that installation.
 */
@Serializable
data class RemoteTargetSpec(
    val installation: InstallationDto,
    val targetId: String,
): TargetSpec {

}

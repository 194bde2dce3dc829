package application.core.targets

import application.core.util.JvmSerializable
import shared.data.generateIdentity

/**
 * The default id is regenerated per construction; copy() keeps it, so pass the id when rebuilding
 * a target.
 */
data class LinkTarget(
    val id: String = generateIdentity(),    // Unique identifier of this target.
    val name: String,                       // Display name.
    val iconHash: String? = null,           // Icon hash, may be null.
    val enabled: Boolean = true,            // Whether this target is enabled or not.
    val discovered: Boolean = false,        // Whether this target was discovered automatically or not.
    val spec: TargetSpec                    // Specification of this target.
) : JvmSerializable {

}

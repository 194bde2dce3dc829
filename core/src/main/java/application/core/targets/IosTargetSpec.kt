/*
 * Serializable target spec naming the iOS scheme to use.
 */
package application.core.targets

import kotlinx.serialization.Serializable

@Serializable
data class IosTargetSpec(
    val schemeName: String,               // Scheme name
): TargetSpec

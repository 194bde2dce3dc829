package application.core.targets

import application.core.util.JvmSerializable

/**
 * Specification of a target: Android, desktop, iOS or remote.
 */
sealed interface TargetSpec : JvmSerializable

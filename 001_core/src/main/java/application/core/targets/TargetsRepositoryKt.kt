@file:JvmName("TargetsRepositoryKt")

package application.core.targets

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Top-level and private, so it lives in the TargetsRepositoryKt facade class.
 */
private val logger = KotlinLogging.logger {}

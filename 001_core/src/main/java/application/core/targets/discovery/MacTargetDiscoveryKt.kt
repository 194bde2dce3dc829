package application.core.targets.discovery

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Visible only within this file; the empty lambda lets the library derive the logger name.
 */
private val logger = KotlinLogging.logger { }

package application.core.i18n

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Shared by the i18n package; the logger is named after this file's class.
 */
internal val logger: KLogger = KotlinLogging.logger {}

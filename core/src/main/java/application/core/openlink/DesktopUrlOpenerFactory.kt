/*
 * Turns a link target's desktop spec into a new DesktopUrlTargetOpener on each call, which serves
 * both URL opening and plain launching.
 */
package application.core.openlink

import application.core.targets.LinkTarget
import application.core.targets.desktopSpec
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Module-internal logger that the desktop opener uses to log each launch command.
 */
internal val logger = KotlinLogging.logger {  }

class DesktopUrlOpenerFactory : UrlOpenerFactory {

    override fun urlOpenerFor(target: LinkTarget): UrlOpener {
        return DesktopUrlTargetOpener(target.desktopSpec)
    }

    override fun targetOpenerFor(target: LinkTarget): TargetOpener {
        return DesktopUrlTargetOpener(target.desktopSpec)
    }
}

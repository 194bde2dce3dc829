package application.core.openlink

import application.core.targets.LinkTarget
import application.core.targets.desktopSpec
import io.github.oshai.kotlinlogging.KotlinLogging

internal val logger = KotlinLogging.logger {  }

class DesktopUrlOpenerFactory : UrlOpenerFactory {

    override fun urlOpenerFor(target: LinkTarget): UrlOpener {
        val targetSpec = target.desktopSpec
        return DesktopUrlTargetOpener(targetSpec)
    }

    override fun targetOpenerFor(target: LinkTarget): TargetOpener {
        val targetSpec = target.desktopSpec
        return DesktopUrlTargetOpener(targetSpec)
    }
}

/*
 * Picks the opener for a LinkTarget; the desktop factory builds a new one per call.
 */
package application.core.openlink

import application.core.targets.LinkTarget

interface UrlOpenerFactory {
    fun urlOpenerFor(target: LinkTarget): UrlOpener
    fun targetOpenerFor(target: LinkTarget): TargetOpener
}

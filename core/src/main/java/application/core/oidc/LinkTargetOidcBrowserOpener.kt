package application.core.oidc

import application.core.openlink.UrlOpenerFactory
import application.core.targets.LinkTarget
import shared.oidc.OidcBrowserOpener

/**
 * Opens OIDC URLs with the URL opener of the given [LinkTarget].
 */
class LinkTargetOidcBrowserOpener(
    private val linkTarget: LinkTarget,
    private val urlOpenerFactory: UrlOpenerFactory
) : OidcBrowserOpener {

    override fun openUrl(url: String) {
        urlOpenerFactory.urlOpenerFor(linkTarget).open(url)
    }
}

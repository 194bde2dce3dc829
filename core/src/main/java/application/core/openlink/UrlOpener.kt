/*
 * Opens one URL; LinkTargetOidcBrowserOpener sends OIDC browser URLs through it.
 */
package application.core.openlink

interface UrlOpener {
    fun open(url: String)
}

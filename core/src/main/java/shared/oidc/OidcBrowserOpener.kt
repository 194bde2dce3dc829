package shared.oidc

/**
 * Opens the sign-in page's URL in a browser.
 */
interface OidcBrowserOpener {
    fun openUrl(url: String)
}

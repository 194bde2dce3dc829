/*
 * Supplies the working set of core services: most arrive as constructor arguments, some default to
 * instances built from earlier parameters, and the central client, OIDC service and account
 * service are assembled in init. Init creates one OIDC client first, then the central client using
 * its HTTP configuration, then the OIDC service, then the account service; each step reads values
 * made by the step before it.
 */
package application.core

import application.core.account.AccountService
import application.core.account.RealAccountService
import application.core.account.SubscriptionHelper
import application.core.i18n.I18N
import application.core.icons.IconsRepository
import application.core.links.LinksRepository
import application.core.links.SentLinksRepository
import application.core.notifications.Notifications
import application.core.notifications.RealNotifications
import application.core.notifications.Toast
import application.core.openlink.UrlOpenerFactory
import application.core.platform.Platform
import application.core.rules.RulesRepository
import application.core.settings.UserSettingsRepository
import application.core.targets.TargetsRepository
import application.core.targets.discovery.TargetDiscovery
import application.core.url.RealUrlRedirectionResolver
import application.core.url.RealUrlSanitizer
import application.core.url.UrlNormalizer
import application.core.url.UrlRedirectionResolver
import application.core.url.UrlSanitizer

import central.client.CentralClient

import kotlinx.coroutines.flow.MutableSharedFlow

import org.publicvalue.multiplatform.oidc.OpenIdConnectClient
import org.publicvalue.multiplatform.oidc.flows.CodeAuthFlow
import org.publicvalue.multiplatform.oidc.tokenstore.TokenStore

import shared.oidc.OidcBrowserOpener
import shared.oidc.OidcService
import shared.oidc.RealOidcClientFactory
import shared.oidc.RealOidcService
import shared.oidc.removeTokens
import shared.system.files.ApplicationDirectories

/**
 * Default arguments may use earlier parameters, so i18n reads the given settings repository and
 * the redirection resolver gets whichever sanitizer was passed or defaulted; the last three
 * parameters are used only in init and are not kept as properties.
 */
class RealCoreServices(

    override val platform: Platform,
    override val applicationDirectories: ApplicationDirectories,

    override val userSettingsRepository: UserSettingsRepository,
    override val i18n: I18N = I18N(userSettingsRepository),

    override val targetDiscovery: TargetDiscovery,
    override val urlOpenerFactory: UrlOpenerFactory,
    override val urlSanitizer: UrlSanitizer = RealUrlSanitizer(),
    override val urlRedirectionResolver: UrlRedirectionResolver = RealUrlRedirectionResolver(urlSanitizer),
    override val urlNormalizer: UrlNormalizer = UrlNormalizer(),

    override val linksRepository: LinksRepository,
    override val targetsRepository: TargetsRepository,
    override val rulesRepository: RulesRepository,
    override val iconsRepository: IconsRepository,
    override val sentLinksRepository: SentLinksRepository,

    override val notifications: Notifications = RealNotifications(),

    tokenStore: TokenStore,
    codeAuthFlowProvider: (OpenIdConnectClient, OidcBrowserOpener) -> CodeAuthFlow,
    subscriptionHelper: SubscriptionHelper,

    ) : CoreServices {

    /**
     * These have no initializers and are assigned once in init, because each one depends on the
     * OIDC client created there.
     */
    override val centralClient: CentralClient
    override val oidc: OidcService
    override val account: AccountService

    init {

        // The same flow instance goes to both the client factory and the OIDC service, so a
        // refresh failure seen by the client reaches the service; separate instances would break
        // that link.
        val refreshFailedFlow = MutableSharedFlow<Unit>()
        val oidcClient = RealOidcClientFactory(
            issuer = "https://oidc-issuer.example",
            clientId = "YOUR_OIDC_CLIENT_ID",
            redirectUri = "app.flechette:/auth/logged-in",
            refreshFailedFlow = refreshFailedFlow,
        ).create(tokenStore)

        centralClient = CentralClient(
            httpClientConfig = oidcClient.serviceHttpClientConfig,
            serverInfoFlow = userSettingsRepository.serverInfoFlow,
        )

        // The cookie-removal callback reads centralClient only when it runs, and centralClient is
        // already assigned above; the toast callback wraps each message in a Toast for the
        // notifications service.
        oidc = RealOidcService(
            oidcClient = oidcClient,
            codeAuthFlowProvider = codeAuthFlowProvider,
            refreshFailedFlow = refreshFailedFlow,
            onRemoveAuthCookies = {
                val httpClient = centralClient.getHttpClient()
                httpClient.removeTokens()
            },
            onToast = { message ->
                notifications.toast(Toast(message))
            },
            strings = i18n.strings.core.oidc,
        )

        // Built last because it needs both the OIDC service and the central client.
        account = RealAccountService(
            oidcService = oidc,
            centralClient = centralClient,
            subscriptionHelper = subscriptionHelper,
        )

    }

}

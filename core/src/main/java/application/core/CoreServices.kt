/*
 * Declares the full set of shared services the core layer exposes: platform and directory access,
 * settings and translations, target discovery and URL handling, the link, target, rule, icon and
 * sent-link repositories, notifications, and the central client with its sign-in and account
 * services. Callers depend on this single interface instead of on each service separately, so one
 * implementation supplies everything, and another implementation can be substituted as a whole.
 */
package application.core

import application.core.account.AccountService
import application.core.i18n.I18N
import application.core.icons.IconsRepository
import application.core.links.LinksRepository
import application.core.links.SentLinksRepository
import application.core.notifications.Notifications
import application.core.openlink.UrlOpenerFactory
import application.core.platform.Platform
import application.core.rules.RulesRepository
import application.core.settings.UserSettingsRepository
import application.core.targets.TargetsRepository
import application.core.targets.discovery.TargetDiscovery
import application.core.url.UrlNormalizer
import application.core.url.UrlRedirectionResolver
import application.core.url.UrlSanitizer

import central.client.CentralClient

import shared.oidc.OidcService
import shared.system.files.ApplicationDirectories

interface CoreServices {

    val platform: Platform
    val applicationDirectories: ApplicationDirectories

    val userSettingsRepository: UserSettingsRepository
    val i18n: I18N

    val targetDiscovery: TargetDiscovery
    val urlOpenerFactory: UrlOpenerFactory
    val urlSanitizer: UrlSanitizer
    val urlRedirectionResolver: UrlRedirectionResolver
    val urlNormalizer: UrlNormalizer

    val linksRepository: LinksRepository
    val targetsRepository: TargetsRepository
    val rulesRepository: RulesRepository
    val iconsRepository: IconsRepository
    val sentLinksRepository: SentLinksRepository

    val notifications: Notifications

    val centralClient: CentralClient
    val oidc: OidcService
    val account: AccountService
}

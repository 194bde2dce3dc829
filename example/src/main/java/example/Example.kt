package example

import application.core.RealCoreServices
import application.core.database.openApplicationDatabaseDriver
import application.core.database.sqldelight.generated.ApplicationDatabase
import application.core.icons.RealIconsRepository
import application.core.links.RealLinksRepository
import application.core.links.RealSentLinksRepository
import application.core.openlink.DesktopUrlOpenerFactory
import application.core.platform.DesktopPlatform
import application.core.rules.RealRulesRepository
import application.core.settings.UserSettingsRepository
import application.core.targets.RealTargetsRepository
import application.core.targets.discovery.DesktopTargetDiscovery
import application.core.url.RealUrlRouter
import com.russhwolf.settings.PreferencesSettings
import java.io.File
import java.util.Locale
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.publicvalue.multiplatform.oidc.tokenstore.SettingsTokenStore
import shared.system.files.ApplicationDirectories
import stubs.billing.UnpaidSubscriptionHelper
import stubs.oidc.InMemorySettingsStore
import stubs.oidc.LocalUserCodeAuthFlow

/**
 * The core's one caller: assembles [RealCoreServices] from the real classes, stores the browsers
 * it discovers, and routes the URL given as the first argument by the stored rules.
 */
fun main(args: Array<String>) = runBlocking {
    // All state lives under example-data in the working directory; mkdirs creates it on the first
    // run, so the database file persists between runs.
    val dataDirectory = File("example-data").absoluteFile.apply { mkdirs() }
    val applicationDirectories = ApplicationDirectories(dataDirectory.resolve("tmp").toOkioPath())
    // This one driver is handed to ApplicationDatabase and to every repository below.
    val driver = openApplicationDatabaseDriver("jdbc:sqlite:${dataDirectory.resolve("core.db")}")
    val database = ApplicationDatabase(driver)
    val services = RealCoreServices(
        platform = DesktopPlatform(isDebug = false, applicationVersion = "example"),
        applicationDirectories = applicationDirectories,
        userSettingsRepository = UserSettingsRepository(
            PreferencesSettings(Preferences.userRoot().node("link-handling-core-example")),
            Locale.getDefault().language,
        ),
        targetDiscovery = DesktopTargetDiscovery("Link Handling Core Example", applicationDirectories),
        urlOpenerFactory = DesktopUrlOpenerFactory(),
        linksRepository = RealLinksRepository(driver, database.linksQueries),
        targetsRepository = RealTargetsRepository(driver, database.targetsQueries),
        rulesRepository = RealRulesRepository(driver, database.rulesQueries),
        iconsRepository = RealIconsRepository(driver, database.iconsQueries),
        sentLinksRepository = RealSentLinksRepository(driver, database.sentLinksQueries),
        tokenStore = SettingsTokenStore(InMemorySettingsStore()),
        codeAuthFlowProvider = { client, opener -> LocalUserCodeAuthFlow(client) { opener.openUrl(it) } },
        subscriptionHelper = UnpaidSubscriptionHelper(),
    )

    // -DcentralBaseUrl=http://127.0.0.1:PORT/ points the services at a Central server (the stand-in).
    System.getProperty("centralBaseUrl")?.let { services.userSettingsRepository.setCentralBaseUrl(it) }

    val discovered = services.targetDiscovery.discoverTargets()
    services.iconsRepository.insertMissing(discovered.icons)
    services.targetsRepository.updateDiscovered(discovered.targets.map { it.linkTarget })
    // first() takes one snapshot of the targets flow, read after the update so it includes what
    // discovery just stored.
    val targets = services.targetsRepository.fetchAll().first()
    println("Targets (${targets.size}):")
    targets.forEach { println("  ${it.name}: ${it.spec}") }

    // Without a URL argument the program stops after listing the targets.
    args.firstOrNull()?.let { url ->
        val sanitized = services.urlSanitizer.sanitize(url)
        val normalized = services.urlNormalizer.normalize(sanitized)
        println("Sanitized:  $sanitized")
        println("Normalized: $normalized")
        // Rules are read as a snapshot at routing time; an empty result prints (no target) below.
        val routed = RealUrlRouter().route(normalized, targets, services.rulesRepository.fetchAll().first())
        println("Routed to:  ${routed.joinToString { it.name }.ifEmpty { "(no target)" }}")
    }
    // Closed only after the last query, since every repository shares this driver.
    driver.close()
}

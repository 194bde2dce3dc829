/*
 * Builds a full RealCoreServices over an in-memory SQLite database, in-memory settings, an
 * in-memory token store and a local server bound to loopback. That server's port goes into
 * settings as central.baseUrl. The code flow provider returns a LocalUserCodeAuthFlow for the
 * current subject, which passes the authorize URL to the opener. Each test signs in, then waits up
 * to 15 seconds for the account state to become SignedIn. It then checks the OIDC state, the
 * account fetched from the server and the app user ids the subscription helper received.
 */
package application.core

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import application.core.account.AccountState
import application.core.account.SubscriptionHelper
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
import com.russhwolf.settings.PropertiesSettings
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import org.publicvalue.multiplatform.oidc.tokenstore.SettingsTokenStore
import shared.oidc.OidcBrowserOpener
import shared.oidc.OidcPrincipal
import shared.oidc.OidcState
import shared.system.files.ApplicationDirectories
import stubs.central.startCentralStandIn
import stubs.oidc.InMemorySettingsStore
import stubs.oidc.LocalUserCodeAuthFlow

/**
 * Signing in through [RealCoreServices] (local stand-in flow, Central stand-in on loopback) signs
 * in both the OIDC service and the account. The hard-coded issuer is never contacted: sign-in
 * opens its URL with the recording opener, and the fresh tokens need no refresh. Settings are a
 * `PropertiesSettings` over fresh `Properties` (`MapSettings` is in a separate test artifact).
 */
class SignInCoreServicesTest {
    /**
     * JUnit 5 makes a new instance for each test method, so each test gets its own server and its
     * own empty in-memory database.
     */
    private val central = startCentralStandIn()
    private val driver = openApplicationDatabaseDriver(JdbcSqliteDriver.IN_MEMORY)

    /**
     * Runs after each test. It stops the server and closes the driver, and closing the driver
     * discards the in-memory database.
     */
    @AfterTest
    fun stop() {
        central.stop(0)
        driver.close()
    }

    /**
     * A thread-safe list, because setAppUserId may be called from a coroutine on another thread
     * than the test's.
     */
    private val appUserIds = CopyOnWriteArrayList<String>()
    /** The user whom the next sign-in signs in. */
    private var subject: String = System.getProperty("user.name")

    /**
     * Each call makes fresh settings and a fresh token store, but shares this instance's driver
     * and server.
     */
    private fun services(dir: Path): RealCoreServices {
        val settings = PropertiesSettings(Properties()).apply { putString("central.baseUrl", "http://127.0.0.1:${central.address.port}/") }
        val dirs = ApplicationDirectories(dir.toOkioPath())
        val db = ApplicationDatabase(driver)
        return RealCoreServices(
            platform = DesktopPlatform(false, "test"),
            applicationDirectories = dirs,
            userSettingsRepository = UserSettingsRepository(settings, "en"),
            targetDiscovery = DesktopTargetDiscovery("app", dirs),
            urlOpenerFactory = DesktopUrlOpenerFactory(),
            linksRepository = RealLinksRepository(driver, db.linksQueries),
            targetsRepository = RealTargetsRepository(driver, db.targetsQueries),
            rulesRepository = RealRulesRepository(driver, db.rulesQueries),
            iconsRepository = RealIconsRepository(driver, db.iconsQueries),
            sentLinksRepository = RealSentLinksRepository(driver, db.sentLinksQueries),
            tokenStore = SettingsTokenStore(InMemorySettingsStore()),
            codeAuthFlowProvider = { client, opener -> LocalUserCodeAuthFlow(client, subject) { opener.openUrl(it) } },
            subscriptionHelper = object : SubscriptionHelper {
                // Records each id it is given, so a test can check how many times sign-in set the
                // app user id and with what value.
                override suspend fun setAppUserId(appUserId: String) { appUserIds += appUserId }
                override suspend fun clear() = Unit
                // Always false, so the signed-in account must report isMemberOfTheClub as false.
                override suspend fun queryIsMemberOfTheClub() = false
            },
        )
    }

    /**
     * signIn returns once the tokens are saved. The account is fetched afterwards, so the test
     * waits on account.state rather than reading it at once.
     */
    @Test
    fun signInFetchesAccount(@TempDir dir: Path) = runBlocking {
        val services = services(dir)
        val opened = CopyOnWriteArrayList<String>()

        services.oidc.signIn(object : OidcBrowserOpener {
            override fun openUrl(url: String) { opened += url }
        })

        // The subject field defaults to the same property, so this is the user the flow signs in.
        val user = System.getProperty("user.name")
        // withTimeout fails the test with a TimeoutCancellationException if no SignedIn state
        // arrives within 15,000 ms.
        val account = withTimeout(15_000) { services.account.state.first { it is AccountState.SignedIn } }
        assertEquals(OidcState.SignedIn(OidcPrincipal(user)), services.oidc.state.value)
        account as AccountState.SignedIn
        assertEquals(OidcPrincipal(user), account.principal)
        assertEquals(user, account.accountDto.appUserId)
        assertFalse(account.isMemberOfTheClub)
        // Exactly one setAppUserId call, made with the signed-in subject.
        assertEquals(listOf(user), appUserIds)
        // single() fails if the opener was called zero times or more than once. The URL must point
        // at the authorize endpoint that RealOidcClientFactory builds from the issuer.
        assertTrue(opened.single().startsWith("https://oidc-issuer.example/authorize?"), opened.toString())
    }

    /**
     * Signs in as two users one after the other, with no sign-out in between.
     */
    @Test
    fun signingInAsAnotherUserFetchesTheirAccount(@TempDir dir: Path) = runBlocking {
        val services = services(dir)
        for (user in listOf("alice", "bob")) {
            // The provider lambda reads subject when signIn calls it, so this must be set before
            // each sign-in.
            subject = user
            services.oidc.signIn(object : OidcBrowserOpener {
                override fun openUrl(url: String) = Unit
            })
            val account = withTimeout(15_000) {
                // Matching on the subject skips any SignedIn state that still holds the previous
                // user's account.
                services.account.state.first { it is AccountState.SignedIn && it.principal.subject == user }
            }
            assertEquals(user, (account as AccountState.SignedIn).accountDto.appUserId)
        }
    }
}

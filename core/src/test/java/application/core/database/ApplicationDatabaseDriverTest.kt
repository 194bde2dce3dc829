/*
 * Checks that openApplicationDatabaseDriver upgrades a file created with the version 1 schema. The
 * test writes a bare DbLink table and user_version 1 through plain JDBC. It then opens the file
 * through the driver and reads back the version, the table list, the DbLink columns and the
 * foreign-key setting.
 */
package application.core.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ApplicationDatabaseDriverTest {

    /**
     * Binds args by their 0-based index and collects column 0 of every row as a string. A NULL in
     * that column throws.
     */
    private fun SqlDriver.strings(sql: String, vararg args: String): List<String> =
        executeQuery(null, sql, { cursor ->
            QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(0)!!) })
        }, args.size) { args.forEachIndexed { index, arg -> bindString(index, arg) } }.value

    @Test
    fun `a version 1 file is migrated to the current tables and version`(@TempDir dir: Path) {
        val url = "jdbc:sqlite:${dir.resolve("application.db")}"
        // Plain JDBC is used here so that no migration runs while the version 1 file is being set
        // up.
        DriverManager.getConnection(url).use { connection ->
            connection.createStatement().use { statement ->
                statement.execute("CREATE TABLE DbLink (id TEXT PRIMARY KEY NOT NULL, link TEXT NOT NULL)")
                statement.execute("PRAGMA user_version = 1")
            }
        }

        openApplicationDatabaseDriver(url).use { driver ->
            assertEquals(listOf("2"), driver.strings("PRAGMA user_version"))
            val tables = driver.strings("SELECT name FROM sqlite_master WHERE type = ?", "table")
            assertTrue(tables.containsAll(listOf("DbLink", "DbLinkEvent", "DbTarget", "DbRule", "DbIcon", "DbSentLink")), "$tables")
            assertTrue("bookmarked" in driver.strings("SELECT name FROM pragma_table_info(?)", "DbLink"))
            // foreign_keys is a per-connection setting, so "1" shows that the driver turns it on
            // for its own connection.
            assertEquals(listOf("1"), driver.strings("PRAGMA foreign_keys"))
        }
    }
}

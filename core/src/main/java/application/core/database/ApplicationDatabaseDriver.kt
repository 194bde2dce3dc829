package application.core.database

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import application.core.database.sqldelight.generated.ApplicationDatabase
import java.util.Properties

/**
 * Opens the SQLite database at [jdbcUrl], e.g. `jdbc:sqlite:/path/file.db` or
 * [JdbcSqliteDriver.IN_MEMORY], creating it or migrating it to [ApplicationDatabase.Schema]'s
 * version as its `user_version` requires. Foreign keys are on for every connection, so deleting a
 * link deletes its events. Wrap the driver with `ApplicationDatabase(driver)`; the caller closes it.
 */
fun openApplicationDatabaseDriver(jdbcUrl: String): JdbcSqliteDriver =
    JdbcSqliteDriver(
        url = jdbcUrl,
        properties = Properties().apply { setProperty("foreign_keys", "true") },
        schema = ApplicationDatabase.Schema,
    )

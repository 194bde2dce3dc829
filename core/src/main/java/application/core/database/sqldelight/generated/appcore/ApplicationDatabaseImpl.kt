/*
 * Builds the concrete database around one driver: TransacterImpl runs transactions over it, and
 * every query object is constructed with it. The nested Schema object creates the six tables and
 * their indexes at version 2. Migration walks from an old version to a new one, runs the
 * registered callbacks in ascending version order, and applies the schema steps between them
 * through migrateInternal. The only step it defines drops and recreates every table when moving
 * past version 1, so rows from earlier versions are lost.
 */
package application.core.database.sqldelight.generated.appcore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import application.core.database.sqldelight.generated.ApplicationDatabase
import application.core.database.sqldelight.generated.queries.IconsQueries
import application.core.database.sqldelight.generated.queries.LinksQueries
import application.core.database.sqldelight.generated.queries.RulesQueries
import application.core.database.sqldelight.generated.queries.SentLinksQueries
import application.core.database.sqldelight.generated.queries.TargetsQueries

import kotlin.reflect.KClass

/**
 * This is an extension on the interface's class reference, so the companion's invoke can build the
 * internal implementation without naming it.
 */
internal fun KClass<ApplicationDatabase>.newInstance(driver: SqlDriver): ApplicationDatabase =
        ApplicationDatabaseImpl(driver)

/**
 * The driver is a constructor parameter, not a property; only the superclass and the five query
 * objects below keep it.
 */
internal class ApplicationDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), ApplicationDatabase {
    // The query objects are created eagerly, once per database instance, and each holds the same
    // driver as the transacter.
    public override val iconsQueries: IconsQueries = IconsQueries(driver)

    public override val linksQueries: LinksQueries = LinksQueries(driver)

    public override val rulesQueries: RulesQueries = RulesQueries(driver)

    public override val sentLinksQueries: SentLinksQueries = SentLinksQueries(driver)

    public override val targetsQueries: TargetsQueries = TargetsQueries(driver)

    public object Schema : SqlSchema<QueryResult.Value<Unit>> {
        // At version 2, migrate treats any old version of 1 or below as needing the full rebuild
        // in migrateInternal.
        public override val version: Long
            get() = 2

        // Dropping first lets create run on a database that already has these tables without
        // failing on "table already exists"; any rows they held are discarded.
        public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            driver.execute(null, """DROP TABLE IF EXISTS DbLink""", 0)
            driver.execute(null, """DROP TABLE IF EXISTS DbLinkEvent""", 0)
            driver.execute(null, """DROP TABLE IF EXISTS DbTarget""", 0)
            driver.execute(null, """DROP TABLE IF EXISTS DbRule""", 0)
            driver.execute(null, """DROP TABLE IF EXISTS DbIcon""", 0)
            driver.execute(null, """DROP TABLE IF EXISTS DbSentLink""", 0)
            // The bookmarked column accepts only 0 or 1 and defaults to 0.
            driver.execute(null, """
            |CREATE TABLE DbLink (
            |    id TEXT PRIMARY KEY NOT NULL,
            |    url TEXT UNIQUE NOT NULL,
            |    title TEXT,
            |    iconUrl TEXT,
            |    contentType TEXT,
            |    bookmarked INTEGER DEFAULT 0 NOT NULL CHECK(bookmarked IN(0, 1))
            |)
            """.trimMargin(), 0)
            driver.execute(null, """CREATE UNIQUE INDEX IndexLinkUrl ON DbLink(url)""", 0)
            driver.execute(null, """CREATE INDEX IndexLinkBookmarks ON DbLink(bookmarked)""", 0)
            // Each event belongs to one link, and deleting the link removes its events through ON
            // DELETE CASCADE when the connection enforces foreign keys. The sequence value must be
            // unique across all events, not just within one link.
            driver.execute(null, """
            |CREATE TABLE DbLinkEvent (
            |    id TEXT PRIMARY KEY NOT NULL,
            |    linkId TEXT NOT NULL,
            |    sequence REAL UNIQUE NOT NULL,
            |    recordedAt TEXT NOT NULL,
            |    payloadType TEXT NOT NULL,
            |    payloadJson TEXT NOT NULL,
            |    FOREIGN KEY(linkId) REFERENCES DbLink(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
            driver.execute(null, """CREATE INDEX IndexLinkEventLinkId ON DbLinkEvent(linkId)""", 0)
            driver.execute(null, """CREATE UNIQUE INDEX IndexLinkEventSequence ON DbLinkEvent(sequence)""", 0)
            driver.execute(null, """CREATE INDEX IndexLinkEventPayloadType ON DbLinkEvent(payloadType)""", 0)
            // The position column is a REAL unique across all targets, so no two targets share a
            // slot. The enabled column defaults to 1 and discovered to 0, and both accept only 0
            // or 1. The spec is stored as a type column plus a JSON text column.
            driver.execute(null, """
            |CREATE TABLE DbTarget (
            |    id TEXT PRIMARY KEY NOT NULL,
            |    position REAL UNIQUE NOT NULL,
            |    name TEXT NOT NULL,
            |    iconHash TEXT,
            |    enabled INTEGER DEFAULT 1 NOT NULL CHECK(enabled IN(0, 1)),
            |    discovered INTEGER DEFAULT 0 NOT NULL CHECK(discovered IN(0, 1)),
            |    specType TEXT NOT NULL,
            |    specJson TEXT NOT NULL
            |)
            """.trimMargin(), 0)
            driver.execute(null, """CREATE UNIQUE INDEX IndexTargetPosition ON DbTarget(position)""", 0)
            driver.execute(null, """CREATE INDEX IndexTargetSpecType ON DbTarget(specType)""", 0)
            // Both matchers are stored as type and JSON column pairs, and position is unique
            // across rules, as it is for targets.
            driver.execute(null, """
            |CREATE TABLE DbRule (
            |    id TEXT PRIMARY KEY NOT NULL,
            |    position REAL UNIQUE NOT NULL,
            |    name TEXT NOT NULL,
            |    enabled INTEGER DEFAULT 1 NOT NULL CHECK(enabled IN(0, 1)),
            |    urlMatcherSpecType TEXT NOT NULL,
            |    urlMatcherSpecJson TEXT NOT NULL,
            |    targetMatcherSpecType TEXT NOT NULL,
            |    targetMatcherSpecJson TEXT NOT NULL
            |)
            """.trimMargin(), 0)
            driver.execute(null, """CREATE UNIQUE INDEX IndexRulePosition ON DbRule(position)""", 0)
            // The iconHash column in DbTarget is nullable and has no foreign key to this table, so
            // the schema does not link them.
            driver.execute(null, """
            |CREATE TABLE DbIcon (
            |    hash TEXT PRIMARY KEY NOT NULL,
            |    bytes BLOB NOT NULL
            |)
            """.trimMargin(), 0)
            // Unlike DbLink, this table does not make url unique, and targetId is nullable with no
            // foreign key.
            driver.execute(null, """
            |CREATE TABLE DbSentLink (
            |    id TEXT PRIMARY KEY NOT NULL,
            |    url TEXT NOT NULL,
            |    installationId TEXT NOT NULL,
            |    targetId TEXT
            |)
            """.trimMargin(), 0)
            return QueryResult.Unit
        }

        // Example: oldVersion 1, newVersion 2 and a callback with afterVersion 1. The callback
        // passes the filter because 1 is in 1 until 2, migrateInternal(1, 2) rebuilds the tables,
        // the callback runs, and lastVersion becomes 2, so the final step is skipped.
        public override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> {
            var lastVersion = oldVersion
            // Callbacks with afterVersion outside [oldVersion, newVersion) are ignored. If two
            // share an afterVersion, both run, and the second one's migrateInternal(2, 2) does
            // nothing.
            callbacks.filter { callback ->
                callback.afterVersion in oldVersion until newVersion
            }.sortedBy { callback ->
                callback.afterVersion
            }.forEach { callback ->
                migrateInternal(driver, lastVersion, callback.afterVersion + 1)
                // The callback runs only after the schema has reached afterVersion + 1, so it sees
                // that version's tables.
                callback.block(driver)
                lastVersion = callback.afterVersion + 1
            }
            // This covers the range after the last callback, or the whole range when no callback
            // applied.
            if (lastVersion < newVersion) {
                migrateInternal(driver, lastVersion, newVersion)
            }
            return QueryResult.Unit
        }

        private fun migrateInternal(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
        ): QueryResult.Value<Unit> {
            // Only a move from version 1 or below to above 1 does any work here; a range such as 2
            // to 3 does nothing.
            if (oldVersion <= 1 && newVersion > 1) {
                // These statements match those in create, so a migrated database ends with the
                // same tables and indexes as a new one, but empty.
                driver.execute(null, """DROP TABLE IF EXISTS DbLink""", 0)
                driver.execute(null, """DROP TABLE IF EXISTS DbLinkEvent""", 0)
                driver.execute(null, """DROP TABLE IF EXISTS DbTarget""", 0)
                driver.execute(null, """DROP TABLE IF EXISTS DbRule""", 0)
                driver.execute(null, """DROP TABLE IF EXISTS DbIcon""", 0)
                driver.execute(null, """DROP TABLE IF EXISTS DbSentLink""", 0)
                driver.execute(null, """
                |CREATE TABLE DbLink (
                |    id TEXT PRIMARY KEY NOT NULL,
                |    url TEXT UNIQUE NOT NULL,
                |    title TEXT,
                |    iconUrl TEXT,
                |    contentType TEXT,
                |    bookmarked INTEGER DEFAULT 0 NOT NULL CHECK(bookmarked IN(0, 1))
                |)
                """.trimMargin(), 0)
                driver.execute(null, """CREATE UNIQUE INDEX IndexLinkUrl ON DbLink(url)""", 0)
                driver.execute(null, """CREATE INDEX IndexLinkBookmarks ON DbLink(bookmarked)""", 0)
                driver.execute(null, """
                |CREATE TABLE DbLinkEvent (
                |    id TEXT PRIMARY KEY NOT NULL,
                |    linkId TEXT NOT NULL,
                |    sequence REAL UNIQUE NOT NULL,
                |    recordedAt TEXT NOT NULL,
                |    payloadType TEXT NOT NULL,
                |    payloadJson TEXT NOT NULL,
                |    FOREIGN KEY(linkId) REFERENCES DbLink(id) ON DELETE CASCADE
                |)
                """.trimMargin(), 0)
                driver.execute(null, """CREATE INDEX IndexLinkEventLinkId ON DbLinkEvent(linkId)""", 0)
                driver.execute(null, """CREATE UNIQUE INDEX IndexLinkEventSequence ON DbLinkEvent(sequence)""", 0)
                driver.execute(null, """CREATE INDEX IndexLinkEventPayloadType ON DbLinkEvent(payloadType)""", 0)
                driver.execute(null, """
                |CREATE TABLE DbTarget (
                |    id TEXT PRIMARY KEY NOT NULL,
                |    position REAL UNIQUE NOT NULL,
                |    name TEXT NOT NULL,
                |    iconHash TEXT,
                |    enabled INTEGER DEFAULT 1 NOT NULL CHECK(enabled IN(0, 1)),
                |    discovered INTEGER DEFAULT 0 NOT NULL CHECK(discovered IN(0, 1)),
                |    specType TEXT NOT NULL,
                |    specJson TEXT NOT NULL
                |)
                """.trimMargin(), 0)
                driver.execute(null, """CREATE UNIQUE INDEX IndexTargetPosition ON DbTarget(position)""", 0)
                driver.execute(null, """CREATE INDEX IndexTargetSpecType ON DbTarget(specType)""", 0)
                driver.execute(null, """
                |CREATE TABLE DbRule (
                |    id TEXT PRIMARY KEY NOT NULL,
                |    position REAL UNIQUE NOT NULL,
                |    name TEXT NOT NULL,
                |    enabled INTEGER DEFAULT 1 NOT NULL CHECK(enabled IN(0, 1)),
                |    urlMatcherSpecType TEXT NOT NULL,
                |    urlMatcherSpecJson TEXT NOT NULL,
                |    targetMatcherSpecType TEXT NOT NULL,
                |    targetMatcherSpecJson TEXT NOT NULL
                |)
                """.trimMargin(), 0)
                driver.execute(null, """CREATE UNIQUE INDEX IndexRulePosition ON DbRule(position)""", 0)
                driver.execute(null, """
                |CREATE TABLE DbIcon (
                |    hash TEXT PRIMARY KEY NOT NULL,
                |    bytes BLOB NOT NULL
                |)
                """.trimMargin(), 0)
                driver.execute(null, """
                |CREATE TABLE DbSentLink (
                |    id TEXT PRIMARY KEY NOT NULL,
                |    url TEXT NOT NULL,
                |    installationId TEXT NOT NULL,
                |    targetId TEXT
                |)
                """.trimMargin(), 0)
            }
            return QueryResult.Unit
        }
    }
}

/*
 * Declares the database entry point, which gives access to one query object per table group and to
 * transactions through Transacter. The companion lets callers write ApplicationDatabase(driver)
 * and read the schema without naming the implementation class, which stays internal.
 */
package application.core.database.sqldelight.generated

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import application.core.database.sqldelight.generated.appcore.ApplicationDatabaseImpl
import application.core.database.sqldelight.generated.appcore.newInstance
import application.core.database.sqldelight.generated.queries.IconsQueries
import application.core.database.sqldelight.generated.queries.LinksQueries
import application.core.database.sqldelight.generated.queries.RulesQueries
import application.core.database.sqldelight.generated.queries.SentLinksQueries
import application.core.database.sqldelight.generated.queries.TargetsQueries

public interface ApplicationDatabase : Transacter {
    public val iconsQueries: IconsQueries

    public val linksQueries: LinksQueries

    public val rulesQueries: RulesQueries

    public val sentLinksQueries: SentLinksQueries

    public val targetsQueries: TargetsQueries

    public companion object {
        /**
         * Forwards to the implementation's Schema object, so creating and migrating the database
         * use the same version 2 definition.
         */
        public val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = ApplicationDatabaseImpl.Schema

        @Suppress("FunctionName")
        public operator fun invoke(driver: SqlDriver): ApplicationDatabase =
                ApplicationDatabase::class.newInstance(driver)
    }
}

@file:JvmName("ApplicationDatabaseImplKt")

package application.core.database.sqldelight.generated.appcore

import app.cash.sqldelight.db.SqlDriver

import application.core.database.sqldelight.generated.ApplicationDatabase

import kotlin.reflect.KClass

/**
 * Lets the public companion build the internal implementation without exposing it.
 */
internal fun KClass<ApplicationDatabase>.newInstance(driver: SqlDriver): ApplicationDatabase =
        ApplicationDatabaseImpl(driver)

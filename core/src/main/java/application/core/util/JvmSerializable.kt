package application.core.util

/**
 * Marker interface for objects that can be serialized by the JVM.
 */
interface JvmSerializable

/*
 * Finds .desktop launcher files in the user, system and XDG_DATA_DIRS application directories and
 * parses one into a map of section name to key/value entries; the search sequence is lazy, walking
 * directories only as it is consumed.
 */
package application.core.system.linux

import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import shared.system.files.resolvedSymlink

private val logger = KotlinLogging.logger { }

val userFreedesktopDesktopBaseDir: File = File(System.getProperty("user.home") + "/.local/share/applications")

fun findFreedesktopDesktopFiles(): Sequence<File> {
    val baseDirs = sequence {
        yield(userFreedesktopDesktopBaseDir)
        yield(File("/usr/share/applications"))
    }

    // Unset XDG_DATA_DIRS adds nothing; each entry gets "applications" appended and is kept only
    // if it is a directory.
    val xdgApplications = System.getenv("XDG_DATA_DIRS")?.split(File.pathSeparatorChar)
        ?.asSequence()
        ?.map { File(it).resolve("applications") }
        ?.filter { it.isDirectory } ?: emptySequence()

    logger.trace { "XDG Applications Directories $xdgApplications" }

    // Resolving symlinks before distinct means a directory reached by two paths is walked once.
    val desktopMenuDirectories =
        (baseDirs + xdgApplications).map { it.resolvedSymlink }.distinct().filter { it.isDirectory }

    logger.trace { "Desktop Menu Directories $desktopMenuDirectories" }

    return desktopMenuDirectories.flatMap { it.walkTopDown().filter { it.isFile && it.extension == "desktop" } }
}

fun parseDesktopFile(desktopFile: File): Map<String, Map<String, String>> {
    val desktopFileMap = mutableMapOf<String, MutableMap<String, String>>()

    var categoryObject = mutableMapOf<String, String>()
    var category: String? = null

    desktopFile.bufferedReader().use {
        it.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.forEach { line ->
            if (line.startsWith('[')) {
                // Entries seen before the first section header are kept for the first section
                category?.let {
                    desktopFileMap[it] = categoryObject
                    categoryObject = mutableMapOf()
                }
                category = line.removeSurrounding("[", "]")
                return@forEach
            }

            // Splits at the first '='; a line without '=' yields the whole line as both key and
            // value, and a repeated key keeps its last value.
            val entryKey = line.substringBefore("=").trim()
            val entryValue = line.substringAfter("=").trim()
            categoryObject[entryKey] = entryValue

        }
        // Saves the last section; a file with no header yields an empty map.
        category?.let { desktopFileMap[it] = categoryObject }
    }

    return desktopFileMap
}

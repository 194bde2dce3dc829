package shared.system.process

import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.TimeUnit

private val logger = KotlinLogging.logger { }

/**
 * Runs [command] and returns [transform] of its standard output, or null when the command can't
 * be started, exits with a non-zero code or doesn't end within a minute of closing its output.
 * Reading the output has no time limit.
 */
fun <T> systemCommandLineOutputOf(vararg command: String, transform: (String) -> T): T? = try {
    val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.close()
    val output = process.inputStream.bufferedReader().use { it.readText() }
    if (process.waitFor(1, TimeUnit.MINUTES) && process.exitValue() == 0) {
        transform(output)
    } else {
        logger.debug { "Command ${command.toList()} failed" }
        process.destroy()
        null
    }
} catch (ex: Exception) {
    logger.debug(ex) { "Unable to run ${command.toList()}" }
    null
}

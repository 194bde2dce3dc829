// Stand-in for the Central server: a loopback HTTP server that answers the account call for the
// bearer token's subject. Signatures are not checked, only the token's shape and expiry.
package stubs.central

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

private val logger = KotlinLogging.logger { }

/**
 * Starts the stand-in on 127.0.0.1 at [port] (0 picks a free one; read it from `address.port`).
 * `GET /account` answers 200 `{"appUserId": <sub>}` for a readable, unexpired bearer JWT and 401
 * otherwise; every other path is 404. Stop it with `stop(0)`.
 */
fun startCentralStandIn(port: Int = 0): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                when {
                    exchange.requestURI.path.trimEnd('/') != "/account" -> exchange.answer(404, null)
                    exchange.requestMethod != "GET" -> exchange.answer(405, null)
                    else -> {
                        val sub = bearerClaims(exchange)?.takeIf { claims ->
                            val exp = (claims["exp"] as? JsonPrimitive)?.longOrNull
                            exp != null && exp >= System.currentTimeMillis() / 1000
                        }?.get("sub")?.jsonPrimitive?.content
                        if (sub == null) {
                            exchange.responseHeaders.add("WWW-Authenticate", "Bearer realm=\"central\"")
                            exchange.answer(401, null)
                        } else {
                            exchange.answer(200, buildJsonObject { put("appUserId", JsonPrimitive(sub)) })
                        }
                    }
                }
            }
        }
        start()
    }

/** The payload of the request's `Authorization: Bearer <jwt>`, or null if missing or unreadable. */
private fun bearerClaims(exchange: HttpExchange): JsonObject? = runCatching {
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
    val payload = token.split('.').getOrNull(1) ?: return null
    val bytes = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(payload)
    Json.parseToJsonElement(bytes.decodeToString()).jsonObject
}.getOrNull()

private fun HttpExchange.answer(status: Int, body: JsonObject?) {
    logger.info { "$requestMethod ${requestURI.path} -> $status" }
    val bytes = body?.toString()?.toByteArray()
    if (bytes != null) responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
    bytes?.let { responseBody.write(it) }
}

/** Runs the stand-in until the process is stopped; the first argument is the port (0 = any). */
fun main(args: Array<String>) {
    val server = startCentralStandIn(args.firstOrNull()?.toInt() ?: 0)
    println("Central stand-in listening on http://127.0.0.1:${server.address.port}/")
}

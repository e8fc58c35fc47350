/*
 * STAND-IN for the SellaVik backend (mobile_api/…), which can't be had here. A small working
 * replacement on 127.0.0.1 with in-memory accounts and sessions, answering as
 * ../shared/server-contract.md describes: HTTP 200 with a JSON body whose "code" carries the
 * outcome, and code 401 for a missing or unknown session_id. It holds only the endpoints the
 * app's jobs call; any other path answers HTTP 404.
 *
 * Run alone (port 8080 unless -Dsellavik.stubPort is given): mvn -B test-compile exec:java
 *            -Dexec.classpathScope=test -Dexec.mainClass=ru.sellavik.stub.StubServerKt
 */
package ru.sellavik.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class StubServer(port: Int = 0) {
    class User(
        val id: Long,
        var firstName: String,
        var lastName: String,
        var username: String,
        var email: String,
        var password: String,
    )

    /** One request: its query and form fields together, and the signed-in user if any. */
    class Call(val fields: Map<String, String>, val user: User?) {
        fun field(name: String): String = fields[name].orEmpty()
    }

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, User>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Endpoints that answer without a session. */
    private val open: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "signup" to ::signup,
        "login" to ::login,
        "resetpassword" to ::resetPassword,
    )

    /** Endpoints that need a valid session_id. */
    private val signedIn: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "logout" to ::logout,
    )

    init {
        server.createContext("/mobile_api/") { exchange -> handle(exchange) }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val name = exchange.requestURI.path.removePrefix("/mobile_api/")
            val query = parseForm(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.readBytes()
            val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val form = if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(String(body, Charsets.UTF_8))
            } else {
                emptyMap()
            }
            val user = synchronized(this) { query["session_id"]?.let { sessions[it] } }
            val call = Call(query + form, user)
            val handler = open[name] ?: signedIn[name]
            val reply: Map<String, Any?>? = synchronized(this) {
                when {
                    handler == null -> null
                    name in signedIn && user == null -> mapOf("code" to 401, "message" to "Сессия не найдена")
                    else -> handler(call)
                }
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun parseForm(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun error(code: Int, message: String) = mapOf("code" to code, "message" to message)

    private fun signup(call: Call): Map<String, Any?> {
        val email = call.field("email").trim()
        val username = call.field("username").trim()
        return when {
            email.isEmpty() || username.isEmpty() || call.field("password").isEmpty() ->
                error(400, "Заполните имя пользователя, email и пароль")
            users.any { it.email.equals(email, ignoreCase = true) } -> error(400, "Этот email уже занят")
            users.any { it.username.equals(username, ignoreCase = true) } -> error(400, "Это имя пользователя уже занято")
            else -> {
                users += User(
                    id = (users.maxOfOrNull { it.id } ?: 0L) + 1,
                    firstName = call.field("first_name").trim(),
                    lastName = call.field("last_name").trim(),
                    username = username,
                    email = email,
                    password = call.field("password"),
                )
                mapOf("code" to 200, "message" to "Регистрация завершена")
            }
        }
    }

    private fun login(call: Call): Map<String, Any?> {
        val user = users.firstOrNull { it.email.equals(call.field("email").trim(), ignoreCase = true) }
        if (user == null || user.password != call.field("password")) {
            return error(400, "Неверный email или пароль")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return mapOf(
            "code" to 200,
            "data" to mapOf(
                "user" to mapOf(
                    "user_id" to user.id,
                    "first_name" to user.firstName,
                    "last_name" to user.lastName,
                    "user_name" to user.username,
                    "email" to user.email,
                )
            ),
            "auth" to mapOf("auth_token" to token),
        )
    }

    private fun resetPassword(call: Call): Map<String, Any?> {
        val email = call.field("email").trim()
        return if (users.any { it.email.equals(email, ignoreCase = true) }) {
            mapOf("code" to 200, "message" to "Ссылка для сброса пароля отправлена на $email")
        } else {
            error(404, "Пользователь с email $email не найден")
        }
    }

    private fun logout(call: Call): Map<String, Any?> {
        sessions.remove(call.field("session_id"))
        return mapOf("code" to 200)
    }
}

fun main() {
    val server = StubServer(System.getProperty("sellavik.stubPort", "8080").toInt()).start()
    println("SellaVik stand-in backend on ${server.baseUrl}")
}

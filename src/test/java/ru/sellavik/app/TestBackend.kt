package ru.sellavik.app

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import ru.sellavik.stub.StubServer

/** Starts the stand-in backend once and points the app's API setting at it. */
object TestBackend {
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("sellavik.baseUrl", it.baseUrl) }
    }
    private val counter = AtomicInteger()

    fun uniqueName(prefix: String) = "$prefix${System.nanoTime()}x${counter.incrementAndGet()}"

    /** Calls the stand-in directly (as another client would) and returns its JSON reply. */
    fun call(name: String, fields: Map<String, String>, sessionId: String? = null): String {
        val query = sessionId?.let { "?session_id=$it" }.orEmpty()
        val connection = URL("${server.baseUrl}mobile_api/$name$query").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val body = fields.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.use { String(it.readBytes()) }
    }

    fun register(email: String, password: String, firstName: String = "Anna", username: String = uniqueName("u")) {
        call(
            "signup",
            mapOf("first_name" to firstName, "last_name" to "", "username" to username, "email" to email, "password" to password),
        )
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { hasText(text, substring) }

fun SemanticsNodeInteractionsProvider.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

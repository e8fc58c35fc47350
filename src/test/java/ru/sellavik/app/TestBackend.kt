package ru.sellavik.app

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import ru.sellavik.app.data.SavedSession
import ru.sellavik.stub.StubServer

/** Starts the stand-in backend once and points the app's API setting at it. */
object TestBackend {
    /**
     * The stand-in's address. One server serves the whole JVM: Robolectric loads this object once
     * per sandbox (a test with its own graphics mode gets another), and every copy must point the
     * app at the server that holds the accounts the tests made.
     */
    val server: String by lazy {
        (System.getProperty("sellavik.stubUrl") ?: StubServer().start().baseUrl)
            .also { System.setProperty("sellavik.stubUrl", it); System.setProperty("sellavik.baseUrl", it) }
    }
    private val counter = AtomicInteger()

    fun uniqueName(prefix: String) = "$prefix${System.nanoTime()}x${counter.incrementAndGet()}"

    /** Calls the stand-in directly (as another client would) and returns its JSON reply. */
    fun call(name: String, fields: Map<String, String>, sessionId: String? = null): String {
        val query = sessionId?.let { "?session_id=$it" }.orEmpty()
        val connection = URL("${server}mobile_api/$name$query").openConnection() as HttpURLConnection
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

    class Account(val id: Long, val token: String, val name: String, val username: String) {
        /** The session the app stores after signing in as this account. */
        val session get() = SavedSession(token, id, username, name, "", "$username@mail.example")
    }

    /** A new account on the stand-in, signed in. */
    fun account(name: String): Account {
        val username = uniqueName(name.lowercase())
        register("$username@mail.example", "pw", firstName = name, username = username)
        val reply = json(call("login", mapOf("email" to "$username@mail.example", "password" to "pw")))
        val id = reply.getAsJsonObject("data").getAsJsonObject("user").get("user_id").asLong
        return Account(id, reply.getAsJsonObject("auth").get("auth_token").asString, name, username)
    }

    fun post(author: Account, text: String, pollOptions: List<String> = emptyList(), replyTo: Long = 0): Long {
        val fields = mutableMapOf("post_text" to text, "thread_id" to replyTo.toString(), "privacy" to "everyone")
        if (pollOptions.isNotEmpty()) fields["poll_data"] = Gson().toJson(pollOptions.map { mapOf("value" to it) })
        return json(call("publish_post", fields, author.token)).getAsJsonObject("data").get("id").asLong
    }

    fun follow(follower: Account, followee: Account) {
        call("follow", mapOf("user_id" to followee.id.toString()), follower.token)
    }

    /** Sends a file part as the app does (multipart), e.g. an image before publish_post. */
    fun upload(author: Account, endpoint: String, part: String, type: String) {
        val boundary = "stub-boundary"
        val connection = URL("${server}mobile_api/$endpoint?session_id=${author.token}")
            .openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { out ->
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\nimage\r\n".toByteArray())
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$part\"; filename=\"s.png\"\r\n".toByteArray())
            out.write("Content-Type: $type\r\n\r\n".toByteArray())
            out.write(byteArrayOf(1, 2, 3))
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
        connection.inputStream.use { it.readBytes() }
    }

    /** Publishes a story: the image goes up as a multipart file part, then the caption. */
    fun story(author: Account, caption: String) {
        upload(author, "upload_swift_media", "file", "image/png")
        call("publish_swift", mapOf("swift_text" to caption), author.token)
    }

    fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
}

/** Starts MainActivity with [account]'s stored session (a signed-in start), at [route] if given. */
fun launchApp(account: TestBackend.Account, route: String? = null): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<SellaVikApp>()
    app.sessionStore.saveSession(account.session)
    val intent = Intent(app, MainActivity::class.java)
    route?.let { intent.putExtra("open_route", it) }
    return ActivityScenario.launch(intent)
}

/**
 * The compose rule for tests that start MainActivity. Effects run on the main thread, as in the
 * app: the rule's own dispatcher is unconfined, so a coroutine would resume on OkHttp's thread.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(Dispatchers.Main)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { hasText(text, substring) }

fun SemanticsNodeInteractionsProvider.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

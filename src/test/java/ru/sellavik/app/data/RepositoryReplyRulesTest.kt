/*
 * Runs SellaVikRepository against replies queued on a MockWebServer. Each reply is sent as HTTP
 * 200, so only the JSON "code" and "err_code" decide the outcome. setUp points the
 * sellavik.baseUrl property at the server, saves a session with token "token-1" and builds the
 * repository on that store. tearDown shuts the server down and puts the property back. Each test
 * queues its replies in the order its calls will use them, then checks the result and whether the
 * store still holds a session.
 */
package ru.sellavik.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the repository judges a reply (checkApiErrors and the code branches), on canned replies. */
@RunWith(RobolectricTestRunner::class)
class RepositoryReplyRulesTest {
    private val server = MockWebServer()
    private lateinit var store: SessionStore
    private lateinit var repository: SellaVikRepository
    /**
     * Holds the property's value from before the test, so tearDown can restore it, or clear it
     * when there was none.
     */
    private var savedBaseUrl: String? = null

    @Before
    fun setUp() {
        server.start()
        savedBaseUrl = System.getProperty("sellavik.baseUrl")
        System.setProperty("sellavik.baseUrl", server.url("/").toString())
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        store = SessionStore(context)
        store.saveSession(SavedSession("token-1", 7L, "anna", "Anna", "", "a@mail.example"))
        repository = SellaVikRepository(context, ApiClient.create(store), store)
    }

    @After
    fun tearDown() {
        server.shutdown()
        savedBaseUrl?.let { System.setProperty("sellavik.baseUrl", it) } ?: System.clearProperty("sellavik.baseUrl")
    }

    /**
     * Queues one answer. The server gives out queued answers one per request, in the order they
     * were queued.
     */
    private fun reply(json: String) = server.enqueue(MockResponse().setBody(json))

    @Test
    fun unauthorizedCodeClearsTheStoredSession() = runBlocking {
        reply("""{"code":401,"message":"no session"}""")
        val result = repository.getFeeds(null)
        assertTrue(result.exceptionOrNull() is UnauthorizedException)
        assertNull(store.session)
        // The token went out as the session_id query parameter.
        assertEquals("token-1", server.takeRequest().requestUrl?.queryParameter("session_id"))
    }

    @Test
    fun apiDisabledFailsWithoutSigningOut() = runBlocking {
        reply("""{"code":200,"err_code":"api_is_disabled"}""")
        assertTrue(repository.getFeeds(null).exceptionOrNull() is ApiDisabledException)
        assertNotNull(store.session)
    }

    @Test
    fun noContentIsAnEmptyListAndOtherCodesFailWithTheServerMessage() = runBlocking {
        // The two replies answer the two getFeeds calls in turn.
        reply("""{"code":204}""")
        assertEquals(emptyList<PostItem>(), repository.getFeeds(null).getOrThrow())
        reply("""{"code":500,"message":"feed is down"}""")
        assertEquals("feed is down", repository.getFeeds(null).exceptionOrNull()?.message)
    }

    @Test
    fun loginWithoutTokenStoresNoSession() = runBlocking {
        // Emptied first, so the null check below shows that login itself saved nothing.
        store.clear()
        // A user comes back, but no auth token.
        reply("""{"code":200,"data":{"user":{"user_id":3,"user_name":"bob"}}}""")
        assertEquals("Токен сессии не получен", repository.login("b@mail.example", "pw").exceptionOrNull()?.message)
        assertNull(store.session)
    }
}

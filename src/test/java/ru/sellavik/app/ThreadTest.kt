/*
 * Checks the thread screen of MainActivity under Robolectric. Each test posts as `me` or `friend`
 * on the backend, then opens a thread either from the feed or directly through the thread/<id>
 * route. It checks the post, its ancestors, its replies and its actions, and reads the backend
 * where the UI alone proves too little. launch makes me follow friend before starting, so friend's
 * posts reach my feed. openThread waits for the replies header before handing the scenario over.
 */
package ru.sellavik.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SellaVikApp>()
    /**
     * A fresh account per test instance, which is the one signed in.
     */
    private val me = TestBackend.account("Mira")
    private val friend = TestBackend.account("Fedor")

    private fun launch(route: String? = null): ActivityScenario<MainActivity> {
        // Sent on every launch, so friend's posts are in my feed when it loads.
        TestBackend.follow(me, friend)
        return launchApp(me, route)
    }

    /**
     * A substring match, because the header also carries the reply count, as in "Ответы (0)".
     */
    private fun openThread(id: Long) = launch("thread/$id").also { compose.waitForText("Ответы", substring = true) }

    @Test
    fun tappingAPostInTheFeedOpensItsThread() {
        val id = TestBackend.post(friend, "open me")
        TestBackend.post(me, "first answer", replyTo = id)
        launch().use {
            compose.waitForText("open me")
            compose.onNodeWithText("open me").performClick()
            // The header counts replies, so the single reply posted above gives (1).
            compose.waitForText("Ответы (1)")
            compose.onNodeWithText("first answer").assertExists()
        }
    }

    @Test
    fun threadRouteOpensThePostDirectly() {
        val id = TestBackend.post(friend, "linked post")
        openThread(id).use { compose.onNodeWithText("linked post").assertExists() }
    }

    @Test
    fun replyThreadShowsItsAncestors() {
        val root = TestBackend.post(friend, "the question")
        val middle = TestBackend.post(me, "an answer", replyTo = root)
        // A chain of three posts; opening the deepest reply must also show the two posts above it.
        val reply = TestBackend.post(friend, "a follow-up", replyTo = middle)
        openThread(reply).use {
            compose.onNodeWithText("the question").assertExists()
            compose.onNodeWithText("an answer").assertExists()
            compose.onNodeWithText("a follow-up").assertExists()
        }
    }

    @Test
    fun replyAppearsUnderThePostAndCountsIt() {
        val id = TestBackend.post(friend, "say something")
        openThread(id).use {
            compose.onNodeWithText("Написать ответ").performTextInput("my reply")
            compose.onNodeWithContentDescription("Отправить").performClick()
            // Sending must raise the count from 0 to 1 and show the reply without reopening the
            // thread.
            compose.waitForText("Ответы (1)")
            compose.onNodeWithText("my reply").assertExists()
        }
    }

    @Test
    fun emptyReplyIsNotSent() {
        val id = TestBackend.post(friend, "quiet thread")
        openThread(id).use {
            // Whitespace alone counts as empty, so Send stays disabled and the count stays at 0.
            compose.onNodeWithText("Написать ответ").performTextInput("   ")
            compose.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
            assertTrue(compose.hasText("Ответы (0)"))
        }
    }

    @Test
    fun likeRepostBookmarkAndVoteInsideTheThread() {
        // A poll with two options; as the only vote, "Yes" gets 100%.
        val id = TestBackend.post(friend, "vote here", listOf("Yes", "No"))
        openThread(id).use {
            compose.onNodeWithContentDescription("Нравится").performClick()
            compose.onNodeWithContentDescription("Репост").performClick()
            compose.onNodeWithContentDescription("В закладки").performClick()
            compose.onNodeWithText("Yes").performClick()
            compose.waitForText("100%")
            // The bookmark button's label switches to "Убрать из закладок" once the toggle is
            // applied.
            compose.waitUntil(5_000) {
                compose.onAllNodesWithContentDescription("Убрать из закладок").fetchSemanticsNodes().isNotEmpty()
            }
            // Like and repost are checked on the backend as the thread looks to me.
            val thread = TestBackend.json(TestBackend.call("thread_data", mapOf("thread_id" to "$id"), me.token))
                .getAsJsonObject("data").getAsJsonObject("post")
            assertTrue(thread.get("has_liked").asBoolean && thread.get("has_reposted").asBoolean)
        }
    }

    @Test
    fun deletingTheMainPostGoesBackAndTheFeedLosesIt() {
        TestBackend.post(me, "keeper")
        val id = TestBackend.post(me, "regrettable")
        launch().use {
            compose.waitForText("regrettable")
            compose.onNodeWithText("regrettable").performClick()
            compose.waitForText("Ответы (0)")
            // With no replies, the first "Ещё" menu belongs to the main post.
            compose.onAllNodesWithContentDescription("Ещё").onFirst().performClick()
            compose.onNodeWithText("Удалить").performClick()
            // Deleting returns to the feed, where the other post is still listed.
            compose.waitForText("keeper")
            compose.waitUntil(5_000) { !compose.hasText("regrettable") }
            assertFalse(compose.hasText("Ответы", substring = true))
            // The backend must now answer the deleted thread with 404 in its reply body.
            assertTrue(TestBackend.call("thread_data", mapOf("thread_id" to "$id"), me.token).contains("404"))
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Reading the lazy property starts the stub server before any test creates accounts.
            TestBackend.server
        }
    }
}

/*
 * Exercises the signed-in home feed against TestBackend. It covers ordering, paging, pull to
 * refresh, likes, reposts, bookmarks, poll votes, the overflow menu's delete, report, block and
 * share items, and the stories row, including publishing a story. launchSignedIn makes the
 * signed-in account follow the friend account before launching, so posts by either account show.
 * Several checks read the backend state instead of the screen, and many wait up to 5 seconds
 * because updates arrive asynchronously.
 */
package ru.sellavik.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SellaVikApp>()
    private val me = TestBackend.account("Mira")
    private val friend = TestBackend.account("Fedor")

    /**
     * Follows before launching, so the friend's posts are already there on the first load.
     */
    private fun launchSignedIn(): ActivityScenario<MainActivity> {
        TestBackend.follow(me, friend)
        return launchApp(me)
    }

    /**
     * Scrolls the first scrollable node until a node whose text equals the given text is composed.
     * The match is exact, so "post number 1" does not match "post number 16".
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    /**
     * Opens the overflow menu of the first "Ещё" node in tree order, which is the newest post's.
     * Tests make their target the last post created so that it comes first.
     */
    private fun openMenuAndPick(item: String) {
        compose.onAllNodesWithContentDescription("Ещё").onFirst().performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun listsOwnAndFollowedPostsNewestFirstAndPagesWithMore() {
        TestBackend.post(TestBackend.account("Stranger"), "not followed")
        // Sixteen posts alternate between accounts: even numbers by the signed-in account, odd
        // ones by the friend. Post 16 is the newest and post 1 the oldest.
        for (i in 1..16) TestBackend.post(if (i % 2 == 0) me else friend, "post number $i")
        launchSignedIn().use {
            compose.waitForText("post number 16")
            val texts = compose.onAllNodes(hasText("post number", substring = true)).fetchSemanticsNodes()
            // The first matching node in tree order must read "post number 16", which shows newest
            // first.
            assertEquals("post number 16", texts.first().config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text)
            // After paging with "Ещё", the oldest post must be reachable. The stranger's post must
            // never appear because nobody follows that account.
            scrollTo("Ещё")
            compose.onNodeWithText("Ещё").performClick()
            scrollTo("post number 1")
            assertFalse(compose.hasText("not followed"))
        }
    }

    @Test
    fun pullToRefreshShowsNewPosts() {
        TestBackend.post(friend, "first post")
        launchSignedIn().use {
            compose.waitForText("first post")
            TestBackend.post(friend, "fresh post")
            // The post is created after the first load, so only the pull-down swipe on the list
            // can bring it in.
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performTouchInput { swipeDown() }
            compose.waitForText("fresh post")
        }
    }

    @Test
    fun likeAndUnlikeChangeTheCount() {
        TestBackend.post(friend, "likeable")
        launchSignedIn().use {
            compose.waitForText("likeable")
            compose.onNodeWithContentDescription("Нравится").performClick()
            compose.waitUntil(5_000) { compose.hasText("1") }
            compose.onNodeWithContentDescription("Нравится").performClick()
            // Unliking brings the count back down, so the "1" disappears.
            compose.waitUntil(5_000) { !compose.hasText("1") }
        }
    }

    @Test
    fun repostCountsTheRepost() {
        TestBackend.post(friend, "worth sharing")
        launchSignedIn().use {
            compose.waitForText("worth sharing")
            compose.onNodeWithContentDescription("Репост").performClick()
            compose.waitUntil(5_000) { compose.hasText("1") }
        }
    }

    @Test
    fun bookmarkMarksThePostSaved() {
        TestBackend.post(friend, "keep this")
        launchSignedIn().use {
            compose.waitForText("keep this")
            compose.onNodeWithContentDescription("В закладки").performClick()
            compose.waitUntil(5_000) {
                compose.onAllNodesWithContentDescription("Убрать из закладок").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun voteInPollShowsPercentages() {
        // Two options and one vote: "Coffee" gets 100% and "Tea" 0%.
        TestBackend.post(friend, "tea or coffee?", listOf("Tea", "Coffee"))
        launchSignedIn().use {
            compose.waitForText("tea or coffee?")
            compose.onNodeWithText("Coffee").performClick()
            compose.waitForText("100%")
            compose.onNodeWithText("0%").assertExists()
            compose.onNodeWithText("Голосов: 1").assertExists()
        }
    }

    @Test
    fun deleteOwnPostButNotAnotherOne() {
        TestBackend.post(friend, "friend's words")
        // Created last, so the signed-in account's post is newest and the first menu belongs to
        // it.
        TestBackend.post(me, "my words")
        launchSignedIn().use {
            compose.waitForText("my words")
            openMenuAndPick("Удалить")
            compose.waitUntil(5_000) { !compose.hasText("my words") }
            // With that post gone, the first menu is the friend's. It offers "Поделиться" but no
            // "Удалить".
            compose.onAllNodesWithContentDescription("Ещё").onFirst().performClick()
            compose.onNodeWithText("Поделиться").assertExists()
            assertFalse(compose.hasText("Удалить"))
        }
    }

    @Test
    fun reportPostWithReason() {
        TestBackend.post(friend, "questionable")
        launchSignedIn().use {
            compose.waitForText("questionable")
            openMenuAndPick("Пожаловаться")
            compose.onNodeWithText("Спам").performClick()
            compose.onNodeWithText("Отправить").performClick()
            compose.waitForText("Жалоба отправлена")
        }
    }

    @Test
    fun blockAuthorRemovesTheirPosts() {
        TestBackend.post(me, "still here")
        // Created last, so the friend's post is the one whose menu opens. Blocking removes it, and
        // the signed-in account's own post stays.
        TestBackend.post(friend, "rude post")
        launchSignedIn().use {
            compose.waitForText("rude post")
            openMenuAndPick("Заблокировать @${friend.username}")
            compose.waitForText("Пользователь заблокирован")
            assertFalse(compose.hasText("rude post"))
            compose.onNodeWithText("still here").assertExists()
        }
    }

    @Test
    fun shareOpensShareSheetWithPostLink() {
        val id = TestBackend.post(friend, "share me")
        launchSignedIn().use {
            compose.waitForText("share me")
            openMenuAndPick("Поделиться")
            // The share sheet is started from the application context, so the application's shadow
            // records it. The chooser wraps the real send intent in EXTRA_INTENT.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            // The shared text is the server's string form followed by "post/" and the id.
            assertEquals("${TestBackend.server}post/$id", send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun storiesRowOpensAStoryAndMarksItSeen() {
        TestBackend.story(friend, "sunny morning")
        launchSignedIn().use {
            // The stories row labels the friend's story with the account's name.
            compose.waitForText("Fedor")
            compose.onNodeWithText("Fedor").performClick()
            compose.waitForText("sunny morning")
            // Marking seen reaches the backend asynchronously, so the friend's row in get_swifts
            // is polled until has_unseen is false.
            compose.waitUntil(5_000) {
                val row = TestBackend.json(TestBackend.call("get_swifts", emptyMap(), me.token))
                    .getAsJsonArray("data").first { it.asJsonObject.get("id").asLong == friend.id }
                !row.asJsonObject.get("has_unseen").asBoolean
            }
        }
    }

    // On the larger test screen Robolectric never settles a dialog that holds a text field.
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun publishStoryWithPickedImageAndCaption() {
        // Three arbitrary bytes are enough for the picker result, which only carries the file's
        // Uri.
        val image = File(app.cacheDir, "story.png").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        launchSignedIn().use { scenario ->
            compose.waitForText("Ваша история")
            compose.onNodeWithContentDescription("Добавить историю").performClick()
            compose.onNodeWithText("Фото").performClick()
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                val request = shadow.nextStartedActivityForResult
                // Answers the image request the "Фото" tap started with the file's Uri.
                shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            }
            compose.onNodeWithText("Подпись").performTextInput("my first story")
            compose.onNodeWithText("Опубликовать").performClick()
            compose.waitForText("История опубликована")
            // The row whose is_user is true belongs to the signed-in account, and its first item
            // must hold the caption typed above.
            val mine = TestBackend.json(TestBackend.call("get_swifts", emptyMap(), me.token))
                .getAsJsonArray("data").first { it.asJsonObject.get("is_user").asBoolean }.asJsonObject
            assertEquals("my first story", mine.getAsJsonArray("swift")[0].asJsonObject.get("text").asString)
            // The stories row reloads and shows the own account.
            compose.waitForText("Mira")
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }
}

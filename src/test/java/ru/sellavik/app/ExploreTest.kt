/*
 * Checks the explore screen against a shared TestBackend. It covers searching posts, people and
 * hashtags, opening a tag from a post's link, following from results, liking and bookmarking found
 * posts, and the likes, followers and following lists. Each test instance gets a word from
 * TestBackend.uniqueName, and the posts and accounts a test creates contain it, so its searches
 * match what that test set up. launch starts the app either on the feed or on a given route,
 * search moves from the feed to a results tab, and isFollowing reads the follow state straight
 * from the backend.
 */
package ru.sellavik.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
class ExploreTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SellaVikApp>()
    private val me = TestBackend.account("Mira")
    /**
     * Set once per test instance, because JUnit makes a new instance for each test.
     */
    private val word = TestBackend.uniqueName("zebra")

    /**
     * When a route is given, the app opens on another screen instead of the feed, so the wait for
     * "Лента" is skipped and the caller waits for its own screen.
     */
    private fun launch(route: String? = null): ActivityScenario<MainActivity> {
        return launchApp(me, route).also { if (route == null) compose.waitForText("Лента") }
    }

    /**
     * Opens search, types the query into the field found by its placeholder, then picks a results
     * tab.
     */
    private fun search(text: String, tab: String) {
        compose.onNodeWithText("Поиск").performClick()
        compose.onNodeWithText("Поиск по SellaVik").performTextInput(text)
        compose.onNodeWithText(tab).performClick()
    }

    /**
     * Matches the raw JSON text. The trailing comma keeps id 12 from matching inside id 123, so
     * the id field must be followed by another field.
     */
    private fun isFollowing(followee: TestBackend.Account) =
        TestBackend.call("fetch_following", mapOf("user_id" to "${me.id}"), me.token).contains("\"id\":${followee.id},")

    @Test
    fun searchFindsPostsPeopleAndHashtagsOrNothing() {
        val author = TestBackend.account("Paul")
        // The first post holds the tag #<word>s and the second holds the bare word, and both match
        // a posts search. The tags tab later lists "#" + word.lowercase() + "s", so tags are shown
        // in lower case.
        TestBackend.post(author, "first #${word}s post")
        TestBackend.post(author, "second ${word} post")
        TestBackend.account("${word}Fan")
        TestBackend.account("${word}Lover")
        launch().use {
            search(word, "Посты")
            compose.waitForText("first #${word}s post")
            compose.onNodeWithText("second ${word} post").assertExists()
            compose.onNodeWithText("Люди").performClick()
            compose.waitForText("${word}Fan")
            compose.onNodeWithText("${word}Lover").assertExists()
            compose.onNodeWithText("Хэштеги").performClick()
            compose.waitForText("#${word.lowercase()}s")
            // The search field is the only node with a set-text action. Replacing its text and
            // tapping "Искать" reruns the search on the tab already open, which then shows its
            // empty state.
            compose.onNode(hasSetTextAction()).performTextReplacement("nothing-like-it")
            compose.onNodeWithContentDescription("Искать").performClick()
            compose.waitForText("Хэштеги не найдены")
        }
    }

    @Test
    fun hashtagResultShowsItsPosts() {
        TestBackend.post(TestBackend.account("Paul"), "tagged #${word}")
        launch().use {
            search(word, "Хэштеги")
            compose.waitForText("#${word.lowercase()}")
            compose.onNodeWithText("#${word.lowercase()}").performClick()
            compose.waitForText("tagged #${word}")
        }
    }

    @Test
    fun tagInAPostOpensExploreWithIt() {
        val text = "look at #$word here"
        TestBackend.post(me, text)
        launch().use {
            compose.waitForText(text)
            // Taps the tag's link in the post's text, as a touch on it would.
            val shown = compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsProperties.Text].first()
            val link = shown.getLinkAnnotations(0, shown.length).map { it.item }
                .filterIsInstance<LinkAnnotation.Clickable>().single { it.tag == "#$word" }
            // runOnIdle runs the click on the main thread once Compose is idle, as a real tap
            // would be handled.
            compose.runOnIdle { link.linkInteractionListener!!.onClick(link) }
            // Explore opens searching the tag, and its posts tab lists the post.
            compose.waitUntil(10_000) { compose.hasText("Люди") && compose.hasText(text) }
            // The query shown is the bare word, without its "#".
            compose.onNodeWithText(word).assertExists()
        }
    }

    @Test
    fun followAndUnfollowFromPeopleResults() {
        // The account's name contains the word, so it is the result that shows "Подписаться".
        // onNodeWithText needs exactly one match, so no other result may show that button.
        val other = TestBackend.account("${word}Star")
        launch().use {
            search(word, "Люди")
            compose.waitForText("Подписаться")
            compose.onNodeWithText("Подписаться").performClick()
            compose.waitForText("Вы подписаны")
            // Checks the backend, not only the button label, after each change.
            assertTrue(isFollowing(other))
            compose.onNodeWithText("Вы подписаны").performClick()
            compose.waitForText("Подписаться")
            assertFalse(isFollowing(other))
        }
    }

    @Test
    fun likeAndBookmarkAPostInResults() {
        TestBackend.post(TestBackend.account("Paul"), "findable $word")
        launch().use {
            search(word, "Посты")
            compose.waitForText("findable $word")
            compose.onNodeWithContentDescription("Нравится").performClick()
            compose.onNodeWithContentDescription("В закладки").performClick()
            // Any node reading "1" counts, so the like count is taken as the first to show "1".
            compose.waitUntil { compose.hasText("1") }
            compose.waitUntil {
                compose.onAllNodesWithContentDescription("Убрать из закладок").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun likesFollowersAndFollowingListsFollowAndOpenProfiles() {
        val fan = TestBackend.account("Fanny")
        // The fan likes the post and follows the signed-in account through the backend before any
        // screen opens. The likes list therefore shows Fanny, and the followers list does too.
        val id = TestBackend.post(me, "liked post")
        TestBackend.call("like_post", mapOf("post_id" to "$id"), fan.token)
        TestBackend.follow(fan, me)
        // Each block launches a new scenario on its own route and closes it before the next one.
        launch("people/likes/$id").use {
            compose.waitForText("Fanny")
            compose.onNodeWithText("Оценили").assertExists()
            compose.onNodeWithText("Подписаться").performClick()
            compose.waitForText("Вы подписаны")
            assertTrue(isFollowing(fan))
        }
        launch("people/followers/${me.id}").use {
            compose.waitForText("Fanny")
            compose.onNodeWithText("Подписчики").assertExists()
        }
        // The follow made on the likes screen above is what puts Fanny in this account's following
        // list.
        launch("people/following/${me.id}").use {
            compose.waitForText("Fanny")
            compose.onNodeWithText("Fanny").performClick()
            // Leaving the "Подписки" screen after the tap is taken to mean Fanny's profile opened.
            compose.waitUntil { !compose.hasText("Подписки") }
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

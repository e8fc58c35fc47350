/*
 * Drives the profile screens of MainActivity under Robolectric against the test backend. Each test
 * seeds posts, follows, likes or bookmarks through direct TestBackend calls, then launches the app
 * signed in as `me`, either on the feed or at a profile route. It then acts on Compose semantics
 * nodes found by their Russian text or content description. Results are checked in the UI and,
 * where the UI proves too little, in the backend's raw reply. Network replies arrive
 * asynchronously, so the test polls the UI with timeouts instead of asserting at once. The
 * companion's @BeforeClass hook starts the backend before any test runs.
 */
package ru.sellavik.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.LinkAnnotation
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.isEnabled
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.sellavik.app.notifications.NotificationSync

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SellaVikApp>()
    /**
     * Accounts are made on the backend when the test instance is built, and JUnit builds one
     * instance per test method, so every test works with fresh accounts that have no posts or
     * follows.
     */
    private val me = TestBackend.account("Mira")
    private val other = TestBackend.account("Oleg")

    /**
     * With no route the app opens on the feed, so the wait is for the feed tab label "Лента". With
     * a route, the wait is for the "постов" counter label, which appears once the profile has
     * loaded.
     */
    private fun launch(route: String? = null): ActivityScenario<MainActivity> {
        return launchApp(me, route).also { compose.waitForText(if (route == null) "Лента" else "постов") }
    }

    private fun profileOf(account: TestBackend.Account) = launch("profile/${account.id}").also { compose.waitForText("@${account.username}") }

    @Test
    fun ownProfileFromTheTabShowsNameCountsAndPosts() {
        // One post by me and one follower (other follows me) make both the posts counter and the
        // followers counter read 1.
        TestBackend.post(me, "my only post")
        TestBackend.follow(other, me)
        launch().use {
            // onFirst keeps the click from failing when more than one node carries the label
            // "Профиль".
            compose.onAllNodesWithText("Профиль").onFirst().performClick()
            compose.waitForText("my only post")
            compose.onNodeWithText("@${me.username}").assertExists()
            compose.onNodeWithText("подписчиков").assertExists()
            // At least two nodes must read "1": the posts count and the followers count seeded
            // above.
            assertTrue(compose.onAllNodes(hasText("1")).fetchSemanticsNodes().size >= 2)
        }
    }

    @Test
    fun authorTapAndUsernameLinkOpenAnotherProfile() {
        // Following other puts their post in my feed and should show the followed state on their
        // profile.
        TestBackend.follow(me, other)
        TestBackend.post(other, "hi from oleg")
        TestBackend.post(me, "ask @${other.username} about it")
        launch().use {
            compose.waitForText("hi from oleg")
            compose.onAllNodesWithText("Oleg").onFirst().performClick()
            compose.waitForText("@${other.username}")
            // Since me already follows other, the button must be in its followed state, "Вы
            // подписаны", and not offer "Подписаться".
            compose.onNodeWithText("Подписаться").assertDoesNotExist()
            compose.onNodeWithText("Вы подписаны").assertExists()
            compose.onNodeWithContentDescription("Назад").performClick()
            val text = "ask @${other.username} about it"
            compose.waitForText(text)
            // Reads the AnnotatedString behind the post text, because the @mention link is an
            // annotation inside one text node and cannot be clicked as a node of its own.
            val shown = compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsProperties.Text].first()
            // single() requires exactly one clickable link in the post, the mention of other.
            val link = shown.getLinkAnnotations(0, shown.length).map { it.item }
                .filterIsInstance<LinkAnnotation.Clickable>().single()
            // Calls the link's listener on the UI thread, as a tap on the mention would, which
            // should navigate to other's profile.
            compose.runOnIdle { link.linkInteractionListener!!.onClick(link) }
            compose.waitForText("hi from oleg")
            compose.onNodeWithText("Сообщение").assertExists()
        }
    }

    @Test
    fun postsMediaAndLikesTabsShowTheirItems() {
        TestBackend.post(other, "plain words")
        // Uploads an image before publishing, so the image goes with the next post, "with a
        // picture".
        TestBackend.upload(other, "upload_post_media", "file", "image/png")
        TestBackend.post(other, "with a picture")
        val liked = TestBackend.post(me, "liked by oleg")
        // Other likes my post, so it belongs on other's likes tab.
        TestBackend.call("like_post", mapOf("post_id" to "$liked"), other.token)
        profileOf(other).use {
            compose.waitForText("with a picture")
            // Scrolls the first scrollable container down to the oldest post, then on to the tab
            // row, so that "Медиа" is on screen before it is clicked.
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("plain words"))
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Медиа"))
            compose.onNodeWithText("Медиа").performClick()
            // The media tab must keep the picture post and drop the text-only one; both conditions
            // are polled together because the list updates asynchronously.
            compose.waitUntil(5_000) { compose.hasText("with a picture") && !compose.hasText("plain words") }
            compose.onNodeWithText("Нравится").performClick()
            compose.waitForText("liked by oleg")
            // The likes tab lists only what other liked, not other's own posts.
            assertFalse(compose.hasText("with a picture"))
        }
    }

    @Test
    fun followAndUnfollowChangeButtonAndFollowerCount() {
        profileOf(other).use {
            compose.onNodeWithText("Подписаться").performClick()
            compose.waitForText("Вы подписаны")
            // Following raises other's followers count from 0 to 1.
            compose.onNodeWithText("1").assertExists()
            compose.onNodeWithText("Вы подписаны").performClick()
            compose.waitForText("Подписаться")
            // The trailing comma in the pattern keeps my id from matching a longer id that starts
            // with the same digits. For example, id 1 would otherwise match "\"id\":12".
            assertFalse(TestBackend.call("fetch_followers", mapOf("user_id" to "${other.id}"), me.token).contains("\"id\":${me.id},"))
        }
    }

    @Test
    fun followerAndFollowingCountersOpenTheirLists() {
        // Me follows other, so other's followers list has an entry to show.
        TestBackend.follow(me, other)
        profileOf(other).use {
            compose.onNodeWithText("подписчиков").performClick()
            compose.waitForText("Подписчики")
            compose.waitForText("Mira")
            // Back returns to the profile, whose following counter, "подписок", then opens the
            // following list.
            compose.onNodeWithContentDescription("Назад").performClick()
            compose.waitForText("подписок")
            compose.onNodeWithText("подписок").performClick()
            compose.waitForText("Подписки")
        }
    }

    @Test
    fun messageOpensTheChatRoute() {
        profileOf(other).use {
            compose.onNodeWithText("Сообщение").performClick()
            compose.waitForIdle()
            // Opening the chat route records the chat partner in NotificationSync, so the active
            // chat id shows the route was opened for other.
            assertEquals(other.id, NotificationSync.activeChatUserId)
        }
    }

    @Test
    fun reportTheProfileWithAReason() {
        profileOf(other).use {
            // "Ещё" is the overflow menu that holds the report and block actions.
            compose.onNodeWithContentDescription("Ещё").performClick()
            compose.onNodeWithText("Пожаловаться").performClick()
            compose.onNodeWithText("Спам").performClick()
            compose.onNodeWithText("Отправить").performClick()
            compose.waitForText("Жалоба отправлена")
        }
    }

    @Test
    fun blockTheUser() {
        // Following first lets the test check that the block removes the follow.
        TestBackend.follow(me, other)
        profileOf(other).use {
            compose.onNodeWithContentDescription("Ещё").performClick()
            compose.onNodeWithText("Заблокировать").performClick()
            compose.waitForText("Пользователь заблокирован")
            // A block ends the follow, and the profile is no longer served to the blocker.
            assertFalse(TestBackend.call("fetch_following", mapOf("user_id" to "${me.id}"), me.token).contains("\"id\":${other.id},"))
            // The 403 has to be found in the reply body. HttpURLConnection throws when reading the
            // input stream of an error status, so the reply itself must come back with a success
            // status.
            assertTrue(TestBackend.call("profile", mapOf("user_id" to "${other.id}"), me.token).contains("403"))
        }
    }

    // Real image decoding, so that the crop dialog learns the picture's size.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun changeTheCoverThenRepositionIt() {
        // A 300×200 (3:2) bitmap written as PNG; the crop values checked below follow from this
        // ratio.
        val image = File(app.cacheDir, "cover.png")
        image.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        launch().use { scenario ->
            compose.onAllNodesWithText("Профиль").onFirst().performClick()
            compose.waitForText("Сменить обложку")
            compose.onNodeWithText("Сменить обложку").performClick()
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                // Answers the image picker the activity just started with RESULT_OK and the file's
                // URI, as if the user had picked it.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            }
            // Save stays disabled until the crop dialog has decoded the image, so the test waits
            // for the enabled button.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Сохранить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Сохранить").performClick()
            compose.waitForText("Баннер обновлён")
            val first = TestBackend.json(TestBackend.call("profile", mapOf("user_id" to "${me.id}"), me.token))
                .getAsJsonObject("data").get("cover").asString
            // At 1× a 3:2 picture fills the 3:1 frame's width and is centred, so the crop is the
            // middle half of its height.
            val crop = first.substringAfter("crop=").split(",").map { it.toFloat() }
            // The values are compared as x, y, width, height within 0.01. A 3:1 frame over the
            // 300-wide image shows 100 of its 200 rows, which is a height of 0.5. Centred, those
            // rows start at (200−100)/2 = 50, which gives y 0.25. The full width gives x 0 and
            // width 1.
            listOf(0f, 0.25f, 1f, 0.5f).zip(crop).forEach { (want, got) -> assertEquals(want, got, 0.01f) }
            // Reopens the crop dialog on the saved cover so the area can be saved again.
            compose.onNodeWithText("Изменить область").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Сохранить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Сохранить").performClick()
            // The dialog closes once the server has saved the new area.
            compose.waitUntil(10_000) { !compose.hasText("Сохранить") }
        }
    }

    @Test
    fun logoutFromTheProfileReturnsToSignIn() {
        launch().use {
            compose.onAllNodesWithText("Профиль").onFirst().performClick()
            compose.waitForText("Выйти")
            compose.onNodeWithText("Выйти").performClick()
            compose.waitForText("Войти")
            // Logout must clear the stored session on the device.
            assertNull(app.sessionStore.session)
            // It must also end the session on the server, which then answers the old token with
            // 401 in its reply body.
            assertTrue(TestBackend.call("feeds", mapOf("page_size" to "15"), me.token).contains("401"))
        }
    }

    @Test
    fun bookmarksFromTheOwnProfileListAndUnbookmark() {
        val id = TestBackend.post(other, "saved for later")
        // Bookmarks other's post on the backend, so the list has one item when it opens.
        TestBackend.call("add_bookmark", mapOf("post_id" to "$id"), me.token)
        launch().use {
            // The menu drawer shows my handle first, then the bookmarks entry is clicked.
            compose.onNodeWithContentDescription("Меню").performClick()
            compose.waitForText("@${me.username}")
            compose.onNodeWithContentDescription("Закладки").performClick()
            compose.waitForText("saved for later")
            compose.onNodeWithContentDescription("Убрать из закладок").performClick()
            // Removing the only bookmark shows the empty-list message at once.
            compose.waitForText("Сохранённых публикаций пока нет")
            // The list drops the post at once; the stand-in gets the toggle a moment later.
            compose.waitUntil(10_000) { compose.waitForIdle(); !TestBackend.call("get_bookmarks", mapOf("page_size" to "15"), me.token).contains("saved for later") }
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Reading the lazy property starts the stub server once, or reuses the URL kept in a
            // system property, before any test instance creates accounts.
            TestBackend.server
        }
    }
}

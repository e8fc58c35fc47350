/*
 * Drives the post composer end to end under Robolectric. Each test signs in, opens the composer
 * from the feed through openComposer, fills it with text, picked media, a poll or a reply setting,
 * and most of them publish through publishAndReturnToFeed and then check the feed or ask the
 * backend directly. pick stands in for the system picker by answering the request the activity
 * last started for a result, so it must come right after the tap that starts the picker. The
 * companion's @BeforeClass reads TestBackend.server once before any test in the class runs.
 */
package ru.sellavik.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposePostTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SellaVikApp>()
    /**
     * JUnit builds a new instance for each test method, so this account lookup runs once per test.
     */
    private val me = TestBackend.account("Mira")

    /**
     * Waits for the feed's own-story label first, because the "Новый пост" button is only there
     * once the feed has composed; it then waits for the composer's title. The caller owns the
     * returned scenario and closes it with use.
     */
    private fun openComposer(): ActivityScenario<MainActivity> {
        return launchApp(me).also {
            compose.waitForText("Ваша история")
            compose.onNodeWithContentDescription("Новый пост").performClick()
            compose.waitForText("Новый пост")
        }
    }

    /**
     * Writes three bytes to a file in the app's cache, replacing any file of the same name, and
     * returns its file Uri for the picker result.
     */
    private fun file(name: String) = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) })

    /** Answers the picker the screen just started, as the system's document picker would. */
    private fun pick(scenario: ActivityScenario<MainActivity>, result: Intent) = scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        // Takes the oldest pending for-result request and feeds RESULT_OK with the given data back
        // to the activity.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    /**
     * Types into the field shown by its placeholder, publishes, and waits for the confirmation and
     * then for the text itself, which shows the post has reached the feed.
     */
    private fun publishAndReturnToFeed(text: String) {
        compose.onNodeWithText("Что произошло?").performTextInput(text)
        compose.onNodeWithText("Опубликовать").performClick()
        compose.waitForText("Пост опубликован")
        compose.waitForText(text)
    }

    @Test
    fun textPostShowsFirstInTheFeed() {
        TestBackend.post(me, "older post")
        openComposer().use {
            publishAndReturnToFeed("hello world")
            // A smaller top in root coordinates means higher on screen. The post just published
            // must sit above the one made before launch, so the feed is newest first.
            val first = compose.onAllNodesWithText("hello world", substring = true).fetchSemanticsNodes().first()
            val older = compose.onAllNodesWithText("older post").fetchSemanticsNodes().first()
            assertTrue(first.boundsInRoot.top < older.boundsInRoot.top)
        }
    }

    @Test
    fun twoPickedImagesOneRemovedOneIsPublished() {
        openComposer().use { scenario ->
            compose.onNodeWithContentDescription("Фото").performClick()
            pick(scenario, Intent().apply {
                // Two items in clipData model a multi-select answer. The first comes from
                // newRawUri with an empty label and the second is added after it.
                clipData = ClipData.newRawUri("", file("a.jpg")).apply { addItem(ClipData.Item(file("b.jpg"))) }
            })
            // Both previews must be composed before one of them is removed. Removing the first
            // leaves one image, so the published post shows exactly one "Изображение" node.
            compose.waitUntil { compose.onAllNodesWithContentDescription("Убрать фото").fetchSemanticsNodes().size == 2 }
            compose.onAllNodesWithContentDescription("Убрать фото").onFirst().performClick()
            publishAndReturnToFeed("one photo")
            assertEquals(1, compose.onAllNodesWithContentDescription("Изображение").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun videoPostShowsItsVideo() {
        openComposer().use { scenario ->
            compose.onNodeWithContentDescription("Видео").performClick()
            // A single video comes back through data rather than clipData.
            pick(scenario, Intent().setData(file("clip.mp4")))
            compose.waitForText("Видеофайл прикреплён")
            publishAndReturnToFeed("watch this")
            compose.onNodeWithContentDescription("Видео").assertExists()
        }
    }

    @Test
    fun pollWithThreeOptionsShowsInTheFeed() {
        openComposer().use {
            compose.onNodeWithContentDescription("Опрос").performClick()
            // One tap is enough for three options because the loop then fills "Вариант 1" to
            // "Вариант 3". The index i runs 0..2 and each placeholder number is i + 1.
            compose.onNodeWithText("+ Добавить вариант").performClick()
            listOf("Red", "Green", "Blue").forEachIndexed { i, option ->
                compose.onNodeWithText("Вариант ${i + 1}").performTextInput(option)
            }
            publishAndReturnToFeed("favourite colour?")
            listOf("Red", "Green", "Blue").forEach { compose.onNodeWithText(it).assertExists() }
        }
    }

    @Test
    fun followersOnlyReplyKeepsOthersOut() {
        val stranger = TestBackend.account("Stas")
        openComposer().use {
            compose.onNodeWithText("Отвечать могут: все").performClick()
            compose.onNodeWithText("👥 Только подписчики").performClick()
            compose.onNodeWithText("Отвечать могут: только подписчики").assertExists()
            publishAndReturnToFeed("followers only")
            // Takes the id of item 0 on the first page of the signed-in account's own feed, which
            // is the post just published. It then asks for the thread as the stranger, who does
            // not follow that account, and expects can_reply to be false.
            val id = TestBackend.json(TestBackend.call("feeds", mapOf("page_size" to "15"), me.token))
                .getAsJsonObject("data").getAsJsonArray("feeds")[0].asJsonObject.get("id").asString
            val seen = TestBackend.json(TestBackend.call("thread_data", mapOf("thread_id" to id), stranger.token))
            assertFalse(seen.getAsJsonObject("data").get("can_reply").asBoolean)
        }
    }

    @Test
    fun emptyPostIsRefused() {
        openComposer().use {
            compose.onNodeWithText("Опубликовать").assertIsNotEnabled()
            // Text made only of spaces must leave publishing disabled, the same as an empty field.
            compose.onNodeWithText("Что произошло?").performTextInput("   ")
            compose.onNodeWithText("Опубликовать").assertIsNotEnabled()
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Reading the property forces TestBackend to be set up before the first test.
            TestBackend.server
        }
    }
}

/*
 * Tests the chat list and single conversations end to end under Robolectric. Messages are seeded
 * and read back through TestBackend calls made with either account's token. The app is launched
 * signed in as me, sometimes straight at a route, and each test asserts on both the UI and the
 * conversation the backend stores. Timed work is driven by tick, which idles the main looper,
 * rather than by real waiting. Some tests add a microphone shadow or a small-screen qualifier
 * through Config.
 */
package ru.sellavik.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.sellavik.app.notifications.NotificationSync
import ru.sellavik.stub.RecordingMicrophone

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SellaVikApp>()
    /**
     * JUnit builds a new instance for each test, so TestBackend.account is called again for every
     * test.
     */
    private val me = TestBackend.account("Mira")
    private val peer = TestBackend.account("Petr")

    /**
     * Sends a text from one account to another through send_message with the sender's token. The
     * recipient id is passed as a string.
     */
    private fun say(from: TestBackend.Account, to: TestBackend.Account, text: String) =
        TestBackend.call("send_message", mapOf("user_id" to "${to.id}", "type" to "text", "message" to text), from.token)

    /** The conversation as the stand-in holds it, seen from [viewer]. */
    private fun conversation(viewer: TestBackend.Account, other: TestBackend.Account) =
        TestBackend.json(TestBackend.call("get_messages", mapOf("user_id" to "${other.id}"), viewer.token)).getAsJsonArray("data")

    /**
     * Opens the app as me on peer's chat route, then waits for the title "Petr" before handing the
     * scenario back.
     */
    private fun openChat() = launchApp(me, "chat/${peer.id}?name=Petr").also { compose.waitForText("Petr") }

    /**
     * idleFor runs the looper's tasks as if the given seconds had passed, so delayed work fires
     * without real waiting. waitForIdle then lets Compose settle.
     */
    private fun tick(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    @Test
    fun listShowsLastMessageAndUnreadCountAndTheTabBadge() {
        say(peer, me, "first")
        say(peer, me, "second")
        // With the live service off, the unread count has to appear through the loop below, which
        // advances time 10 s per check.
        NotificationSync.setLiveServiceEnabled(app, false)
        launchApp(me).use {
            // This counts unmerged "2" nodes. The count is one while only the tab badge shows it,
            // and two once the chat row's unread count is also on screen.
            val twos = { compose.onAllNodesWithText("2", useUnmergedTree = true).fetchSemanticsNodes().size }
            compose.waitUntil(10_000) { tick(10); twos() == 1 }
            compose.onNodeWithText("Чаты").performClick()
            compose.waitForText("second")
            compose.onNodeWithText("@${peer.username}").assertExists()
            // The row's count beside the tab's badge.
            assertEquals(2, twos())
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun newChatStartsFromAPeopleSearch() {
        launchApp(me, "chats").use {
            compose.waitForText("Личных сообщений пока нет")
            compose.onNodeWithContentDescription("Новый диалог").performClick()
            compose.onNodeWithText("Имя или @username").performTextInput(peer.username)
            // Each check advances 1 s until the search result with peer's @username appears.
            compose.waitUntil(10_000) { tick(1); compose.hasText("@${peer.username}") }
            compose.onNodeWithText("Petr").performClick()
            compose.waitForText("Начните диалог первым")
            compose.onNodeWithText("Petr").assertExists()
        }
    }

    @Test
    fun openingAChatFromTheListShowsItAndMarksItRead() {
        say(peer, me, "hello there")
        launchApp(me, "chats").use {
            compose.waitForText("hello there")
            compose.onNodeWithText("Petr").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Назад")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForText("hello there")
            // Reads new_messages of the first chat as me from get_chats. The chat counts as read
            // when this reaches "0".
            val unread = { TestBackend.json(TestBackend.call("get_chats", emptyMap(), me.token)).getAsJsonArray("data")[0].asJsonObject.get("new_messages").asString }
            compose.waitUntil(10_000) { compose.waitForIdle(); unread() == "0" }
        }
    }

    @Test
    fun textIsSentButBlankInputOffersNoSendButton() {
        openChat().use {
            compose.waitForText("Начните диалог первым")
            // Three spaces count as blank input, so no send button may exist and the voice button
            // is offered instead.
            compose.onNodeWithText("Сообщение").performTextInput("   ")
            assertFalse(compose.onAllNodes(hasContentDescription("Отправить")).fetchSemanticsNodes().isNotEmpty())
            compose.onNodeWithContentDescription("Голосовое сообщение").assertExists()
            // The field is found again by its current text "   ", and the new text is typed into
            // it.
            compose.onNodeWithText("   ").performTextInput("hi Petr")
            compose.onNodeWithContentDescription("Отправить").performClick()
            // This reads peer's side of the conversation, so it only passes once the message is
            // stored on the backend.
            compose.waitUntil(10_000) { compose.waitForIdle(); conversation(peer, me).size() == 1 }
            compose.waitForText("hi Petr")
        }
        // This check runs after the scenario closes, against the backend's copy.
        assertEquals("hi Petr", conversation(peer, me)[0].asJsonObject.get("message").asString)
    }

    @Test
    fun pickedImageIsSentAsAMessage() {
        // The file holds only three bytes, because the test checks just the stored media_type.
        val image = File(app.cacheDir, "chat.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        openChat().use { scenario ->
            compose.waitForText("Начните диалог первым")
            compose.onNodeWithContentDescription("Прикрепить фото").performClick()
            // No picker runs under Robolectric. The test takes the intent the screen started and
            // returns RESULT_OK with the file's Uri as data.
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            }
            compose.waitUntil(10_000) { compose.waitForIdle(); !compose.hasText("Начните диалог первым") }
        }
        assertEquals("image", conversation(peer, me)[0].asJsonObject.get("media_type").asString)
    }

    @Test
    @Config(shadows = [RecordingMicrophone::class])
    fun voiceMessageIsRecordedSentAndPlayed() {
        // The permission is granted in advance so recording starts without a prompt, and
        // RecordingMicrophone from Config stands in for the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat().use {
            compose.waitForText("Начните диалог первым")
            compose.onNodeWithContentDescription("Голосовое сообщение").performClick()
            compose.waitForText("0:00")
            compose.onNodeWithContentDescription("Остановить запись").performClick()
            compose.onNodeWithContentDescription("Отправить голосовое").performClick()
            compose.waitUntil(10_000) { compose.waitForIdle(); !compose.hasText("Начните диалог первым") }
            compose.onNodeWithContentDescription("Воспроизвести").performClick()
            // The speed label reads 1x first, and one tap turns it to 1.5x.
            compose.waitForText("1x")
            compose.onNodeWithText("1x").performClick()
            compose.waitForText("1.5x")
        }
        assertEquals("audio", conversation(peer, me)[0].asJsonObject.get("media_type").asString)
    }

    @Test
    fun scrollingToTheTopLoadsOlderMessages() {
        (1..35).forEach { say(peer, me, "line $it") }
        openChat().use {
            compose.waitForText("line 35")
            assertFalse(compose.hasText("line 5"))
            compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
            compose.waitUntil(10_000) { compose.waitForIdle(); compose.hasText("line 5") }
            // A poll brings the newest page with a new message; the older history stays merged in.
            say(peer, me, "line 36")
            val list = { compose.onAllNodes(hasScrollToNodeAction()).onFirst() }
            // runCatching retries the scroll each tick until the newly sent line exists in the
            // list.
            compose.waitUntil(10_000) { tick(1); runCatching { list().performScrollToNode(hasText("line 36")) }.isSuccess }
            list().performScrollToNode(hasText("line 1"))
        }
    }

    @Test
    fun ownMessageIsDeletedAfterConfirming() {
        say(me, peer, "oops")
        openChat().use {
            compose.waitForText("oops")
            // A long press through the semantics action opens the delete confirmation.
            compose.onNodeWithText("oops").performSemanticsAction(SemanticsActions.OnLongClick)
            compose.onNodeWithText("Удалить сообщение?").assertExists()
            compose.onNodeWithText("Удалить").performClick()
            compose.waitForText("Начните диалог первым")
        }
        // peer's view is empty too, so the delete reached the backend and not just the local list.
        assertEquals(0, conversation(peer, me).size())
    }

    @Test
    fun clearingTheChatEmptiesIt() {
        say(me, peer, "one")
        say(peer, me, "two")
        openChat().use {
            compose.waitForText("two")
            compose.onNodeWithContentDescription("Ещё").performClick()
            compose.onNodeWithText("Очистить чат").performClick()
            // Only me's side of the conversation is checked after clearing.
            compose.waitUntil(10_000) { compose.waitForIdle(); conversation(me, peer).size() == 0 }
        }
    }

    @Test
    fun chatTitleOpensThePeersProfile() {
        openChat().use {
            // Tapping the chat title leads to a screen that shows peer's @username.
            compose.onNodeWithText("Petr").performClick()
            compose.waitForText("@${peer.username}")
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Reading TestBackend.server here makes it exist before the first test of the class
            // runs.
            TestBackend.server
        }
    }
}

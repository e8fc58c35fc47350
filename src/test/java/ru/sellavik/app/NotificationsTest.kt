/*
 * Tests the notifications screen and the background notification poll against TestBackend. Events
 * are created through backend calls as a second account: likes, replies, follows, mentions, follow
 * requests to a private account, and chat messages. The UI tests open the "notifications" route
 * and check labels and where a tap leads. The last test drives NotificationSync by advancing the
 * main looper and reads the posted notifications through NotificationManager's shadow. It checks
 * which routes those notifications carry in their "open_route" extra and that tapping one opens
 * its chat.
 */
package ru.sellavik.app

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import ru.sellavik.app.notifications.NotificationSync

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SellaVikApp>()
    private val me = TestBackend.account("Mira")
    private val fan = TestBackend.account("Fedor")

    /**
     * Opens straight on the notifications route and waits for the screen's title.
     */
    private fun openNotifications() = launchApp(me, "notifications").also { compose.waitForText("Уведомления") }

    @Test
    fun likesRepliesAndFollowsAreListedWithTheirLabels() {
        val id = TestBackend.post(me, "my thoughts")
        TestBackend.call("like_post", mapOf("post_id" to "$id"), fan.token)
        // replyTo makes this post a reply to the signed-in account's post, so it shows as a reply
        // event.
        TestBackend.post(fan, "agreed", replyTo = id)
        TestBackend.follow(fan, me)
        openNotifications().use {
            compose.waitForText("Fedor оценил(а) ваш пост")
            compose.onNodeWithText("Fedor ответил(а) на ваш пост").assertExists()
            compose.onNodeWithText("Fedor подписался(-ась) на вас").assertExists()
        }
    }

    @Test
    fun mentionsTabListsPostsNamingTheUser() {
        TestBackend.post(fan, "hello @${me.username}!")
        openNotifications().use {
            // The mention is not in the main list, which is still empty, and only the mentions tab
            // shows it.
            compose.waitForText("Уведомлений пока нет")
            compose.onNodeWithText("Упоминания").performClick()
            compose.waitForText("Fedor упомянул(а) вас")
        }
    }

    @Test
    fun likeEventOpensThePostAndFollowEventTheProfile() {
        val id = TestBackend.post(me, "liked thought")
        TestBackend.call("like_post", mapOf("post_id" to "$id"), fan.token)
        TestBackend.follow(fan, me)
        openNotifications().use {
            compose.waitForText("Fedor оценил(а) ваш пост")
            compose.onNodeWithText("Fedor оценил(а) ваш пост").performClick()
            // "Ответы (0)" is taken as the post's thread screen, which shows the liked post.
            compose.waitForText("Ответы (0)")
            compose.onNodeWithText("liked thought").assertExists()
        }
        openNotifications().use {
            compose.waitForText("Fedor подписался(-ась) на вас")
            compose.onNodeWithText("Fedor подписался(-ась) на вас").performClick()
            // The follower's @username shows once the follower's profile has opened.
            compose.waitForText("@${fan.username}")
        }
    }

    @Test
    fun privateAccountAcceptsOneRequestAndIgnoresAnother() {
        val other = TestBackend.account("Olga")
        // With follow_privacy set to followers, both follows arrive as pending requests, which is
        // why the count reads 2.
        TestBackend.call("account_settings", mapOf("action" to "save_privacy", "follow_privacy" to "followers"), me.token)
        TestBackend.follow(fan, me)
        TestBackend.follow(other, me)
        openNotifications().use {
            compose.waitForText("Заявки на подписку (2)")
            compose.onAllNodesWithText("Принять").onFirst().performClick()
            compose.waitForText("Заявка принята")
            // After one request is accepted, exactly one "Отклонить" button is left, which is what
            // onNodeWithText needs.
            compose.onNodeWithText("Отклонить").performClick()
            compose.waitUntil(5_000) { !compose.hasText("Заявки на подписку", substring = true) }
        }
        val followers = TestBackend.call("fetch_followers", mapOf("user_id" to "${me.id}"), me.token)
        // The trailing comma keeps an id from matching inside a longer one. Exactly one of the two
        // requesters must end up as a follower.
        assertEquals(1, Regex("\"id\":(${fan.id}|${other.id}),").findAll(followers).count())
    }

    @Test
    fun backgroundPollNotifiesNewEventsAndMessagesButNotTheOpenChat() {
        val chatter = TestBackend.account("Chris")
        // Grants the notification permission so posting is allowed. Turns the live service off, so
        // notifications come from the poll this test drives.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationSync.setLiveServiceEnabled(app, false)
        val manager = app.getSystemService(NotificationManager::class.java)
        // Each call moves the main looper ten seconds ahead of fake time and then lets Compose
        // settle.
        val poll = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); compose.waitForIdle() }
        // The first poll only notes the newest event, so that older ones are not announced.
        TestBackend.follow(fan, me)
        // Opening on the chatter's chat makes that chat the open one, so the chatter's message
        // must not produce a notification.
        launchApp(me, "chat/${chatter.id}?name=Chris").use { scenario ->
            compose.waitForIdle()
            poll()
            val id = TestBackend.post(me, "fresh")
            TestBackend.call("like_post", mapOf("post_id" to "$id"), fan.token)
            TestBackend.call("send_message", mapOf("user_id" to "${me.id}", "type" to "text", "message" to "hi there"), fan.token)
            TestBackend.call("send_message", mapOf("user_id" to "${me.id}", "type" to "text", "message" to "in the open chat"), chatter.token)
            // Polls for up to 20 seconds until two notifications exist: one for the like and one
            // for the fan's message.
            compose.waitUntil(20_000) { poll(); shadowOf(manager).allNotifications.size >= 2 }
            val routes = shadowOf(manager).allNotifications.map {
                // Each notification's PendingIntent keeps the intent it will send, and the route
                // is read from its extra.
                shadowOf(it.contentIntent).savedIntent.getStringExtra("open_route")
            }
            assertTrue(routes.containsAll(listOf("notifications", "chat/${fan.id}")))
            assertTrue("chat/${chatter.id}" !in routes)
        }
        // Tapping the chat notification opens that chat.
        NotificationSync.activeChatUserId = null
        // Only the fan's chat has a notification, so this picks that one.
        val tap = shadowOf(manager).allNotifications.first { "chat/" in shadowOf(it.contentIntent).savedIntent.getStringExtra("open_route")!! }
        ActivityScenario.launch<MainActivity>(shadowOf(tap.contentIntent).savedIntent).use {
            // NotificationSync.activeChatUserId reading the fan's id is taken as that chat being
            // open.
            compose.waitUntil(5_000) { compose.waitForIdle(); NotificationSync.activeChatUserId == fan.id }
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

/*
 * Exercises each settings section of MainActivity under Robolectric. Every test signs in as a
 * fresh account and opens the settings route at one section through openSection. It then edits
 * fields through Compose nodes and saves, and waitSaved polls the backend's account_settings reply
 * until the change is stored. Some tests check effects beyond the stored values, such as login
 * with a changed password, a follow becoming a request, or a cleared session after logout. File
 * pickers are answered by pick through Robolectric's shadow of the activity, so a test must
 * trigger a picker before calling it. The companion starts the backend before any test runs.
 */
package ru.sellavik.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.io.File
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.sellavik.app.notifications.NotificationSync

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SellaVikApp>()
    /**
     * A new account per test instance, registered with the password "pw" that signsIn and the
     * password tests rely on.
     */
    private val me = TestBackend.account("Mira")

    /** The account's settings as the stand-in holds them. */
    private fun saved(): JsonObject =
        TestBackend.json(TestBackend.call("account_settings", emptyMap(), me.token)).getAsJsonObject("data")

    /**
     * Each poll lets the UI settle first, so a pending save can go out, then fetches the settings
     * again. The wait fails if check stays false for 10 seconds.
     */
    private fun waitSaved(check: (JsonObject) -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check(saved()) }

    /** Opens settings at one section. */
    private fun openSection(title: String): ActivityScenario<MainActivity> = launchApp(me, "settings").also {
        // The section list must have loaded before its title can be clicked.
        compose.waitForText(title)
        click(title)
    }

    /**
     * performScrollTo brings the node into view before the click, for rows below the visible part
     * of a scrolling list.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        // Takes the activity request started last, which must be a picker opened by the test, and
        // completes it with RESULT_OK and the file's URI.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun signsIn(password: String) =
        TestBackend.call("login", mapOf("email" to "${me.username}@mail.example", "password" to password)).contains("auth_token")

    @Test
    fun settingsOpenFromTheOwnProfileWithTheSavedValues() {
        // Writes the profile on the backend first, so the form has to show saved values and not
        // typed ones.
        TestBackend.call("account_settings", mapOf("action" to "save_profile", "username" to me.username, "first_name" to "Mira", "about" to "tea lover"), me.token)
        // Starting at my_profile checks that settings are reachable from the own profile.
        launchApp(me, "my_profile").use {
            compose.waitForText("Настройки")
            compose.onNodeWithText("Настройки").performClick()
            compose.waitForText("Профиль и основное")
            compose.onNodeWithText("Профиль и основное").performClick()
            compose.waitForText("tea lover")
        }
    }

    @Test
    fun savedProfileFieldsShowOnTheProfile() {
        openSection("Профиль и основное").use {
            compose.onNodeWithText("О себе").performTextReplacement("Loves hiking")
            compose.onNodeWithText("Фамилия").performTextReplacement("Lake")
            click("Сохранить")
            // Waits for the backend copy before the scenario closes, so the second launch reads
            // the saved data.
            waitSaved { it.get("about").asString == "Loves hiking" }
        }
        launchApp(me, "my_profile").use {
            compose.waitForText("Loves hiking")
            // The profile shows the first name and the new last name joined by a space.
            compose.onNodeWithText("Mira Lake").assertExists()
        }
    }

    @Test
    fun avatarIsChanged() {
        // A three-byte file in the app cache is what the avatar picker returns.
        val image = File(app.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        openSection("Профиль и основное").use { scenario ->
            click("Сменить аватар")
            pick(scenario, image)
            waitSaved { it.get("avatar").asString.isNotBlank() }
            // Besides the backend, the session kept on the device must pick up the new avatar URL.
            // The session must not be null here.
            compose.waitUntil(10_000) { compose.waitForIdle(); app.sessionStore.session!!.avatar.isNotBlank() }
        }
    }

    // Real image decoding, so that the crop dialog learns the picture's size.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun coverIsChangedThenRepositioned() {
        // A small PNG kept as Base64 is decoded and written to the cache as the picked cover.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")
        val image = File(app.cacheDir, "cover.png").apply { writeBytes(png) }
        // Matches only the Save button inside a dialog, because the section's own form also has
        // one.
        val dialogSave = hasText("Сохранить") and hasAnyAncestor(isDialog())
        val saveEnabled = { compose.onAllNodes(dialogSave and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        openSection("Профиль и основное").use { scenario ->
            click("Сменить обложку")
            pick(scenario, image)
            compose.waitUntil(10_000) { saveEnabled() }
            compose.onNode(dialogSave).performClick()
            waitSaved { it.get("cover").asString.isNotBlank() }
            // After the crop dialog closes only the form's Save remains, so a count of 1 marks the
            // dialog as gone.
            val saveButtons = { compose.onAllNodesWithText("Сохранить").fetchSemanticsNodes().size }
            compose.waitUntil(10_000) { saveButtons() == 1 }
            click("Изменить область")
            // Two Save buttons mean the crop dialog is open again, and its button enables once the
            // image is ready.
            compose.waitUntil(10_000) { saveButtons() == 2 && saveEnabled() }
            compose.onNode(dialogSave).performClick()
            // The dialog closes once the stand-in has the new area.
            compose.waitUntil(10_000) { compose.waitForIdle(); saveButtons() == 1 }
        }
    }

    @Test
    fun countryAndCityArePickedFromASearch() {
        openSection("Город и страна").use {
            // Country options come from the backend, so the test waits for them to load.
            compose.waitForText("Беларусь")
            click("Беларусь")
            compose.onNodeWithText("Поиск города").performTextInput("гом")
            // Each poll advances the paused main looper by one second, so that delayed search work
            // runs before the result list is checked.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); compose.hasText("Гомель") }
            // The typed query filters the city list, so a city that does not match is absent.
            assertFalse(compose.hasText("Минск"))
            click("Гомель")
            click("Сохранить")
            waitSaved { it.get("city").asString == "Гомель" }
        }
        // The country is stored as an id and checked after the scenario has closed.
        assertEquals(2, saved().get("country_id").asInt)
    }

    @Test
    fun socialLinksAreSaved() {
        openSection("Социальные сети").use {
            compose.onNodeWithText("Instagram").performTextReplacement("insta_mira")
            click("Сохранить")
            // Gson's get returns null for a missing key, so ?.asString yields null and the wait
            // keeps polling instead of throwing.
            waitSaved { it.getAsJsonObject("social").get("instagram")?.asString == "insta_mira" }
        }
    }

    @Test
    fun languageIsChanged() {
        openSection("Язык интерфейса").use {
            compose.waitForText("English")
            click("English")
            // The language is stored as a lowercase name, not as the label shown.
            waitSaved { it.get("language").asString == "english" }
        }
    }

    @Test
    fun privacySaveMakesAFollowARequest() {
        val fan = TestBackend.account("Fedor")
        openSection("Приватность").use {
            // The second row of audiences is the follow setting.
            compose.onAllNodesWithText("Подписчики")[1].performScrollTo().performClick()
            click("Сохранить")
            // Once the follow setting is stored as "followers", a new follower should produce a
            // request instead of a follow.
            waitSaved { it.getAsJsonObject("privacy").get("follow_privacy").asString == "followers" }
        }
        TestBackend.follow(fan, me)
        // The username is matched in quotes, so it has to be a whole JSON string value in the
        // request list.
        assertTrue(TestBackend.call("follow_requests", emptyMap(), me.token).contains("\"${fan.username}\""))
    }

    @Test
    fun blockedUserIsUnblocked() {
        val pest = TestBackend.account("Pavel")
        // Blocks on the backend before opening, so the blocked list starts with one entry.
        TestBackend.call("block_user", mapOf("user_id" to "${pest.id}"), me.token)
        openSection("Заблокированные").use {
            compose.waitForText("Разблокировать")
            click("Разблокировать")
            // The backend's blocked list must be empty, and then the UI's empty message must show.
            waitSaved { it.getAsJsonArray("blocked_users").size() == 0 }
            compose.waitForText("Список пуст")
        }
    }

    @Test
    fun siteAndEmailNotificationsAreSavedSeparately() {
        openSection("Уведомления на сайте").use {
            // The toggle at index 4 in the site section is the one whose save turns "reply" off.
            // The index depends on the row order.
            compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
            click("Сохранить")
            waitSaved { it.getAsJsonObject("notifs").get("reply")?.asBoolean == false }
            // The save returns to the section list.
            compose.waitForText("Email-уведомления")
            click("Email-уведомления")
            // The toggle at index 5 in the e-mail section turns "repost" off.
            compose.onAllNodes(isToggleable())[5].performScrollTo().performClick()
            click("Сохранить")
            waitSaved { it.getAsJsonObject("enotifs").get("repost")?.asBoolean == false }
        }
        // Each save must change only its own group: "repost" stays on for site notifications and
        // "reply" stays on for e-mail.
        val saved = saved()
        assertTrue(saved.getAsJsonObject("notifs").get("repost").asBoolean)
        assertTrue(saved.getAsJsonObject("enotifs").get("reply").asBoolean)
    }

    @Test
    fun phoneNotificationsAreTurnedOffAndOn() {
        openSection("Push на телефоне").use {
            compose.waitForText("Уведомления о сообщениях")
            // The second toggle controls message notifications. Its state is read back through
            // NotificationSync, and clicking twice must restore it.
            compose.onAllNodes(isToggleable())[1].performClick()
            compose.waitForIdle()
            assertFalse(NotificationSync.isMessageNotificationsEnabled(app))
            compose.onAllNodes(isToggleable())[1].performClick()
            compose.waitForIdle()
            assertTrue(NotificationSync.isMessageNotificationsEnabled(app))
        }
    }

    @Test
    fun verificationIsRequestedWithAVideo() {
        // Four bytes in the cache serve as the file the video picker returns.
        val video = File(app.cacheDir, "me.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
        openSection("Верификация аккаунта").use { scenario ->
            compose.onNodeWithText("Полное имя").performTextInput("Mira Lake")
            click("Выбрать видео")
            pick(scenario, video)
            click("Отправить заявку")
            compose.waitForText("Заявка на верификацию рассматривается")
        }
        // After the request, the backend's verified field reads the string "2".
        assertEquals("2", saved().get("verified").asString)
    }

    @Test
    fun monetizationIsSavedWithAPrice() {
        openSection("Монетизация контента").use {
            // The first toggle turns monetization on, which the backend stores as "Y" together
            // with the price.
            compose.onAllNodes(isToggleable())[0].performClick()
            compose.onNodeWithText("Цена подписки").performTextReplacement("150")
            click("Сохранить")
            waitSaved { it.get("cont_monetization").asString == "Y" }
        }
        assertEquals("150", saved().get("subscription_price").asString)
    }

    @Test
    fun passwordChangeNeedsTheOldPassword() {
        openSection("Пароль и удаление").use {
            // A wrong current password must be refused with an error message and leave the
            // password unchanged.
            compose.onNodeWithText("Текущий пароль").performTextInput("wrong")
            compose.onNodeWithText("Новый пароль").performTextInput("fresh")
            click("Сменить пароль")
            compose.waitForText("Неверный текущий пароль")
            // "pw" is the password every TestBackend account is registered with.
            compose.onNodeWithText("Текущий пароль").performTextReplacement("pw")
            click("Сменить пароль")
            // Polls login with the new password until the change has reached the backend.
            compose.waitUntil(10_000) { compose.waitForIdle(); signsIn("fresh") }
        }
        assertFalse(signsIn("pw"))
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun accountIsDeletedWithItsPassword() {
        openSection("Пароль и удаление").use {
            click("Удалить аккаунт")
            compose.onNodeWithText("Пароль").performTextInput("nope")
            compose.onNodeWithText("Удалить").performClick()
            compose.waitForText("Неверный пароль")
            // A refused deletion must leave the account able to sign in.
            assertTrue(signsIn("pw"))
            compose.onNodeWithText("Пароль").performTextReplacement("pw")
            compose.onNodeWithText("Удалить").performClick()
            // The app is signed out once the account is deleted, so the sign-in screen with its
            // "Создать аккаунт" link shows.
            compose.waitForText("Создать аккаунт")
        }
        assertFalse(signsIn("pw"))
    }

    @Test
    fun logOutReturnsToSignIn() {
        launchApp(me, "settings").use {
            compose.waitForText("Выйти")
            click("Выйти")
            compose.waitForText("Создать аккаунт")
        }
        // Logout from settings must clear the stored session.
        assertEquals(null, app.sessionStore.session)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Reading the lazy property starts the stub server, or reuses the running one, before
            // any test creates accounts.
            TestBackend.server
        }
    }
}

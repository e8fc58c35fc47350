/*
 * Drives sign-up, sign-in, a failed sign-in and a password reset through MainActivity's screens
 * under Robolectric, against the test backend started once for the class. Each test builds a fresh
 * email with TestBackend.uniqueName, so accounts from different tests don't meet. Tests that need
 * an existing account register it through TestBackend before launching. The checks cover both the
 * visible text and the session held in the app's sessionStore, which the first test also reads
 * after a second launch.
 */
package ru.sellavik.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SellaVikApp>()

    /**
     * Fields are found by their labels, and performScrollTo brings the button into view before the
     * click.
     */
    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performScrollTo().performClick()
    }

    @Test
    fun signUpLandsInShellAndTheStoredSessionOpensItOnTheNextStart() {
        val email = TestBackend.uniqueName("new") + "@mail.example"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Создать аккаунт").performClick()
            compose.onNodeWithText("Имя").performTextInput("Вера")
            compose.onNodeWithText("Имя пользователя").performTextInput(TestBackend.uniqueName("vera"))
            compose.onNodeWithText("Email").performTextInput(email)
            compose.onNodeWithText("Пароль").performTextInput("secret1")
            compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
            // The "Лента" tab text marks the moment the shell has replaced the auth screens.
            compose.waitForText("Лента")
            assertEquals(email, app.sessionStore.session?.email)
        }
        // Started again: the stored session opens the shell with no sign-in.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            // After a second launch there must be no sign-in button, and the shell's "Чаты" tab
            // must be present.
            assertFalse(compose.hasText("Войти"))
            compose.onNodeWithText("Чаты").assertExists()
        }
    }

    @Test
    fun signInFromFreshInstallOpensShell() {
        val email = TestBackend.uniqueName("old") + "@mail.example"
        // The account is made through the backend, so the app sees it only through sign-in, and
        // the session's fullName must come from firstName.
        TestBackend.register(email, "pass123", firstName = "Олег")
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn(email, "pass123")
            compose.waitForText("Лента")
            assertEquals("Олег", app.sessionStore.session?.fullName)
        }
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStaysOnSignIn() {
        val email = TestBackend.uniqueName("wrong") + "@mail.example"
        TestBackend.register(email, "right-one")
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn(email, "wrong-one")
            // The expected text is the server's error message, so this checks that it reaches the
            // screen, while the session stays null.
            compose.waitForText("Неверный email или пароль")
            compose.onNodeWithText("Войти").assertExists()
            assertNull(app.sessionStore.session)
        }
    }

    @Test
    fun resetPasswordShowsServerMessage() {
        val email = TestBackend.uniqueName("reset") + "@mail.example"
        TestBackend.register(email, "forgotten")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Забыли пароль?").performClick()
            compose.onNodeWithText("Email").performTextInput(email)
            compose.onNodeWithText("Сбросить пароль").performScrollTo().performClick()
            // The expected message includes the entered email, so it must come back from the
            // server for that exact address.
            compose.waitForText("Ссылка для сброса пароля отправлена на $email")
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

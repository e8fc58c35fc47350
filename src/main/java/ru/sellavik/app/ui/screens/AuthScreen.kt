/*
 * The sign-in screen the root shows while there is no session. It has three modes: sign in
 * (e-mail and password), sign up (name, username, e-mail and password; signing up also signs in)
 * and password reset (e-mail; the server's answer is shown under the form). A successful sign-in
 * or sign-up hands the stored session to onSuccess; every repository failure goes to onError.
 */
package ru.sellavik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.sellavik.app.data.SavedSession
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.ui.theme.BrandBlue

private enum class AuthMode { LOGIN, SIGNUP, RESET }

@Composable
fun AuthScreen(
    repository: SellaVikRepository,
    onSuccess: (SavedSession) -> Unit,
    onError: (String) -> Unit
) {
    var mode by remember { mutableStateOf(AuthMode.LOGIN) }
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var resetMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun submit() {
        isLoading = true
        scope.launch {
            when (mode) {
                AuthMode.LOGIN -> repository.login(email, password)
                    .onSuccess(onSuccess)
                    .onFailure { onError(it.message ?: "Не удалось войти") }
                AuthMode.SIGNUP -> repository.signup(firstName, lastName, username, email, password)
                    .onSuccess(onSuccess)
                    .onFailure { onError(it.message ?: "Не удалось зарегистрироваться") }
                AuthMode.RESET -> repository.resetPassword(email)
                    .onSuccess { resetMessage = it }
                    .onFailure { onError(it.message ?: "Не удалось сбросить пароль") }
            }
            isLoading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "sellavik",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = BrandBlue
        )
        Text(
            text = when (mode) {
                AuthMode.LOGIN -> "Вход"
                AuthMode.SIGNUP -> "Регистрация"
                AuthMode.RESET -> "Восстановление пароля"
            },
            style = MaterialTheme.typography.titleLarge
        )
        if (mode == AuthMode.SIGNUP) {
            OutlinedTextField(firstName, { firstName = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
            OutlinedTextField(lastName, { lastName = it }, Modifier.fillMaxWidth(), label = { Text("Фамилия") }, singleLine = true)
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Имя пользователя") }, singleLine = true)
        }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        if (mode != AuthMode.RESET) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Пароль") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
        }
        resetMessage?.takeIf { mode == AuthMode.RESET }?.let { Text(it, color = BrandBlue) }
        if (isLoading) {
            CircularProgressIndicator()
        } else {
            Button(onClick = { submit() }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    when (mode) {
                        AuthMode.LOGIN -> "Войти"
                        AuthMode.SIGNUP -> "Зарегистрироваться"
                        AuthMode.RESET -> "Сбросить пароль"
                    }
                )
            }
        }
        if (mode != AuthMode.LOGIN) {
            TextButton(onClick = { mode = AuthMode.LOGIN }) { Text("Уже есть аккаунт? Войти") }
        }
        if (mode != AuthMode.SIGNUP) {
            TextButton(onClick = { mode = AuthMode.SIGNUP }) { Text("Создать аккаунт") }
        }
        if (mode != AuthMode.RESET) {
            TextButton(onClick = { mode = AuthMode.RESET }) { Text("Забыли пароль?") }
        }
    }
}

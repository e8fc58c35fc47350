/*
 * Lists the settings screen's sections, each carrying its Russian display title; HOME holds the
 * general settings heading, and the others title the individual pages.
 */
package ru.sellavik.app.ui.screens

internal enum class SettingsSection(val title: String) {
    HOME("Настройки"),
    PROFILE("Профиль и основное"),
    LOCATION("Город и страна"),
    SOCIAL("Социальные сети"),
    LANGUAGE("Язык интерфейса"),
    PRIVACY("Приватность"),
    BLOCKED("Заблокированные"),
    PUSH("Push на телефоне"),
    SITE_NOTIFS("Уведомления на сайте"),
    EMAIL_NOTIFS("Email-уведомления"),
    VERIFICATION("Верификация аккаунта"),
    MONETIZATION("Монетизация контента"),
    SECURITY("Пароль и удаление")
}

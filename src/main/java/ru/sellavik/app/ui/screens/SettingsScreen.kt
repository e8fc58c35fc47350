/*
 * The account settings: a home list of sections and one page per section. The settings load once
 * into data; each page edits its own copy of its values and saves through its handler, which
 * writes the saved values back into data and returns to HOME. Pickers hand an avatar to the
 * upload, a cover to the crop dialog and a video to the verification request.
 */
package ru.sellavik.app.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.sellavik.app.data.AccountPrivacySettings
import ru.sellavik.app.data.FullAccountSettings
import ru.sellavik.app.data.NotifPrefs
import ru.sellavik.app.data.SellaVikRepository
import ru.sellavik.app.data.SocialLinksSettings
import ru.sellavik.app.data.resolveMediaUrl
import ru.sellavik.app.notifications.NotificationSync
import ru.sellavik.app.ui.components.CoverCropDialog

/** Loads the account's settings into data; a failure leaves its text in loadError. */
internal fun reloadSettings(
    scope: CoroutineScope,
    repository: SellaVikRepository,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    data: MutableState<FullAccountSettings>,
) {
    // isLoading goes up and loadError clears before the call, so a retry hides the old error
    // behind the spinner. A failure leaves data holding the last settings it had.
    scope.launch {
        isLoading.value = true
        loadError.value = null
        repository.getFullAccountSettings()
            .onSuccess { data.value = it }
            .onFailure { loadError.value = it.message ?: "Не удалось загрузить настройки" }
        isLoading.value = false
    }
}

/**
 * section picks the page. Every page reads data and the shared isSaving flag, and each save
 * handler receives the state holders it updates instead of returning values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    repository: SellaVikRepository,
    userId: Long,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onMessage: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds defaults until the first load succeeds; the loading branch keeps them off screen.
    val data = remember { mutableStateOf(FullAccountSettings()) }
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // One flag for saves on every page: while it is true, the save buttons, pickers and unblock
    // buttons below are disabled.
    val isSaving = remember { mutableStateOf(false) }
    val section = remember { mutableStateOf(SettingsSection.HOME) }
    // These two decide which crop dialog appears: a picked cover in pendingCoverUri wins over the
    // reposition flag.
    val pendingCoverUri = remember { mutableStateOf<Uri?>(null) }
    val showCoverReposition = remember { mutableStateOf(false) }
    // Kept at screen level, so typed passwords and verification inputs survive switching to
    // another section and back.
    val oldPass = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    val deletePass = remember { mutableStateOf("") }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val verifyFullName = remember { mutableStateOf("") }
    val verifyMsg = remember { mutableStateOf("") }
    val verifyVideoUri = remember { mutableStateOf<Uri?>(null) }

    // The avatar uploads as soon as it is picked, with no preview; a cancelled pick returns null
    // and does nothing.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { AvatarUploadAction(repository, uri, isSaving, onMessage, data).run() }
    }
    // A picked cover is not uploaded here. It opens the crop dialog, and clearing the reposition
    // flag leaves only the new-image dialog.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pendingCoverUri.value = uri
            showCoverReposition.value = false
        }
    }
    // The video is only remembered here; it is sent with the verification form.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) verifyVideoUri.value = uri
    }

    // Keyed on userId, so the settings load again when the screen is shown for another user.
    LaunchedEffect(userId) { SettingsScreenReload(scope, repository, isLoading, loadError, data)() }
    // The system back goes to HOME first, as the top bar's arrow does.
    BackHandler(enabled = section.value != SettingsSection.HOME) { section.value = SettingsSection.HOME }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SettingsScreenTitle(section)() },
                navigationIcon = { SettingsScreenBackIcon(onBack, section)() },
                windowInsets = WindowInsets(0, 0, 0, 0),
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Reading the state once into a local val lets the branch below smart-cast it to
            // non-null, which a MutableState's value does not allow.
            val error = loadError.value
            // Loading is checked before the error, so the spinner covers the page whatever
            // loadError holds.
            when {
                isLoading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                error != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                    Button(onClick = SettingsScreenReload(scope, repository, isLoading, loadError, data)) { Text("Повторить") }
                }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Read once per recomposition and handed down, so every page in this pass sees
                    // the same settings and saving flag.
                    val settings = data.value
                    val saving = isSaving.value
                    when (section.value) {
                        SettingsSection.HOME -> {
                            val select = SectionSelector(section)
                            // drop(1) leaves out the enum's first entry; every other section is
                            // listed by its title in declaration order.
                            SettingsSection.entries.drop(1).forEach { entry ->
                                Text(entry.title, Modifier.fillMaxWidth().clickable { select(entry) }.padding(vertical = 10.dp))
                                HorizontalDivider()
                            }
                            OutlinedButton(onClick = LogoutAction(scope, repository, onLogout)) { Text("Выйти") }
                        }
                        // The picker launchers reach ProfilePage only through these opener
                        // actions; the save action gets section along with data.
                        SettingsSection.PROFILE -> ProfilePage(
                            settings, saving, AvatarPickerOpener(avatarPicker), PickCoverAction(coverPicker),
                            ShowCoverRepositionAction(showCoverReposition),
                            SaveProfileAction(scope, repository, isSaving, data, onMessage, section),
                        )
                        // LocationPage gets the repository itself because it searches for cities
                        // while the user types.
                        SettingsSection.LOCATION -> LocationPage(repository, settings, saving, SaveCityAction(scope, repository, isSaving, data, onMessage, section))
                        SettingsSection.SOCIAL -> SocialPage(settings.social, saving, SettingsSocialLinksAction(scope, repository, isSaving, onMessage, data, section))
                        SettingsSection.LANGUAGE -> {
                            // Tapping a language row saves at once through this handler. This page
                            // has no save button, and the rows ignore taps while a save runs.
                            val pick = SlugSelectHandler(scope, repository, isSaving, onMessage, data, section)
                            settings.languages.forEach { language ->
                                Row(Modifier.fillMaxWidth().clickable(enabled = !saving) { pick(language.slug) }, verticalAlignment = Alignment.CenterVertically) {
                                    // onClick = null leaves the tap to the row, and the mark
                                    // follows the language value in data rather than the tap.
                                    RadioButton(selected = language.slug == settings.language, onClick = null)
                                    Text(language.name, Modifier.padding(start = 8.dp))
                                }
                            }
                        }
                        SettingsSection.PRIVACY -> PrivacyPage(settings.privacy, saving, PrivacySaveHandler(scope, repository, isSaving, onMessage, data, section))
                        SettingsSection.BLOCKED -> {
                            // Unlike the other handlers here, this one gets no section holder, so
                            // it cannot move the screen away from the list.
                            val unblock = BlockUserHandler(scope, repository, isSaving, onMessage, data)
                            // An empty list shows the text, and the loop after it draws nothing.
                            if (settings.blockedUsers.isEmpty()) Text("Список пуст")
                            settings.blockedUsers.forEach { user ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("${user.name.ifBlank { user.username }} @${user.username}", Modifier.weight(1f))
                                    TextButton(onClick = { unblock(user.id) }, enabled = !saving) { Text("Разблокировать") }
                                }
                            }
                        }
                        // PushPage reads and writes the phone's own switches, so it takes neither
                        // data nor the saving flag.
                        SettingsSection.PUSH -> PushPage()
                        // The site and email pages share NotifPage, each with its own prefs and
                        // save handler.
                        SettingsSection.SITE_NOTIFS -> NotifPage(settings.notifs, saving, SiteNotifsSaveHandler(scope, repository, isSaving, onMessage, data, section))
                        SettingsSection.EMAIL_NOTIFS -> NotifPage(settings.enotifs, saving, EmailNotifsSaveHandler(scope, repository, isSaving, onMessage, data, section))
                        // "1" and "2" show fixed texts; any other value, including a blank one,
                        // shows the request form.
                        SettingsSection.VERIFICATION -> when (settings.verified) {
                            "1" -> Text("Аккаунт верифицирован")
                            "2" -> Text("Заявка на верификацию рассматривается")
                            else -> {
                                OutlinedTextField(verifyFullName.value, { verifyFullName.value = it }, Modifier.fillMaxWidth(), label = { Text("Полное имя") })
                                OutlinedTextField(verifyMsg.value, { verifyMsg.value = it }, Modifier.fillMaxWidth(), label = { Text("Сообщение") })
                                OutlinedButton(onClick = PickVideoAction(videoPicker)) {
                                    Text(if (verifyVideoUri.value == null) "Выбрать видео" else "Видео выбрано")
                                }
                                // Captured as a local val so the click lambda uses the Uri read at
                                // composition and can smart-cast it. The button is enabled only
                                // with a video, a non-blank name and no save running.
                                val video = verifyVideoUri.value
                                Button(
                                    onClick = {
                                        if (video != null) scope.launch {
                                            // The action gets IsSavingSetter wrapping isSaving,
                                            // the input holders, verifyVideoUri and a
                                            // VerificationRequestAction built from onMessage and
                                            // data.
                                            VerificationSubmitAction(
                                                IsSavingSetter(isSaving), repository, video, verifyFullName, verifyMsg,
                                                VerificationRequestAction(onMessage, data), verifyVideoUri, onMessage,
                                            ).run()
                                        }
                                    },
                                    enabled = video != null && verifyFullName.value.isNotBlank() && !saving,
                                ) { Text("Отправить заявку") }
                            }
                        }
                        // MonetizationPage takes the whole settings object, since it reads both
                        // the monetization flag and the price.
                        SettingsSection.MONETIZATION -> MonetizationPage(settings, saving, MonetizationSaveHandler(scope, repository, isSaving, onMessage, data, section))
                        SettingsSection.SECURITY -> {
                            PasswordField(oldPass, "Текущий пароль")
                            PasswordField(newPass, "Новый пароль")
                            // Both fields only need to be non-empty, with no save running.
                            Button(
                                onClick = { scope.launch { SecurityTabChangePassword(IsSavingUpdater(isSaving), repository, oldPass, newPass, onMessage)() } },
                                enabled = oldPass.value.isNotEmpty() && newPass.value.isNotEmpty() && !saving,
                            ) { Text("Сменить пароль") }
                            HorizontalDivider()
                            // This only opens the confirmation dialog at the end of the screen;
                            // deleting needs the password typed there.
                            OutlinedButton(onClick = { showDeleteDialog.value = true }) {
                                Text("Удалить аккаунт", color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }
        }
    }

    // The crop dialogs sit outside the Scaffold, so they read data again here.
    val settings = data.value
    // let returns the dialog call's Unit, which is never null, so the elvis branch runs only when
    // pendingCoverUri is null. At most one crop dialog shows, and a new pick wins over
    // repositioning; else null only completes the if expression.
    pendingCoverUri.value?.let { uri ->
        CoverCropDialog(
            imageModel = uri,
            isSaving = isSaving.value,
            onPickAnother = CoverPickerOpener(coverPicker),
            onDismiss = { pendingCoverUri.value = null },
            onConfirm = { crop -> scope.launch { CoverUploadAction(repository, uri, crop, isSaving, onMessage, data, pendingCoverUri).run() } },
        )
    } ?: if (showCoverReposition.value) {
        // Repositioning starts from coverOrig and falls back to cover when it is blank: coverOrig
        // "" with cover "c.jpg" loads c.jpg. Picking another image clears the flag before
        // launching the picker, and the picker's result sets pendingCoverUri, which the first
        // branch then shows.
        CoverCropDialog(
            imageModel = resolveMediaUrl(settings.coverOrig.ifBlank { settings.cover }),
            isSaving = isSaving.value,
            onPickAnother = { showCoverReposition.value = false; coverPicker.launch("image/*") },
            onDismiss = { showCoverReposition.value = false },
            onConfirm = { crop -> scope.launch { CoverRepositionAction(repository, crop, isSaving, onMessage, data, showCoverReposition).run() } },
        )
    } else {
        null
    }

    if (showDeleteDialog.value) {
        // Dismissing and Cancel both go through SecurityTabCloseDeleteDialog; the confirm button
        // hands deletePass, onLogout and the dialog flag to SecurityTabDeleteAccountLauncher.
        AlertDialog(
            onDismissRequest = SecurityTabCloseDeleteDialog(showDeleteDialog),
            title = { Text("Удалить аккаунт?") },
            text = {
                OutlinedTextField(
                    deletePass.value,
                    SecurityTabPasswordInput(deletePass),
                    label = { Text("Пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                )
            },
            confirmButton = {
                TextButton(onClick = SecurityTabDeleteAccountLauncher(scope, repository, deletePass, onLogout, showDeleteDialog, onMessage)) {
                    Text("Удалить")
                }
            },
            dismissButton = { TextButton(onClick = SecurityTabCloseDeleteDialog(showDeleteDialog)) { Text("Отмена") } },
        )
    }
}

/**
 * Masks the typed text; both security fields use it.
 */
@Composable
private fun PasswordField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        state.value,
        { state.value = it },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
    )
}

@Composable
private fun TextSetting(state: MutableState<String>, label: String) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) })
}

@Composable
private fun SwitchSetting(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Every page that has a save button draws it here, so isSaving disables all of them together.
 */
@Composable
private fun SaveButton(saving: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !saving) { Text("Сохранить") }
}

@Composable
private fun ProfilePage(
    settings: FullAccountSettings,
    saving: Boolean,
    onPickAvatar: () -> Unit,
    onPickCover: () -> Unit,
    onRepositionCover: () -> Unit,
    onSave: (String, String, String, String, String, String, String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(model = resolveMediaUrl(settings.avatar), contentDescription = "Аватар", modifier = Modifier.size(64.dp).clip(CircleShape))
        TextButton(onClick = onPickAvatar, enabled = !saving) { Text("Сменить аватар") }
    }
    Row {
        TextButton(onClick = onPickCover, enabled = !saving) { Text("Сменить обложку") }
        if (settings.cover.isNotBlank()) TextButton(onClick = onRepositionCover, enabled = !saving) { Text("Изменить область") }
    }
    // All seven fields are keyed on settings. When data gets a different value, such as one
    // written back after a save, the fields reset to it and unsaved edits are dropped.
    val firstName = remember(settings) { mutableStateOf(settings.firstName) }
    val lastName = remember(settings) { mutableStateOf(settings.lastName) }
    val username = remember(settings) { mutableStateOf(settings.username) }
    val email = remember(settings) { mutableStateOf(settings.email) }
    val about = remember(settings) { mutableStateOf(settings.about) }
    val website = remember(settings) { mutableStateOf(settings.website) }
    val gender = remember(settings) { mutableStateOf(settings.gender) }
    TextSetting(firstName, "Имя")
    TextSetting(lastName, "Фамилия")
    TextSetting(username, "Имя пользователя")
    TextSetting(email, "Email")
    TextSetting(about, "О себе")
    TextSetting(website, "Сайт")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only "M" and "F" have chips; any other stored gender shows neither chip selected until
        // one is tapped.
        listOf("M" to "Мужской", "F" to "Женский").forEach { (value, label) ->
            FilterChip(selected = gender.value == value, onClick = { gender.value = value }, label = { Text(label) })
        }
    }
    // All seven values are Strings passed by position, so their order here must match the
    // parameter order of onSave.
    SaveButton(saving) { onSave(firstName.value, lastName.value, username.value, email.value, about.value, website.value, gender.value) }
}

/** A country from the account's list and a city found by search within it. */
@Composable
private fun LocationPage(
    repository: SellaVikRepository,
    settings: FullAccountSettings,
    saving: Boolean,
    onSave: (String, Int, String) -> Unit,
) {
    // Starts at the country whose id matches settings.countryId, or null when none matches.
    val country = remember(settings) { mutableStateOf(settings.countries.firstOrNull { it.id == settings.countryId }) }
    val city = remember(settings) { mutableStateOf(settings.city) }
    // The query and the found cities have no key, so they outlast a change of settings.
    val query = remember { mutableStateOf("") }
    val cities = remember { mutableStateOf<List<String>>(emptyList()) }
    Text("Страна", style = MaterialTheme.typography.titleSmall)
    settings.countries.forEach { option ->
        Row(Modifier.fillMaxWidth().clickable { country.value = option; city.value = "" }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = country.value?.id == option.id, onClick = null)
            Text(option.name, Modifier.padding(start = 8.dp))
        }
    }
    // With no country chosen, the search and the save fall back to the stored countryId.
    val countryId = country.value?.id ?: settings.countryId
    // A pause in typing sends the search, and typing on cancels the previous one.
    LaunchedEffect(countryId, query.value) {
        delay(300)
        // A failed search is ignored and the last list stays; the first run happens with an empty
        // query.
        loadGeoCities(repository, countryId, query.value).onSuccess { cities.value = it.cities }
    }
    TextSetting(query, "Поиск города")
    cities.value.forEach { name ->
        Row(Modifier.fillMaxWidth().clickable { city.value = name }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = city.value == name, onClick = null)
            Text(name, Modifier.padding(start = 8.dp))
        }
    }
    Text("Город: ${city.value.ifBlank { "не выбран" }}")
    // The country's name likewise falls back to the stored countryName.
    SaveButton(saving) { onSave(city.value, countryId, country.value?.name ?: settings.countryName) }
}

@Composable
private fun SocialPage(social: SocialLinksSettings, saving: Boolean, onSave: (SocialLinksSettings) -> Unit) {
    // The order of this list must match the labels below and the indices in the save: index 0 is
    // vkontakte, through index 6 for facebook.
    val fields = remember(social) {
        listOf(social.vkontakte, social.twitter, social.instagram, social.youtube, social.tiktok, social.linkedin, social.facebook)
            .map { mutableStateOf(it) }
    }
    listOf("ВКонтакте", "Twitter", "Instagram", "YouTube", "TikTok", "LinkedIn", "Facebook")
        .forEachIndexed { index, label -> TextSetting(fields[index], label) }
    SaveButton(saving) {
        val links = fields.map { it.value }
        // The seven values go to the constructor by position, in the order they were read above.
        onSave(SocialLinksSettings(links[0], links[1], links[2], links[3], links[4], links[5], links[6]))
    }
}

@Composable
private fun PrivacyPage(privacy: AccountPrivacySettings, saving: Boolean, onSave: (AccountPrivacySettings) -> Unit) {
    // One edited copy keyed on privacy, so a new privacy value from data replaces unsaved choices.
    val edited = remember(privacy) { mutableStateOf(privacy) }
    // A stored value outside these three keys leaves every chip in its row unselected.
    val audiences = listOf("everyone" to "Все", "followers" to "Подписчики", "nobody" to "Никто")
    val choice: @Composable (String, String, (String) -> Unit) -> Unit = { title, value, onPick ->
        Text(title, style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            audiences.forEach { (key, label) -> FilterChip(selected = value == key, onClick = { onPick(key) }, label = { Text(label) }) }
        }
    }
    // Each choice writes a copy of edited with one field changed; nothing is sent until Save.
    choice("Кто видит профиль", edited.value.profileVisibility) { edited.value = edited.value.copy(profileVisibility = it) }
    choice("Кто может подписаться без заявки", edited.value.followPrivacy) { edited.value = edited.value.copy(followPrivacy = it) }
    choice("Кто может писать сообщения", edited.value.contactPrivacy) { edited.value = edited.value.copy(contactPrivacy = it) }
    SwitchSetting("Показывать в поиске", edited.value.searchVisibility) { edited.value = edited.value.copy(searchVisibility = it) }
    SaveButton(saving) { onSave(edited.value) }
}

/** The phone's own switches: the live service and the two kinds of notifications. */
@Composable
private fun PushPage() {
    val context = LocalContext.current
    // Read once when the page enters composition. Each switch updates its local state first, so it
    // moves at once, then writes the setting through NotificationSync.
    val live = remember { mutableStateOf(NotificationSync.isLiveServiceEnabled(context)) }
    val messages = remember { mutableStateOf(NotificationSync.isMessageNotificationsEnabled(context)) }
    val events = remember { mutableStateOf(NotificationSync.isEventNotificationsEnabled(context)) }
    SwitchSetting("Фоновая проверка уведомлений", live.value) {
        live.value = it
        NotificationSync.setLiveServiceEnabled(context, it)
    }
    SwitchSetting("Уведомления о сообщениях", messages.value) {
        messages.value = it
        NotificationSync.setMessageNotificationsEnabled(context, it)
    }
    SwitchSetting("Уведомления о событиях", events.value) {
        events.value = it
        NotificationSync.setEventNotificationsEnabled(context, it)
    }
}

@Composable
private fun NotifPage(prefs: NotifPrefs, saving: Boolean, onSave: (NotifPrefs) -> Unit) {
    // Keyed on prefs, so the site and email pages each edit their own copy, which resets whenever
    // data brings new prefs.
    val edited = remember(prefs) { mutableStateOf(prefs) }
    // Each switch copies from this snapshot; every change recomposes the page, so the next switch
    // copies from the updated value.
    val value = edited.value
    SwitchSetting("Отметки «Нравится»", value.like) { edited.value = value.copy(like = it) }
    SwitchSetting("Новые подписчики", value.subscribe) { edited.value = value.copy(subscribe = it) }
    SwitchSetting("Заявки на подписку", value.subscribeRequest) { edited.value = value.copy(subscribeRequest = it) }
    SwitchSetting("Принятые заявки", value.subscribeAccept) { edited.value = value.copy(subscribeAccept = it) }
    SwitchSetting("Ответы", value.reply) { edited.value = value.copy(reply = it) }
    SwitchSetting("Репосты", value.repost) { edited.value = value.copy(repost = it) }
    SwitchSetting("Упоминания", value.mention) { edited.value = value.copy(mention = it) }
    SaveButton(saving) { onSave(edited.value) }
}

@Composable
private fun MonetizationPage(settings: FullAccountSettings, saving: Boolean, onSave: (Boolean, String) -> Unit) {
    // On only when the stored flag is exactly "Y"; the save sends a Boolean, not the string.
    val enabled = remember(settings) { mutableStateOf(settings.contMonetization == "Y") }
    // The price is kept and sent as the typed text.
    val price = remember(settings) { mutableStateOf(settings.subscriptionPrice) }
    SwitchSetting("Платная подписка", enabled.value) { enabled.value = it }
    TextSetting(price, "Цена подписки")
    SaveButton(saving) { onSave(enabled.value, price.value) }
}

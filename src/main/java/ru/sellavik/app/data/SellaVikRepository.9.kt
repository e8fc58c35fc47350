/*
 * Wraps the chat API calls for sending text, image and voice messages, deleting one message and
 * clearing a chat, and turns each response into a Kotlin Result so that exceptions do not escape.
 * Every method takes the same path: it calls the api, runs checkApiErrors on the response, then
 * treats an effectiveCode of 200 as success. Any other code becomes a failure that carries the
 * server message, or a fixed fallback when that message is null. TLS handshake failures turn into
 * one fixed message, and any other exception is returned as the failure itself.
 */
package ru.sellavik.app.data

import android.net.Uri
import com.google.gson.Gson
import java.io.File
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class SellaVikRepository(
    private val api: SellaVikApi,
    private val gson: Gson
) {
    /**
     * Media type for the plain form fields sent beside a multipart file: the user id and the
     * message kind.
     */
    private val jsonMt = "text/plain".toMediaType()

    suspend fun sendMessage(
        userId: Long,
        text: String?,
        imageUri: Uri?
    ): Result<ChatMessageItem?> {
        return try {
            // An image takes precedence, so when imageUri is set the text is ignored and only a
            // media message is sent.
            val res = if (imageUri != null) {
                val part = buildMediaPart("image", imageUri, false)
                api.sendMediaMessage(
                    userId.toString().toRequestBody(jsonMt),
                    "media".toRequestBody(jsonMt),
                    part
                )
            } else {
                // Null text becomes an empty string and is then trimmed, so "  hi " is sent as
                // "hi".
                api.sendTextMessage(userId, "text", (text ?: "").trim())
            }
            checkApiErrors(res)
            if (res.effectiveCode() == 200) {
                val data = res.data
                // Only a JSON object is parsed into a message; anything else yields null
                Result.success(
                    if (data != null && !data.isJsonNull && data.isJsonObject)
                        gson.fromJson(data, ChatMessageItem::class.java)
                    else null
                )
            } else {
                Result.failure(Exception(res.message ?: "Не удалось отправить сообщение"))
            }
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception(SSL_ERROR_MESSAGE))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendAudioMessage(userId: Long, audioFile: File): Result<ChatMessageItem?> {
        return try {
            // A missing or zero-length file throws here, before any request is made, and comes
            // back as a failure through the general catch.
            if (!audioFile.exists() || audioFile.length() == 0L) {
                throw Exception("Файл аудиозаписи пуст")
            }
            // Only the extension decides the type, ignoring case: "note.MP3" is sent as
            // audio/mpeg, while "note.m4a" or a file with no extension is sent as audio/mp4.
            val audioMediaType = when (audioFile.extension.lowercase()) {
                "mp3" -> "audio/mpeg"
                else -> "audio/mp4"
            }
            // The whole file is read into memory to build the request body.
            val body = audioFile.readBytes().toRequestBody(audioMediaType.toMediaType())
            val part = MultipartBody.Part.createFormData(
                "audio_file",
                audioFile.name,
                body
            )
            val res = api.sendAudioMessage(
                userId.toString().toRequestBody(jsonMt),
                "audio".toRequestBody(jsonMt),
                part
            )

            checkApiErrors(res)
            if (res.effectiveCode() == 200) {
                val data = res.data
                Result.success(
                    if (data != null && !data.isJsonNull && data.isJsonObject)
                        gson.fromJson(data, ChatMessageItem::class.java)
                    else null
                )
            } else {
                Result.failure(Exception(res.message ?: "Не удалось отправить голосовое"))
            }
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception(SSL_ERROR_MESSAGE))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun deleteMessage(messageId: Long): Result<Unit> {
        return try {
            val res = api.deleteMessage(messageId)
            checkApiErrors(res)
            if (res.effectiveCode() == 200) {
                // Success carries no data, so the caller only learns that the server answered with
                // code 200.
                Result.success(Unit)
            } else {
                Result.failure(Exception(res.message ?: "Не удалось удалить сообщение"))
            }
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception(SSL_ERROR_MESSAGE))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun clearChat(userId: Long): Result<Unit> {
        return try {
            val res = api.clearChat(userId, "1")
            checkApiErrors(res)
            if (res.effectiveCode() == 200) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(res.message ?: "Не удалось очистить чат"))
            }
        } catch (e: SSLHandshakeException) {
            Result.failure(Exception(SSL_ERROR_MESSAGE))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * All four methods share this message in their handshake catch clauses.
     */
    private companion object {
        const val SSL_ERROR_MESSAGE =
            "Ошибка SSL-сертификата на сервере server.example. Проверьте срок действия SSL в панели Beget."
    }
}

/*
 * Wraps SellaVikApi calls for publishing posts, deleting posts and voting in polls, and returns
 * every outcome as a Result instead of throwing. Each method calls the API and passes the response
 * to checkApiErrors. It then treats any effectiveCode other than 200 as a failure, using the
 * server message or a fallback text. Publishing runs in sequence: each media file is uploaded as
 * its own request, and the post is published only after all uploads succeed. An SSL handshake
 * failure is replaced by a fixed certificate-error message, and any other exception is returned
 * unchanged.
 */
package ru.sellavik.app.data

import android.net.Uri
import com.google.gson.Gson
import javax.net.ssl.SSLHandshakeException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class SellaVikRepository(private val api: SellaVikApi, private val gson: Gson) {

    suspend fun publishPost(
        text: String,
        threadId: Long,
        privacy: String,
        imageUris: List<Uri> = emptyList(),
        videoUri: Uri? = null,
        pollOptions: List<String> = emptyList()
    ): Result<PostItem?> {
        return try {
            // Если есть видео, изображения не загружаются
            if (videoUri != null) {
                val part = buildMediaPart("file", videoUri, isVideo = true)
                val moduleBody = "video".toRequestBody("text/plain".toMediaType())
                val res = api.uploadPostMedia(moduleBody, part)
                checkApiErrors(res)
                if (res.effectiveCode() != 200) {
                    throw Exception(res.message ?: "Ошибка загрузки видео")
                }
            } else {
                // Only the first 10 images are uploaded, in list order. The first failed upload
                // throws, which stops the loop, so the post itself is never published.
                imageUris.take(10).forEach { uri ->
                    val part = buildMediaPart("file", uri, isVideo = false)
                    val moduleBody = "image".toRequestBody("text/plain".toMediaType())
                    val res = api.uploadPostMedia(moduleBody, part)
                    checkApiErrors(res)
                    if (res.effectiveCode() != 200) {
                        throw Exception(res.message ?: "Ошибка загрузки изображения")
                    }
                }
            }

            // A poll is sent only if at least two options are non-blank after trimming, and each
            // option is cut to 25 characters. For example, [" a ", "", "b"] becomes
            // [{"value":"a"},{"value":"b"}], while a single usable option yields null and no poll.
            val pollJson = pollOptions
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .takeIf { it.size >= 2 }
                ?.let { opts -> gson.toJson(opts.map { mapOf("value" to it.take(25)) }) }

            val publishRes = api.publishPost(
                text.trim(),
                threadId,
                privacy,
                pollJson
            )
            checkApiErrors(publishRes)
            if (publishRes.effectiveCode() != 200) {
                throw Exception(publishRes.message ?: "Не удалось опубликовать пост")
            }
            val data = publishRes.data
            // A successful publish whose data is missing, JSON null or not an object still returns
            // Result.success(null), so callers must handle a null post.
            val post = if (data != null && !data.isJsonNull && data.isJsonObject) {
                gson.fromJson(data, PostItem::class.java)
            } else {
                null
            }
            Result.success(post)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception("Ошибка SSL-сертификата на сервере app.example. Проверьте срок действия SSL в панели Beget.")
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Удалить пост. */
    suspend fun deletePost(postId: Long): Result<Unit> {
        return try {
            val res = api.deletePost(postId)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) {
                throw Exception(res.message ?: "Не удалось удалить пост")
            }
            Result.success(Unit)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception("Ошибка SSL-сертификата на сервере app.example. Проверьте срок действия SSL в панели Beget.")
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Проголосовать в опросе. */
    suspend fun votePoll(postId: Long, optionIndex: Int): Result<PollData?> {
        return try {
            val res = api.votePoll(postId, optionIndex)
            checkApiErrors(res)
            if (res.effectiveCode() != 200) {
                throw Exception(res.message ?: "Не удалось проголосовать")
            }
            // poll_data is parsed only when data is an object and poll_data is itself an object;
            // otherwise the vote still succeeds with a null result.
            val obj = res.data?.takeIf { it.isJsonObject }?.asJsonObject
            val pd = obj?.get("poll_data").let { el ->
                if (el != null && el.isJsonObject) {
                    gson.fromJson(el, PollData::class.java)
                } else null
            }
            Result.success(pd)
        } catch (e: SSLHandshakeException) {
            Result.failure(
                Exception("Ошибка SSL-сертификата на сервере app.example. Проверьте срок действия SSL в панели Beget.")
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}

/*
 * Wraps each SellaVikApi call in a Result. Every method first calls the API and passes the
 * response to checkApiErrors. It then branches on effectiveCode() and decodes the JsonElement data
 * with the shared Gson into model types. Exceptions are returned as Result.failure instead of
 * being thrown; this includes the exceptions thrown for unexpected status codes.
 */
package ru.sellavik.app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SellaVikRepository(
    private val api: SellaVikApi,
    private val gson: Gson
) {

    /**
     * The page size is fixed at 15. Decoding needs data to be a JSON object holding FeedsData; any
     * other shape gives an empty list, not a failure. Advertising posts are dropped after
     * decoding, so a page can hold fewer than 15 items even when more pages remain.
     */
    suspend fun getFeeds(offset: Long?): Result<List<PostItem>> = try {
        val res = api.getFeeds(offset = offset, count = 15)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            200 -> {
                val data = res.data
                val feedsData = if (data != null && !data.isJsonNull && data.isJsonObject) {
                    gson.fromJson(data, FeedsData::class.java)
                } else null
                // Рекламные посты скрываем из обычной ленты.
                Result.success(feedsData?.feeds?.filter { !it.advertising } ?: emptyList())
            }
            // A 204 response counts as no data and becomes an empty success.
            204 -> Result.success(emptyList())
            else -> throw Exception(res.message ?: "Ошибка загрузки ленты")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        // The SSLHandshakeException catch sits before the general Exception catch because the
        // first matching catch wins. If the order were swapped, handshake errors would be returned
        // as the raw exception instead of this fixed message.
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    suspend fun getBookmarks(offset: Long? = null): Result<List<PostItem>> = try {
        val res = api.getBookmarks(offset = offset, count = 15)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            200 -> {
                val data = res.data
                // Bookmarks arrive as a bare JSON array, not wrapped in an object. Any other shape
                // gives an empty list.
                val bookmarks: List<PostItem> = if (data != null && !data.isJsonNull && data.isJsonArray) {
                    val type = TypeToken.getParameterized(List::class.java, PostItem::class.java).type
                    // The elvis guards against fromJson returning null, so the result is never a
                    // null list.
                    gson.fromJson<List<PostItem>>(data, type) ?: emptyList()
                } else emptyList()
                // Рекламные записи не показываем и в списке закладок.
                Result.success(bookmarks.filter { !it.advertising })
            }
            204 -> Result.success(emptyList())
            else -> throw Exception(res.message ?: "Ошибка загрузки закладок")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    suspend fun getThread(threadId: Long): Result<ThreadData> = try {
        val res = api.getThreadData(threadId)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            200 -> {
                val data = res.data
                // A thread has no 204 branch. Missing or non-object data reaches the throw below
                // and is caught as a failure.
                val threadData = if (data != null && !data.isJsonNull && data.isJsonObject) {
                    gson.fromJson(data, ThreadData::class.java)
                } else null
                Result.success(threadData ?: throw Exception("Пустой ответ треда"))
            }
            else -> throw Exception(res.message ?: "Публикация не найдена")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

    suspend fun getThreadReplies(threadId: Long, offset: Long): Result<List<PostItem>> = try {
        val res = api.getThreadReplies(threadId, offset)
        checkApiErrors(res)
        when (res.effectiveCode()) {
            200 -> {
                val data = res.data
                // Replies are decoded the same way as bookmarks, but advertising items are not
                // filtered out here.
                val replies: List<PostItem> = if (data != null && !data.isJsonNull && data.isJsonArray) {
                    val type = TypeToken.getParameterized(List::class.java, PostItem::class.java).type
                    gson.fromJson<List<PostItem>>(data, type) ?: emptyList()
                } else emptyList()
                Result.success(replies)
            }
            // 204 и 404 — штатные, возвращаем пустой список без исключения.
            204, 404 -> Result.success(emptyList())
            else -> throw Exception(res.message ?: "Ошибка загрузки ответов")
        }
    } catch (e: javax.net.ssl.SSLHandshakeException) {
        Result.failure(Exception("Ошибка SSL-сертификата на сервере microblog.example. Проверьте срок действия SSL в панели Beget."))
    } catch (e: Exception) { Result.failure(e) }

}

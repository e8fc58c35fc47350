/*
 * Wraps the SellaVikApi calls for followers, followings, incoming follow requests and accepting a
 * request, and turns each response into a Kotlin Result so callers never receive an exception.
 * Each method calls the API, passes the response to checkApiErrors, then branches on
 * effectiveCode(). The three list loaders share the same parsing of a JSON array into PersonItem
 * objects through the injected Gson. An SSL handshake failure is replaced with a fixed message,
 * and any other exception is returned unchanged. The class keeps no state of its own, so its
 * methods can be called in any order.
 */
package ru.sellavik.app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SellaVikRepository(
    private val api:      SellaVikApi,
    private val gson:     Gson
) {

    // ─── Подписчики ───────────────────────────────────────────────────────────
    suspend fun fetchFollowers(userId: Long): Result<List<PersonItem>> {
        return try {
            val res = api.fetchFollowers(userId)
            checkApiErrors(res)
            // A 204 gives an empty list without reading data, and a 200 parses data. Any other
            // code throws, and the catch below turns that into a failure carrying the server
            // message or the default text.
            val list = when (res.effectiveCode()) {
                204  -> emptyList()
                200  -> {
                    val el = res.data
                    // Data that is missing, JSON null or not an array (an object, for example)
                    // gives an empty list instead of a parse error.
                    if (el == null || el.isJsonNull || !el.isJsonArray) {
                        emptyList()
                    } else {
                        // The type is built at runtime because List<PersonItem> loses its element
                        // type to erasure. Without it, Gson would not know to build PersonItem
                        // elements.
                        val type = TypeToken.getParameterized(List::class.java, PersonItem::class.java).type
                        // fromJson can return null here, and the elvis keeps the result non-null.
                        gson.fromJson<List<PersonItem>>(el, type) ?: emptyList()
                    }
                }
                else -> throw Exception(res.message ?: "Ошибка загрузки подписчиков")
            }
            Result.success(list)
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Подписки ─────────────────────────────────────────────────────────────
    suspend fun fetchFollowing(userId: Long): Result<List<PersonItem>> {
        return try {
            val res = api.fetchFollowing(userId)
            checkApiErrors(res)
            // This uses the same branching as fetchFollowers, with its own default error text.
            val list = when (res.effectiveCode()) {
                204  -> emptyList()
                200  -> {
                    val el = res.data
                    if (el == null || el.isJsonNull || !el.isJsonArray) {
                        emptyList()
                    } else {
                        val type = TypeToken.getParameterized(List::class.java, PersonItem::class.java).type
                        gson.fromJson<List<PersonItem>>(el, type) ?: emptyList()
                    }
                }
                else -> throw Exception(res.message ?: "Ошибка загрузки подписок")
            }
            Result.success(list)
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── Заявки на подписку ───────────────────────────────────────────────────
    suspend fun fetchFollowRequests(): Result<List<PersonItem>> {
        return try {
            val res = api.fetchFollowRequests()
            checkApiErrors(res)
            // This uses the same parsing as the other list loaders. It takes no user id, since the
            // call carries none.
            val list = when (res.effectiveCode()) {
                204  -> emptyList()
                200  -> {
                    val el = res.data
                    if (el == null || el.isJsonNull || !el.isJsonArray) {
                        emptyList()
                    } else {
                        val type = TypeToken.getParameterized(List::class.java, PersonItem::class.java).type
                        gson.fromJson<List<PersonItem>>(el, type) ?: emptyList()
                    }
                }
                else -> throw Exception(res.message ?: "Ошибка загрузки заявок")
            }
            Result.success(list)
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun acceptFollowRequest(reqId: Long): Result<Unit> {
        return try {
            val res = api.acceptFollow(reqId)
            checkApiErrors(res)
            // Only code 200 counts as accepted, so a 204 or any other code becomes a failure.
            if (res.effectiveCode() == 200) Result.success(Unit)
            else Result.failure(Exception(res.message ?: "Ошибка принятия заявки"))
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            Result.failure(Exception("Ошибка SSL-сертификата на сервере social.example. Проверьте срок действия SSL в панели Beget."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}

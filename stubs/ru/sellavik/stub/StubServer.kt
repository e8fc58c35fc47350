/*
 * STAND-IN for the SellaVik backend (mobile_api/…), which can't be had here. A small working
 * replacement on 127.0.0.1 with in-memory accounts and sessions, answering as
 * ../shared/server-contract.md describes: HTTP 200 with a JSON body whose "code" carries the
 * outcome, and code 401 for a missing or unknown session_id. It holds only the endpoints the
 * app's jobs call; any other path answers HTTP 404.
 *
 * Run alone (port 8080 unless -Dsellavik.stubPort is given): mvn -B test-compile exec:java
 *            -Dexec.classpathScope=test -Dexec.mainClass=ru.sellavik.stub.StubServerKt
 */
package ru.sellavik.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class StubServer(port: Int = 0) {
    class User(
        val id: Long,
        var firstName: String,
        var lastName: String,
        var username: String,
        var email: String,
        var password: String,
    ) {
        var cover: Media? = null
        var crop = ""
        var followPrivacy = "everyone"
        var avatar: Media? = null
        val reports = mutableListOf<Pair<Long, String>>()
        val settings = mutableMapOf<String, Any?>(
            "about" to "", "website" to "", "city" to "", "country_id" to 1, "gender" to "M", "language" to "russian",
            "verified" to "0", "cont_monetization" to "N", "subscription_price" to "0",
            "social" to emptyMap<String, String>(), "notifs" to emptyMap<String, Boolean>(), "enotifs" to emptyMap<String, Boolean>(),
        )
        val privacy = mutableMapOf<String, Any?>("profile_visibility" to "everyone", "contact_privacy" to "everyone", "search_visibility" to true, "online_ind" to "")
    }

    class Event(val id: Long, val recipient: User, val actor: User, val subject: String, val postId: Long?, val time: Long = System.currentTimeMillis())

    class FollowRequest(val id: Long, val from: User, val to: User)

    class Message(val id: Long, val from: User, val to: User, val text: String, val media: Media? = null, val time: Long = System.currentTimeMillis()) {
        var read = false
        val preview: String get() = when (media?.type) { null -> text; "audio" -> "Audio"; else -> "Image" }
    }

    class Upload(val type: String, val bytes: ByteArray)

    class Media(val id: Long, val type: String, val url: String)

    class Post(
        val id: Long,
        val author: User,
        val text: String,
        val threadId: Long,
        val privacy: String,
        val media: List<Media>,
        val pollOptions: List<String>,
        val time: Long = System.currentTimeMillis(),
    ) {
        val likes = mutableSetOf<Long>()
        val reposts = mutableSetOf<Long>()
        val bookmarks = mutableSetOf<Long>()
        val votes = mutableMapOf<Long, Int>()
        val reports = mutableListOf<String>()
    }

    class Swift(val id: Long, val media: Media, val text: String, val time: Long = System.currentTimeMillis()) {
        val seenBy = mutableSetOf<Long>()
    }

    /** One request: its query, form and multipart text fields together, its files, and the signed-in user if any. */
    class Call(val fields: Map<String, String>, val files: Map<String, Upload>, val user: User?) {
        fun field(name: String): String = fields[name].orEmpty()
        fun id(name: String): Long = fields[name]?.toLongOrNull() ?: 0L
        val me: User get() = user!!
    }

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /**
     * Accounts, sessions, posts, messages and uploads are held only in these in-memory
     * collections, so everything is lost when the process stops, unlike a real backend that keeps
     * its accounts between runs.
     */
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, User>()
    private val posts = mutableListOf<Post>()
    private val follows = mutableSetOf<Pair<Long, Long>>()
    private val blocks = mutableSetOf<Pair<Long, Long>>()
    private val files = mutableMapOf<Long, Upload>()
    private val pendingPostMedia = mutableMapOf<Long, MutableList<Media>>()
    private val pendingSwiftMedia = mutableMapOf<Long, Media>()
    private val swifts = mutableMapOf<Long, MutableList<Swift>>()
    private val tagIds = mutableMapOf<String, Long>()
    private val events = mutableListOf<Event>()
    private val requests = mutableListOf<FollowRequest>()
    private val messages = mutableListOf<Message>()
    private var nextId = 1L

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Endpoints that answer without a session. */
    private val open: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "signup" to ::signup,
        "login" to ::login,
        "resetpassword" to ::resetPassword,
    )

    /** Endpoints that need a valid session_id. */
    private val signedIn: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "logout" to ::logout,
        "feeds" to ::feeds,
        "upload_post_media" to ::uploadPostMedia,
        "publish_post" to ::publishPost,
        "thread_data" to ::threadData,
        "like_post" to ::likePost,
        "publication_repost" to ::repost,
        "add_bookmark" to ::bookmark,
        "vote_polls" to ::votePoll,
        "delete_post" to ::deletePost,
        "publication_report" to ::reportPost,
        "block_user" to ::blockUser,
        "follow" to ::follow,
        "search_posts" to ::searchPosts,
        "profile" to ::profile,
        "get_notifications" to ::notifications,
        "follow_requests" to ::followRequests,
        "accept_follow" to ::acceptFollow,
        "ignore_follow" to ::ignoreFollow,
        "account_settings" to ::accountSettings,
        "avatar" to ::avatar,
        "geo_cities" to ::geoCities,
        "verify_user" to ::verifyUser,
        "change_password" to ::changePassword,
        "delete_account" to ::deleteAccount,
        "get_chats" to ::chats,
        "send_message" to ::sendMessage,
        "get_messages" to ::getMessages,
        "delete_message" to ::deleteMessage,
        "clear_chat" to ::clearChat,
        "profile_posts" to ::profilePosts,
        "profile_report" to ::reportProfile,
        "cover" to ::cover,
        "get_bookmarks" to ::bookmarks,
        "search_people" to ::searchPeople,
        "search_hashtags" to ::searchHashtags,
        "fetch_likes" to ::fetchLikes,
        "fetch_followers" to ::fetchFollowers,
        "fetch_following" to ::fetchFollowing,
        "get_swifts" to ::getSwifts,
        "upload_swift_media" to ::uploadSwiftMedia,
        "publish_swift" to ::publishSwift,
        "reg_swift_view" to ::regSwiftView,
    )

    init {
        server.createContext("/mobile_api/") { exchange -> handle(exchange) }
        server.createContext("/media/") { exchange ->
            exchange.use {
                val file = synchronized(this) { files[exchange.requestURI.path.substringAfterLast('/').toLongOrNull()] }
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.responseHeaders.add("Content-Type", file.type)
                    exchange.sendResponseHeaders(200, file.bytes.size.toLong())
                    exchange.responseBody.write(file.bytes)
                }
            }
        }
    }

    fun start(): StubServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val name = exchange.requestURI.path.removePrefix("/mobile_api/")
            val query = parseForm(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.readBytes()
            val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val form = if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(String(body, Charsets.UTF_8))
            } else {
                emptyMap()
            }
            val parts = if (type.startsWith("multipart/")) parseMultipart(type, body) else emptyMap()
            val text = parts.filterValues { it.second == null }.mapValues { String(it.value.first, Charsets.UTF_8) }
            val uploads = parts.filterValues { it.second != null }.mapValues { Upload(it.value.second!!, it.value.first) }
            val user = synchronized(this) { query["session_id"]?.let { sessions[it] } }
            val call = Call(query + form + text, uploads, user)
            val handler = open[name] ?: signedIn[name]
            val reply: Map<String, Any?>? = synchronized(this) {
                when {
                    handler == null -> null
                    name in signedIn && user == null -> mapOf("code" to 401, "message" to "Сессия не найдена")
                    else -> handler(call)
                }
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    private fun parseForm(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    /** name to (bytes, content type of a file part, or null for a text part). */
    private fun parseMultipart(type: String, body: ByteArray): Map<String, Pair<ByteArray, String?>> {
        val boundary = "--" + type.substringAfter("boundary=").trim('"')
        // ISO-8859-1 keeps one char per byte, so the parts cut out of the text are the bytes sent.
        val raw = String(body, Charsets.ISO_8859_1)
        return raw.split(boundary).drop(1).filter { !it.startsWith("--") }.associate { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            val isFile = headers.contains("filename=")
            val contentType = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1)
            name to (content.toByteArray(Charsets.ISO_8859_1) to if (isFile) contentType ?: "application/octet-stream" else null)
        }
    }

    private fun error(code: Int, message: String) = mapOf("code" to code, "message" to message)

    private fun store(upload: Upload): Media {
        val id = nextId++
        files[id] = upload
        val kind = when {
            upload.type.startsWith("video") -> "video"
            upload.type.startsWith("audio") -> "audio"
            else -> "image"
        }
        return Media(id, kind, "${baseUrl}media/$id")
    }

    private fun isBlocked(a: User, b: User) = (a.id to b.id) in blocks || (b.id to a.id) in blocks

    private fun displayTime(millis: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(millis))

    private fun ownerJson(user: User) = mapOf(
        "id" to user.id,
        "username" to user.username,
        "name" to "${user.firstName} ${user.lastName}".trim().ifEmpty { user.username },
        "avatar" to user.avatar?.url.orEmpty(),
        "verified" to user.settings["verified"],
    )

    private fun pollJson(post: Post, viewer: User): Map<String, Any?>? {
        if (post.pollOptions.isEmpty()) return null
        val total = post.votes.size
        return mapOf(
            "has_voted" to if (viewer.id in post.votes) 1 else 0,
            "total" to total,
            "options" to post.pollOptions.mapIndexed { index, option ->
                val count = post.votes.values.count { it == index }
                mapOf(
                    "option" to option,
                    "total" to count,
                    "percentage" to if (total == 0) "0" else "%.1f".format(java.util.Locale.US, count * 100.0 / total),
                )
            },
        )
    }

    private fun postJson(post: Post, viewer: User): Map<String, Any?> = mapOf(
        "id" to post.id,
        "user_id" to post.author.id,
        "text" to post.text,
        "time" to displayTime(post.time),
        "url" to "${baseUrl}post/${post.id}",
        "replys_count" to posts.count { it.threadId == post.id }.toString(),
        "reposts_count" to post.reposts.size.toString(),
        "likes_count" to post.likes.size.toString(),
        "is_owner" to (post.author === viewer),
        "can_delete" to (post.author === viewer),
        "has_liked" to (viewer.id in post.likes),
        "has_saved" to (viewer.id in post.bookmarks),
        "has_reposted" to (viewer.id in post.reposts),
        "owner" to ownerJson(post.author),
        "media" to post.media.map { media ->
            mapOf("id" to media.id, "type" to media.type, "src" to media.url) +
                if (media.type == "video") mapOf("x" to mapOf("poster_thumb" to media.url)) else emptyMap()
        },
        "poll" to pollJson(post, viewer),
    )

    /** Newest first, strictly after the offset cursor (an id), one page. */
    private fun page(list: List<Post>, call: Call): List<Post> {
        val offset = call.fields["offset"]?.toLongOrNull()
        val size = call.fields["page_size"]?.toIntOrNull() ?: 15
        return list.sortedByDescending { it.id }.filter { offset == null || it.id < offset }.take(size)
    }

    private fun visiblePost(call: Call): Post? =
        posts.firstOrNull { it.id == call.id("post_id") && !isBlocked(call.me, it.author) }

    private fun feeds(call: Call): Map<String, Any?> {
        val me = call.me
        val shown = posts.filter { post ->
            post.threadId == 0L && !isBlocked(me, post.author) &&
                (post.author === me || (me.id to post.author.id) in follows)
        }
        return mapOf("code" to 200, "data" to mapOf("feeds" to page(shown, call).map { postJson(it, me) }))
    }

    /** Who may reply is the post's privacy: everyone, the author's followers, or those it mentions. */
    private fun canReply(post: Post, viewer: User) = when (post.privacy) {
        "followers" -> viewer === post.author || (viewer.id to post.author.id) in follows
        "mentioned" -> viewer === post.author || post.text.contains("@${viewer.username}")
        else -> true
    }

    private fun uploadPostMedia(call: Call): Map<String, Any?> {
        val upload = call.files["file"] ?: return error(400, "Файл не получен")
        pendingPostMedia.getOrPut(call.me.id) { mutableListOf() } += store(upload)
        return mapOf("code" to 200)
    }

    private fun publishPost(call: Call): Map<String, Any?> {
        val parent = posts.firstOrNull { it.id == call.id("thread_id") }
        if (call.id("thread_id") != 0L && (parent == null || !canReply(parent, call.me))) {
            return error(403, "Вы не можете ответить на эту публикацию")
        }
        val text = call.field("post_text").trim()
        val media = pendingPostMedia.remove(call.me.id).orEmpty()
        val options = call.fields["poll_data"]?.let { json ->
            gson.fromJson(json, com.google.gson.JsonArray::class.java).map { it.asJsonObject.get("value").asString }
        }.orEmpty()
        if (text.isEmpty() && media.isEmpty() && options.isEmpty()) return error(400, "Пустая публикация")
        val post = Post(nextId++, call.me, text, call.id("thread_id"), call.field("privacy").ifEmpty { "everyone" }, media, options)
        posts += post
        parent?.let { notify(it.author, call.me, "reply", post.id) }
        return mapOf("code" to 200, "data" to postJson(post, call.me))
    }

    /** The post, its ancestors (the root first) as prev and its replies (oldest first) as next. */
    private fun threadData(call: Call): Map<String, Any?> {
        val me = call.me
        val post = posts.firstOrNull { it.id == call.id("thread_id") && !isBlocked(me, it.author) }
            ?: return error(404, "Публикация не найдена")
        val ancestors = generateSequence(posts.firstOrNull { it.id == post.threadId }) { parent ->
            posts.firstOrNull { it.id == parent.threadId }
        }.toList().reversed()
        val replies = posts.filter { it.threadId == post.id && !isBlocked(me, it.author) }.sortedBy { it.id }
        return mapOf(
            "code" to 200,
            "data" to mapOf(
                "post" to postJson(post, me),
                "prev" to ancestors.map { postJson(it, me) },
                "next" to replies.map { postJson(it, me) },
                "can_reply" to canReply(post, me),
            ),
        )
    }

    private fun toggle(set: MutableSet<Long>, id: Long): Boolean = if (set.remove(id)) false else set.add(id)

    private fun likePost(call: Call): Map<String, Any?> {
        val post = visiblePost(call) ?: return error(404, "Публикация не найдена")
        val liked = toggle(post.likes, call.me.id)
        if (liked) notify(post.author, call.me, "like", post.id)
        return mapOf("code" to 200, "data" to mapOf("like" to liked), "post_likes" to post.likes.size.toString())
    }

    private fun repost(call: Call): Map<String, Any?> {
        val post = visiblePost(call) ?: return error(404, "Публикация не найдена")
        val reposted = toggle(post.reposts, call.me.id)
        if (reposted) notify(post.author, call.me, "repost", post.id)
        return mapOf("code" to 200, "data" to mapOf("repost" to reposted), "post_reposts" to post.reposts.size.toString())
    }

    private fun bookmark(call: Call): Map<String, Any?> {
        val post = visiblePost(call) ?: return error(404, "Публикация не найдена")
        return mapOf("code" to 200, "data" to mapOf("bookmark" to toggle(post.bookmarks, call.me.id)))
    }

    private fun votePoll(call: Call): Map<String, Any?> {
        val post = visiblePost(call) ?: return error(404, "Публикация не найдена")
        val option = call.fields["poll_id"]?.toIntOrNull() ?: -1
        return when {
            option !in post.pollOptions.indices -> error(400, "Нет такого варианта")
            call.me.id in post.votes -> error(400, "Вы уже проголосовали")
            else -> {
                post.votes[call.me.id] = option
                mapOf("code" to 200, "data" to mapOf("poll_data" to pollJson(post, call.me)))
            }
        }
    }

    private fun deletePost(call: Call): Map<String, Any?> {
        val post = visiblePost(call) ?: return error(404, "Публикация не найдена")
        if (post.author !== call.me) return error(403, "Можно удалить только свою публикацию")
        posts.remove(post)
        return mapOf("code" to 200)
    }

    private fun reportPost(call: Call): Map<String, Any?> {
        val post = visiblePost(call) ?: return error(404, "Публикация не найдена")
        if (call.field("reason").isBlank()) return error(400, "Укажите причину")
        post.reports += call.field("reason")
        return mapOf("code" to 200)
    }

    private fun blockUser(call: Call): Map<String, Any?> {
        val other = users.firstOrNull { it.id == call.id("user_id") && it !== call.me } ?: return error(404, "Пользователь не найден")
        val pair = call.me.id to other.id
        return if (blocks.remove(pair)) {
            mapOf("code" to 200, "message" to "Пользователь разблокирован")
        } else {
            blocks += pair
            follows.removeAll { it == pair || it == (other.id to call.me.id) }
            mapOf("code" to 200, "message" to "Пользователь заблокирован")
        }
    }

    private fun follow(call: Call): Map<String, Any?> {
        val other = users.firstOrNull { it.id == call.id("user_id") && it !== call.me } ?: return error(404, "Пользователь не найден")
        if (isBlocked(call.me, other)) return error(403, "Пользователь недоступен")
        val pair = call.me.id to other.id
        val pending = requests.firstOrNull { it.from === call.me && it.to === other }
        val following = when {
            follows.remove(pair) -> false
            pending != null -> !requests.remove(pending)
            // An account whose follow privacy is not "everyone" gets a request to accept.
            other.followPrivacy != "everyone" -> {
                requests += FollowRequest(nextId++, call.me, other)
                notify(other, call.me, "subscribe_request", null)
                true
            }
            else -> follows.add(pair).also { notify(other, call.me, "subscribe", null) }
        }
        return mapOf("code" to 200, "data" to mapOf("follow" to following))
    }

    private fun personJson(user: User, viewer: User) = ownerJson(user) + mapOf(
        "about" to user.settings["about"],
        "is_following" to ((viewer.id to user.id) in follows),
        "is_user" to (user === viewer),
    )

    /** One page of people in list order, after the offset cursor (a user id). */
    private fun people(list: List<User>, call: Call): Map<String, Any?> {
        val offset = call.fields["offset"]?.toLongOrNull()
        val size = call.fields["page_size"]?.toIntOrNull() ?: 25
        val shown = list.filter { !isBlocked(call.me, it) }
        val start = if (offset == null) 0 else shown.indexOfFirst { it.id == offset } + 1
        return mapOf("code" to 200, "data" to shown.drop(start).take(size).map { personJson(it, call.me) })
    }

    private fun searchPosts(call: Call): Map<String, Any?> {
        val q = call.field("query").trim()
        val found = posts.filter { !isBlocked(call.me, it.author) && it.text.contains(q, ignoreCase = true) }
        return mapOf("code" to 200, "data" to page(found, call).map { postJson(it, call.me) })
    }

    private fun searchPeople(call: Call): Map<String, Any?> {
        val q = call.field("query").trim()
        return people(users.filter { user ->
            user.username.contains(q, ignoreCase = true) ||
                "${user.firstName} ${user.lastName}".contains(q, ignoreCase = true)
        }, call)
    }

    /** Tags are read from the posts' text; each counts the posts that carry it. */
    private fun searchHashtags(call: Call): Map<String, Any?> {
        val q = call.field("query").trim().removePrefix("#")
        val counts = posts.filter { !isBlocked(call.me, it.author) }
            .flatMap { post -> Regex("#([\\p{L}\\p{N}_]+)").findAll(post.text).map { it.groupValues[1].lowercase() }.toSet() }
            .groupingBy { it }.eachCount()
        val size = call.fields["page_size"]?.toIntOrNull() ?: 20
        val data = counts.filterKeys { it.contains(q, ignoreCase = true) }.entries.sortedByDescending { it.value }.take(size)
            .map { (tag, count) ->
                mapOf("id" to tagIds.getOrPut(tag) { nextId++ }, "tag" to tag, "hashtag" to "#$tag", "total" to count.toString())
            }
        return mapOf("code" to 200, "data" to data)
    }

    private fun coverUrl(user: User) = user.cover?.let { "${it.url}?crop=${user.crop}" }.orEmpty()

    private fun profile(call: Call): Map<String, Any?> {
        val me = call.me
        val user = users.firstOrNull {
            it.id == call.id("user_id") || it.username.equals(call.field("username"), ignoreCase = true)
        } ?: return error(404, "Профиль не найден")
        if (isBlocked(me, user)) return error(403, "Профиль недоступен")
        return mapOf(
            "code" to 200,
            "data" to mapOf(
                "id" to user.id,
                "first_name" to user.firstName,
                "last_name" to user.lastName,
                "user_name" to user.username,
                "avatar" to user.avatar?.url.orEmpty(),
                "about_you" to user.settings["about"],
                "website" to user.settings["website"],
                "cover" to coverUrl(user),
                "cover_orig" to user.cover?.url.orEmpty(),
                "post_count" to posts.count { it.author === user && it.threadId == 0L },
                "follower_count" to follows.count { it.second == user.id },
                "following_count" to follows.count { it.first == user.id },
                "is_following" to ((me.id to user.id) in follows),
            ),
        )
    }

    /** posts: the user's own posts; media: those with media; likes: the posts the user liked. */
    private fun profilePosts(call: Call): Map<String, Any?> {
        val user = users.firstOrNull { it.id == call.id("user_id") } ?: return error(404, "Профиль не найден")
        val own = posts.filter { it.author === user && it.threadId == 0L }
        val list = when (call.field("type")) {
            "media" -> own.filter { it.media.isNotEmpty() }
            "likes" -> posts.filter { user.id in it.likes }
            else -> own
        }.filter { !isBlocked(call.me, it.author) }
        return mapOf("code" to 200, "data" to mapOf("posts" to page(list, call).map { postJson(it, call.me) }))
    }

    private fun reportProfile(call: Call): Map<String, Any?> {
        val user = users.firstOrNull { it.id == call.id("user_id") } ?: return error(404, "Профиль не найден")
        if (call.field("reason").isBlank()) return error(400, "Укажите причину")
        user.reports += call.me.id to call.field("reason")
        return mapOf("code" to 200)
    }

    /** A new cover (file part "cover") or, with action=reposition, a new crop of the current one. */
    private fun cover(call: Call): Map<String, Any?> {
        val me = call.me
        val upload = call.files["cover"]
        when {
            upload != null -> me.cover = store(upload)
            call.field("action") != "reposition" -> return error(400, "Файл не получен")
            me.cover == null -> return error(400, "Обложка ещё не загружена")
        }
        me.crop = listOf("crop_x", "crop_y", "crop_w", "crop_h").joinToString(",") { call.field(it) }
        return mapOf("code" to 200, "data" to mapOf("cover_url" to coverUrl(me), "cover_orig_url" to me.cover!!.url))
    }

    private fun bookmarks(call: Call): Map<String, Any?> {
        val saved = posts.filter { call.me.id in it.bookmarks && !isBlocked(call.me, it.author) }
        return mapOf("code" to 200, "data" to page(saved, call).map { postJson(it, call.me) })
    }

    private fun fetchLikes(call: Call): Map<String, Any?> {
        val post = visiblePost(call) ?: return error(404, "Публикация не найдена")
        return people(users.filter { it.id in post.likes }, call)
    }

    private fun fetchFollowers(call: Call): Map<String, Any?> {
        val user = users.firstOrNull { it.id == call.id("user_id") } ?: return error(404, "Пользователь не найден")
        return people(users.filter { (it.id to user.id) in follows }, call)
    }

    private fun fetchFollowing(call: Call): Map<String, Any?> {
        val user = users.firstOrNull { it.id == call.id("user_id") } ?: return error(404, "Пользователь не найден")
        return people(users.filter { (user.id to it.id) in follows }, call)
    }

    private fun notify(recipient: User, actor: User, subject: String, postId: Long?) {
        if (recipient !== actor) events += Event(nextId++, recipient, actor, subject, postId)
    }

    private fun notificationJson(id: Long, actor: User, subject: String, postId: Long?, time: Long) = mapOf(
        "id" to id,
        "notifier_id" to actor.id,
        "username" to actor.username,
        "name" to "${actor.firstName} ${actor.lastName}".trim(),
        "avatar" to actor.avatar?.url.orEmpty(),
        "subject" to subject,
        "post_id" to postId,
        "user_id" to actor.id,
        "time" to displayTime(time),
    )

    /** notifs: the events for this user, newest first; mentions: others' posts naming @username. */
    private fun notifications(call: Call): Map<String, Any?> {
        val me = call.me
        val offset = call.fields["offset"]?.toLongOrNull()
        val size = call.fields["page_size"]?.toIntOrNull() ?: 20
        val data = if (call.field("type") == "mentions") {
            posts.filter { it.author !== me && !isBlocked(me, it.author) && Regex("@${Regex.escape(me.username)}\\b").containsMatchIn(it.text) }
                .map { notificationJson(it.id, it.author, "mention", it.id, it.time) }
        } else {
            events.filter { it.recipient === me && !isBlocked(me, it.actor) }
                .map { notificationJson(it.id, it.actor, it.subject, it.postId, it.time) }
        }.sortedByDescending { it["id"] as Long }.filter { offset == null || (it["id"] as Long) < offset }.take(size)
        return mapOf("code" to 200, "data" to data)
    }

    private fun followRequests(call: Call): Map<String, Any?> =
        mapOf("code" to 200, "data" to requests.filter { it.to === call.me }.map { personJson(it.from, call.me) + ("offset_id" to it.id) })

    private fun acceptFollow(call: Call): Map<String, Any?> {
        val request = requests.firstOrNull { it.id == call.id("req_id") && it.to === call.me } ?: return error(404, "Заявка не найдена")
        requests.remove(request)
        follows += request.from.id to call.me.id
        notify(request.from, call.me, "subscribe_accept", null)
        return mapOf("code" to 200)
    }

    private fun ignoreFollow(call: Call): Map<String, Any?> {
        val request = requests.firstOrNull { it.id == call.id("req_id") && it.to === call.me } ?: return error(404, "Заявка не найдена")
        requests.remove(request)
        return mapOf("code" to 200)
    }

    /** Countries and their cities, from stubs/data/geo_cities.tsv: id, code, name, cities. */
    private val geo: List<List<String>> by lazy {
        File("stubs/data/geo_cities.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }
    }
    private val countries get() = geo.map { mapOf("id" to it[0].toInt(), "code" to it[1], "name" to it[2]) }
    private val languages = listOf(mapOf("slug" to "russian", "name" to "Русский"), mapOf("slug" to "english", "name" to "English"))
    private val notifKeys = listOf("like", "subscribe", "subscribe_request", "subscribe_accept", "reply", "repost", "mention")
    private val socialKeys = listOf("vkontakte", "twitter", "instagram", "youtube", "tiktok", "linkedin", "facebook")

    /** GET: the account's settings with the option lists and blocked users; POST: one save action. */
    private fun accountSettings(call: Call): Map<String, Any?> {
        val me = call.me
        when (call.field("action")) {
            "" -> {
                val country = geo.firstOrNull { it[0].toInt() == me.settings["country_id"] }
                return mapOf(
                    "code" to 200,
                    "data" to me.settings + mapOf(
                        "first_name" to me.firstName, "last_name" to me.lastName, "username" to me.username, "email" to me.email,
                        "country_name" to country?.get(2).orEmpty(), "country_code" to country?.get(1).orEmpty(),
                        "avatar" to me.avatar?.url.orEmpty(), "cover" to coverUrl(me), "cover_orig" to me.cover?.url.orEmpty(),
                        "privacy" to me.privacy + ("follow_privacy" to me.followPrivacy),
                        "countries" to countries, "languages" to languages,
                        "blocked_users" to blocks.filter { it.first == me.id }.mapNotNull { pair -> users.firstOrNull { it.id == pair.second } }
                            .map { ownerJson(it) },
                    ),
                )
            }
            "save_profile" -> {
                val username = call.field("username").trim()
                if (username.isEmpty()) return error(400, "Укажите имя пользователя")
                if (users.any { it !== me && it.username.equals(username, ignoreCase = true) }) return error(400, "Это имя пользователя уже занято")
                me.firstName = call.field("first_name")
                me.lastName = call.field("last_name")
                me.username = username
                me.email = call.field("email").ifBlank { me.email }
                listOf("about", "website", "city", "gender").forEach { me.settings[it] = call.field(it) }
                me.settings["country_id"] = call.id("country_id").toInt()
            }
            "save_privacy" -> {
                me.followPrivacy = call.field("follow_privacy").ifBlank { "everyone" }
                listOf("profile_visibility", "contact_privacy", "online_ind").forEach { me.privacy[it] = call.field(it) }
                me.privacy["search_visibility"] = call.field("search_visibility") == "Y"
            }
            "save_notifs", "save_enotifs" -> me.settings[call.field("action").removePrefix("save_")] = notifKeys.associateWith { call.field(it) == "1" }
            "save_language" -> {
                if (languages.none { it["slug"] == call.field("language") }) return error(400, "Язык не поддерживается")
                me.settings["language"] = call.field("language")
            }
            "save_social" -> me.settings["social"] = socialKeys.associateWith { call.field(it) }
            "save_monetization" -> {
                me.settings["cont_monetization"] = if (call.field("status") == "Y") "Y" else "N"
                me.settings["subscription_price"] = call.field("price")
            }
            else -> return error(400, "Действие не поддерживается")
        }
        return mapOf("code" to 200)
    }

    private fun avatar(call: Call): Map<String, Any?> {
        val upload = call.files["avatar"] ?: return error(400, "Файл не получен")
        call.me.avatar = store(upload)
        return mapOf("code" to 200, "data" to mapOf("avatar_url" to call.me.avatar!!.url))
    }

    /** The country's cities whose name holds the query, up to limit. */
    private fun geoCities(call: Call): Map<String, Any?> {
        val country = geo.firstOrNull { it[0].toLong() == call.id("country_id") } ?: return error(404, "Страна не найдена")
        val query = call.field("query").trim()
        val cities = country[3].split(',').filter { it.contains(query, ignoreCase = true) }
        val limit = call.fields["limit"]?.toIntOrNull() ?: 200
        return mapOf(
            "code" to 200,
            "data" to mapOf("country_id" to country[0].toInt(), "country_code" to country[1], "total" to cities.size, "cities" to cities.take(limit), "countries" to countries),
        )
    }

    /** A request with a video: the account's verification becomes pending ("2"). */
    private fun verifyUser(call: Call): Map<String, Any?> {
        if (call.files["video_message"] == null) return error(400, "Прикрепите видео")
        if (call.field("full_name").isBlank()) return error(400, "Укажите полное имя")
        call.me.settings["verified"] = "2"
        return mapOf("code" to 200)
    }

    private fun changePassword(call: Call): Map<String, Any?> = when {
        call.field("old_password") != call.me.password -> error(400, "Неверный текущий пароль")
        call.field("new_password").length < 2 -> error(400, "Новый пароль слишком короткий")
        else -> {
            call.me.password = call.field("new_password")
            mapOf("code" to 200)
        }
    }

    /** With the right password the account and its sessions are gone. */
    private fun deleteAccount(call: Call): Map<String, Any?> {
        val me = call.me
        if (call.field("password") != me.password) return error(400, "Неверный пароль")
        users -= me
        sessions.values.removeAll { it === me }
        return mapOf("code" to 200)
    }

    /** One row per peer: the last message either way and how many of the peer's are unread. */
    private fun chats(call: Call): Map<String, Any?> {
        val me = call.me
        val mine = messages.filter { it.from === me || it.to === me }
        val data = mine.groupBy { if (it.from === me) it.to else it.from }.map { (peer, list) ->
            val last = list.maxBy { it.id }
            mapOf(
                "chat_id" to peer.id,
                "user_id" to peer.id,
                "username" to peer.username,
                "name" to "${peer.firstName} ${peer.lastName}".trim(),
                "avatar" to peer.avatar?.url.orEmpty(),
                "verified" to peer.settings["verified"],
                "last_message" to last.preview,
                "new_messages" to list.count { it.to === me && !it.read }.toString(),
                "time" to displayTime(last.time),
                "last_id" to last.id,
            )
        }.sortedByDescending { it["last_id"] as Long }
        return mapOf("code" to 200, "data" to data)
    }

    private fun messageJson(message: Message, viewer: User) = mapOf(
        "id" to message.id,
        "sent_by" to message.from.id,
        "sent_to" to message.to.id,
        "message" to message.text,
        "media_type" to (message.media?.type ?: "none"),
        "media_file" to message.media?.url,
        "audio_record" to message.media?.takeIf { it.type == "audio" }?.url,
        "side" to if (message.from === viewer) "right" else "left",
        "time" to displayTime(message.time),
    )

    private fun conversation(me: User, peerId: Long) =
        messages.filter { (it.from === me && it.to.id == peerId) || (it.to === me && it.from.id == peerId) }

    /** Oldest first: the newest page, or with offset_up the page just before that message; reading marks the peer's messages read. */
    private fun getMessages(call: Call): Map<String, Any?> {
        val size = call.fields["page_size"]?.toIntOrNull() ?: 30
        val all = conversation(call.me, call.id("user_id"))
        all.filter { it.to === call.me }.forEach { it.read = true }
        val older = if (call.id("offset_up") > 0) all.filter { it.id < call.id("offset_up") } else all
        return mapOf("code" to 200, "data" to older.takeLast(size).map { messageJson(it, call.me) })
    }

    private fun sendMessage(call: Call): Map<String, Any?> {
        val peer = users.firstOrNull { it.id == call.id("user_id") && it !== call.me } ?: return error(404, "Пользователь не найден")
        if (isBlocked(call.me, peer)) return error(403, "Пользователь недоступен")
        val text = call.field("message").trim()
        val upload = call.files["image"] ?: call.files["audio_file"]
        if (text.isEmpty() && upload == null) return error(400, "Пустое сообщение")
        val message = Message(nextId++, call.me, peer, text, upload?.let(::store))
        messages += message
        return mapOf("code" to 200, "data" to messageJson(message, call.me))
    }

    private fun deleteMessage(call: Call): Map<String, Any?> {
        val message = messages.firstOrNull { it.id == call.id("message_id") && it.from === call.me } ?: return error(404, "Сообщение не найдено")
        messages -= message
        return mapOf("code" to 200)
    }

    private fun clearChat(call: Call): Map<String, Any?> {
        messages -= conversation(call.me, call.id("user_id")).toSet()
        return mapOf("code" to 200)
    }

    private fun getSwifts(call: Call): Map<String, Any?> {
        val me = call.me
        val dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        val authors = users.filter { it === me || (me.id to it.id) in follows }.filter { !isBlocked(me, it) }
        val data = authors.mapNotNull { author ->
            val active = swifts[author.id].orEmpty().filter { it.time > dayAgo }
            if (active.isEmpty()) return@mapNotNull null
            ownerJson(author) + mapOf(
                "is_user" to (author === me),
                "has_unseen" to active.any { me.id !in it.seenBy },
                "swift" to active.map { swift ->
                    mapOf(
                        "swid" to swift.id.toString(),
                        "type" to swift.media.type,
                        "text" to swift.text,
                        "time" to displayTime(swift.time),
                        "seen" to if (me.id in swift.seenBy) 1 else 0,
                        "media" to if (swift.media.type == "video") mapOf("source" to swift.media.url) else mapOf("src" to swift.media.url),
                    )
                },
            )
        }
        return if (data.isEmpty()) mapOf("code" to 204) else mapOf("code" to 200, "data" to data)
    }

    private fun uploadSwiftMedia(call: Call): Map<String, Any?> {
        val upload = call.files["file"] ?: return error(400, "Файл не получен")
        pendingSwiftMedia[call.me.id] = store(upload)
        return mapOf("code" to 200)
    }

    private fun publishSwift(call: Call): Map<String, Any?> {
        val media = pendingSwiftMedia.remove(call.me.id) ?: return error(400, "Сначала загрузите фото или видео")
        swifts.getOrPut(call.me.id) { mutableListOf() } += Swift(nextId++, media, call.field("swift_text").trim())
        return mapOf("code" to 200)
    }

    private fun regSwiftView(call: Call): Map<String, Any?> {
        val swift = swifts.values.flatten().firstOrNull { it.id.toString() == call.field("swid") } ?: return error(404, "История не найдена")
        swift.seenBy += call.me.id
        return mapOf("code" to 200)
    }

    private fun signup(call: Call): Map<String, Any?> {
        val email = call.field("email").trim()
        val username = call.field("username").trim()
        return when {
            email.isEmpty() || username.isEmpty() || call.field("password").isEmpty() ->
                error(400, "Заполните имя пользователя, email и пароль")
            users.any { it.email.equals(email, ignoreCase = true) } -> error(400, "Этот email уже занят")
            users.any { it.username.equals(username, ignoreCase = true) } -> error(400, "Это имя пользователя уже занято")
            else -> {
                users += User(
                    id = nextId++,
                    firstName = call.field("first_name").trim(),
                    lastName = call.field("last_name").trim(),
                    username = username,
                    email = email,
                    password = call.field("password"),
                )
                mapOf("code" to 200, "message" to "Регистрация завершена")
            }
        }
    }

    private fun login(call: Call): Map<String, Any?> {
        val user = users.firstOrNull { it.email.equals(call.field("email").trim(), ignoreCase = true) }
        if (user == null || user.password != call.field("password")) {
            return error(400, "Неверный email или пароль")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return mapOf(
            "code" to 200,
            "data" to mapOf(
                "user" to mapOf(
                    "user_id" to user.id,
                    "first_name" to user.firstName,
                    "last_name" to user.lastName,
                    "user_name" to user.username,
                    "email" to user.email,
                )
            ),
            "auth" to mapOf("auth_token" to token),
        )
    }

    private fun resetPassword(call: Call): Map<String, Any?> {
        val email = call.field("email").trim()
        return if (users.any { it.email.equals(email, ignoreCase = true) }) {
            // This reply says a reset link was mailed to the address, but the stub sends no mail
            // and leaves the password unchanged. It only checks that some account has this email.
            mapOf("code" to 200, "message" to "Ссылка для сброса пароля отправлена на $email")
        } else {
            error(404, "Пользователь с email $email не найден")
        }
    }

    private fun logout(call: Call): Map<String, Any?> {
        sessions.remove(call.field("session_id"))
        return mapOf("code" to 200)
    }
}

fun main() {
    val server = StubServer(System.getProperty("sellavik.stubPort", "8080").toInt()).start()
    println("SellaVik stand-in backend on ${server.baseUrl}")
}

/*
 * Declares the client's HTTP contract with the mobile backend as a Retrofit service: each suspend
 * method maps to one relative endpoint, and Retrofit turns its annotated arguments into a query
 * string, a form-encoded body or a multipart body. Every call returns the same RawApiResponse, so
 * parsing a result is left to the caller. Lists are paged with an optional offset plus a page size
 * whose default differs per endpoint. Several endpoints are shared by more than one method, and a
 * method's fixed type or action field tells the server which operation is meant.
 */
package ru.sellavik.app.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL's own path rather
 * than the host root. Being suspend functions, a non-2xx status surfaces as Retrofit's
 * HttpException and a transport failure as an IOException, so callers must catch both.
 */
interface SellaVikApi {

    /**
     * Kotlin fills in device_type before Retrofit sees the call, so the form body always carries
     * three fields unless the caller overrides it.
     */
    @FormUrlEncoded
    @POST("mobile_api/login")
    suspend fun login(
        @Field("email")       email: String,
        @Field("password")    password: String,
        @Field("device_type") deviceType: String = "android",
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/resetpassword")
    suspend fun resetPassword(
        @Field("email") email: String,
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/signup")
    suspend fun signup(
        @Field("first_name") firstName: String,
        @Field("last_name")  lastName: String,
        @Field("username")   username: String,
        @Field("email")      email: String,
        @Field("password")   password: String,
    ): RawApiResponse

    /**
     * Takes no arguments, so the request identifies nothing in its own parameters.
     */
    @POST("mobile_api/logout")
    suspend fun logout(): RawApiResponse

    @GET("mobile_api/feeds")
    suspend fun getFeeds(
        @Query("offset")    offset: Long? = null,
        @Query("page_size") pageSize: Int = 15,
    ): RawApiResponse

    /**
     * Both lookups are optional and independently omitted when null, so calling with neither sends
     * a request with no query string at all.
     */
    @GET("mobile_api/profile")
    suspend fun getProfile(
        @Query("user_id")  userId: Long? = null,
        @Query("username") username: String? = null,
    ): RawApiResponse

    /**
     * The type query is always present and defaults to "posts". Offset follows the same
     * omit-when-null paging as the feed.
     */
    @GET("mobile_api/profile_posts")
    suspend fun getProfilePosts(
        @Query("user_id")   userId: Long,
        @Query("type")      type: String = "posts",
        @Query("offset")    offset: Long? = null,
        @Query("page_size") pageSize: Int = 15,
    ): RawApiResponse

    @GET("mobile_api/search_people")
    suspend fun searchPeople(
        @Query("query")     query: String,
        @Query("offset")    offset: Long? = null,
        @Query("page_size") pageSize: Int = 15,
    ): RawApiResponse

    @GET("mobile_api/search_posts")
    suspend fun searchPosts(
        @Query("query")     query: String,
        @Query("offset")    offset: Long? = null,
        @Query("page_size") pageSize: Int = 15,
    ): RawApiResponse

    /**
     * Same shape as the people and post searches, but a default page holds 20 items instead of 15.
     */
    @GET("mobile_api/search_hashtags")
    suspend fun searchHashtags(
        @Query("query")     query: String,
        @Query("offset")    offset: Long? = null,
        @Query("page_size") pageSize: Int = 20,
    ): RawApiResponse

    @GET("mobile_api/thread_data")
    suspend fun getThreadData(
        @Query("thread_id") threadId: Long,
    ): RawApiResponse

    /**
     * Unlike the other paged calls, offset is non-nullable here, so even the first page must pass
     * an explicit value.
     */
    @GET("mobile_api/thread_replys")
    suspend fun getThreadReplies(
        @Query("thread_id") threadId: Long,
        @Query("offset")    offset: Long,
        @Query("page_size") pageSize: Int = 15,
    ): RawApiResponse

    /**
     * thread_id and privacy are always sent, with 0 and "everyone" unless overridden. poll_data is
     * left out of the form entirely when null.
     */
    @FormUrlEncoded
    @POST("mobile_api/publish_post")
    suspend fun publishPost(
        @Field("post_text") postText: String,
        @Field("thread_id") threadId: Long = 0,
        @Field("privacy")   privacy: String = "everyone",
        @Field("poll_data") pollData: String? = null,
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/like_post")
    suspend fun likePost(@Field("post_id") postId: Long): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/publication_repost")
    suspend fun repost(@Field("post_id") postId: Long): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/add_bookmark")
    suspend fun bookmark(@Field("post_id") postId: Long): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/delete_post")
    suspend fun deletePost(@Field("post_id") postId: Long): RawApiResponse

    /**
     * An empty default comment is still sent as an empty comment field. Only a null value would
     * drop it.
     */
    @FormUrlEncoded
    @POST("mobile_api/publication_report")
    suspend fun reportPost(
        @Field("post_id") postId: Long,
        @Field("reason") reason: String,
        @Field("comment") comment: String = ""
    ): RawApiResponse

    @FormUrlEncoded @POST("mobile_api/profile_report")
    suspend fun reportProfile(
        @Field("user_id") userId: Long,
        @Field("reason") reason: String,
        @Field("comment") comment: String = ""
    ): RawApiResponse

    @FormUrlEncoded @POST("mobile_api/block_user")
    suspend fun blockUser(@Field("user_id") userId: Long): RawApiResponse

    /**
     * Only the user id is sent and no direction flag, so the request itself does not say whether
     * to follow or unfollow.
     */
    @FormUrlEncoded
    @POST("mobile_api/follow")
    suspend fun toggleFollow(@Field("user_id") userId: Long): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/accept_follow")
    suspend fun acceptFollow(@Field("req_id") reqId: Long): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/ignore_follow")
    suspend fun ignoreFollow(@Field("req_id") reqId: Long): RawApiResponse

    /**
     * The Kotlin parameter is optionIndex, but it travels under the form name poll_id.
     */
    @FormUrlEncoded
    @POST("mobile_api/vote_polls")
    suspend fun votePoll(
        @Field("post_id")   postId: Long,
        @Field("poll_id")   optionIndex: Int,
    ): RawApiResponse

    @GET("mobile_api/fetch_likes")
    suspend fun fetchLikes(
        @Query("post_id")   postId: Long,
        @Query("offset")    offset: Long? = null,
        @Query("page_size") pageSize: Int = 20,
    ): RawApiResponse

    @GET("mobile_api/fetch_followers")
    suspend fun fetchFollowers(
        @Query("user_id") userId: Long,
        @Query("offset")  offset: Long? = null,
        @Query("page_size") pageSize: Int = 25,
    ): RawApiResponse

    @GET("mobile_api/fetch_following")
    suspend fun fetchFollowing(
        @Query("user_id") userId: Long,
        @Query("offset")  offset: Long? = null,
        @Query("page_size") pageSize: Int = 25,
    ): RawApiResponse

    @GET("mobile_api/follow_requests")
    suspend fun fetchFollowRequests(
        @Query("offset")  offset: Long? = null,
        @Query("page_size") pageSize: Int = 25,
    ): RawApiResponse

    @GET("mobile_api/get_bookmarks")
    suspend fun getBookmarks(
        @Query("offset")    offset: Long? = null,
        @Query("page_size") pageSize: Int = 15,
    ): RawApiResponse

    @GET("mobile_api/get_notifications")
    suspend fun getNotifications(
        @Query("type")      type: String = "notifs",
        @Query("offset")    offset: Long? = null,
        @Query("page_size") pageSize: Int = 20,
    ): RawApiResponse

    @GET("mobile_api/get_chats")
    suspend fun getChats(): RawApiResponse

    /**
     * Both offsets are optional and dropped when null. With neither set, only user_id and
     * page_size=30 go out.
     */
    @GET("mobile_api/get_messages")
    suspend fun getMessages(
        @Query("user_id")      userId: Long,
        @Query("offset_up")    offsetUp: Long? = null,
        @Query("offset_down")  offsetDown: Long? = null,
        @Query("page_size")    pageSize: Int = 30,
    ): RawApiResponse

    /**
     * Shares send_message with the two multipart variants and differs only in encoding. A null
     * message omits the field while type stays "text".
     */
    @FormUrlEncoded
    @POST("mobile_api/send_message")
    suspend fun sendTextMessage(
        @Field("user_id") userId: Long,
        @Field("type")    type: String = "text",
        @Field("message") message: String?,
    ): RawApiResponse

    @Multipart
    @POST("mobile_api/send_message")
    suspend fun sendAudioMessage(
        @Part("user_id") userId: RequestBody,
        @Part("type")    type: RequestBody,
        @Part audioFile: MultipartBody.Part,
    ): RawApiResponse

    /**
     * Same encoding as the audio variant. The caller's type body and the part's own form-data name
     * describe the attachment.
     */
    @Multipart
    @POST("mobile_api/send_message")
    suspend fun sendMediaMessage(
        @Part("user_id") userId: RequestBody,
        @Part("type")    type: RequestBody,
        @Part image:      MultipartBody.Part,
    ): RawApiResponse

    /**
     * delete_chat is sent as the string "1" unless the caller passes another value.
     */
    @FormUrlEncoded
    @POST("mobile_api/clear_chat")
    suspend fun clearChat(
        @Field("user_id")     userId: Long,
        @Field("delete_chat") deleteChat: String = "1",
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/delete_message")
    suspend fun deleteMessage(@Field("message_id") messageId: Long): RawApiResponse

    // ── Настройки аккаунта ────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("mobile_api/gen_settings")
    suspend fun updateGenSettings(
        @Field("first_name")  firstName: String,
        @Field("last_name")   lastName: String,
        @Field("username")    username: String,
        @Field("email")       email: String,
        @Field("about")       about: String,
        @Field("website")     website: String,
        @Field("gender")      gender: String,
        @Field("country_id")  countryId: Int = 1,
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/change_password")
    suspend fun changePassword(
        @Field("old_password") oldPassword: String,
        @Field("new_password") newPassword: String,
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/delete_account")
    suspend fun deleteAccount(@Field("password") password: String): RawApiResponse

    @GET("mobile_api/get_priv_settings")
    suspend fun getPrivacySettings(): RawApiResponse

    /**
     * Writes four privacy values to their own endpoint. saveFullPrivacy writes the same four plus
     * online_ind through account_settings instead.
     */
    @FormUrlEncoded
    @POST("mobile_api/set_priv_settings")
    suspend fun setPrivacySettings(
        @Field("profile_visibility") profileVisibility: String,
        @Field("contact_privacy")    contactPrivacy: String,
        @Field("search_visibility")  searchVisibility: String,
        @Field("follow_privacy")     followPrivacy: String,
    ): RawApiResponse

    /**
     * The file part must carry its own form-data name, as with the chat attachments.
     */
    @Multipart
    @POST("mobile_api/avatar")
    suspend fun uploadAvatar(
        @Part avatar: MultipartBody.Part,
    ): RawApiResponse

    /**
     * Retrofit skips null parts, so calling with only the image uploads it with no crop fields.
     * Passing all four adds crop_x, crop_y, crop_w and crop_h as extra parts.
     */
    @Multipart
    @POST("mobile_api/cover")
    suspend fun uploadCover(
        @Part cover: MultipartBody.Part,
        @Part("crop_x") cropX: RequestBody? = null,
        @Part("crop_y") cropY: RequestBody? = null,
        @Part("crop_w") cropW: RequestBody? = null,
        @Part("crop_h") cropH: RequestBody? = null,
    ): RawApiResponse

    /**
     * Hits the same path as uploadCover but sends no file, only a form body with action=reposition
     * and the four crop values as strings. For example, cropX "0", cropY "40", cropW "1200" and
     * cropH "400" become action=reposition&crop_x=0&crop_y=40&crop_w=1200&crop_h=400.
     */
    @FormUrlEncoded
    @POST("mobile_api/cover")
    suspend fun repositionCover(
        @Field("action")  action: String = "reposition",
        @Field("crop_x")  cropX: String,
        @Field("crop_y")  cropY: String,
        @Field("crop_w")  cropW: String,
        @Field("crop_h")  cropH: String,
    ): RawApiResponse

    @GET("mobile_api/get_swifts")
    suspend fun getSwifts(): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/publish_swift")
    suspend fun publishSwift(@Field("swift_text") swiftText: String): RawApiResponse

    /**
     * Same two-part shape as uploadPostMedia: a type body plus a self-named file part, differing
     * only in path.
     */
    @Multipart
    @POST("mobile_api/upload_swift_media")
    suspend fun uploadSwiftMedia(
        @Part("type") type: RequestBody,
        @Part file: MultipartBody.Part,
    ): RawApiResponse

    /**
     * swid is a string while the user id is numeric, and both are always sent.
     */
    @FormUrlEncoded
    @POST("mobile_api/reg_swift_view")
    suspend fun regSwiftView(
        @Field("swid") swid: String,
        @Field("user_id") userId: Long,
    ): RawApiResponse

    /**
     * Name and text go as RequestBody parts. The video part must supply its own form-data name.
     */
    @Multipart
    @POST("mobile_api/verify_user")
    suspend fun verifyUser(
        @Part("full_name") fullName: RequestBody,
        @Part("text_message") textMessage: RequestBody,
        @Part videoMessage: MultipartBody.Part,
    ): RawApiResponse

    /**
     * account_settings is multiplexed by the action field. Each save method defaults it to its own
     * value (save_profile, save_monetization, save_language, save_privacy, save_social), so
     * callers must leave action as is to hit the intended branch.
     */
    @FormUrlEncoded
    @POST("mobile_api/account_settings")
    suspend fun saveFullAccountProfile(
        @Field("action") action: String = "save_profile",
        @Field("first_name") firstName: String,
        @Field("last_name") lastName: String,
        @Field("username") username: String,
        @Field("email") email: String,
        @Field("about") about: String,
        @Field("website") website: String,
        @Field("city") city: String,
        @Field("country_id") countryId: Int,
        @Field("gender") gender: String,
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/account_settings")
    suspend fun saveMonetization(
        @Field("action") action: String = "save_monetization",
        @Field("status") status: String,
        @Field("price") price: String,
    ): RawApiResponse

    /**
     * Unlike its sibling save methods, this one has no default action, so every caller must pass
     * the action string explicitly.
     */
    @FormUrlEncoded
    @POST("mobile_api/account_settings")
    suspend fun saveAccountNotifs(
        @Field("action") action: String,
        @Field("like") like: String,
        @Field("subscribe") subscribe: String,
        @Field("subscribe_request") subscribeRequest: String,
        @Field("subscribe_accept") subscribeAccept: String,
        @Field("reply") reply: String,
        @Field("repost") repost: String,
        @Field("mention") mention: String,
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/account_settings")
    suspend fun saveAccountLanguage(
        @Field("action") action: String = "save_language",
        @Field("language") language: String,
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/account_settings")
    suspend fun saveFullPrivacy(
        @Field("action") action: String = "save_privacy",
        @Field("profile_visibility") profileVisibility: String,
        @Field("follow_privacy") followPrivacy: String,
        @Field("contact_privacy") contactPrivacy: String,
        @Field("search_visibility") searchVisibility: String,
        @Field("online_ind") onlineInd: String,
    ): RawApiResponse

    @FormUrlEncoded
    @POST("mobile_api/account_settings")
    suspend fun saveSocialLinks(
        @Field("action") action: String = "save_social",
        @Field("vkontakte") vkontakte: String,
        @Field("twitter") twitter: String,
        @Field("instagram") instagram: String,
        @Field("youtube") youtube: String,
        @Field("tiktok") tiktok: String,
        @Field("linkedin") linkedin: String,
        @Field("facebook") facebook: String,
    ): RawApiResponse

    /**
     * The empty default query is still sent as query= rather than omitted. limit defaults to 200.
     */
    @GET("mobile_api/geo_cities")
    suspend fun getGeoCities(
        @Query("country_id") countryId: Int,
        @Query("query") query: String = "",
        @Query("limit") limit: Int = 200,
    ): RawApiResponse

    /**
     * A GET on the same path the save methods POST to, carrying no action or other parameters.
     */
    @GET("mobile_api/account_settings")
    suspend fun getFullAccountSettings(): RawApiResponse

    /**
     * Posts media through the same type-plus-file multipart shape used for swifts. The caller
     * builds both parts.
     */
    @Multipart
    @POST("mobile_api/upload_post_media")
    suspend fun uploadPostMedia(
        @Part("type") type: RequestBody,
        @Part file: MultipartBody.Part,
    ): RawApiResponse
}

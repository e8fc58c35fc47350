/*
 * Builds the Retrofit implementation of SellaVikApi over an OkHttp client with no HTTP cache. Each
 * request passes an interceptor that adds no-cache headers and, when a token exists, a session_id
 * query parameter, then a logging interceptor set to log nothing. Bodies are parsed by one shared
 * lenient Gson.
 */
package ru.sellavik.app.data

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** The API host; the system property "sellavik.baseUrl" points it elsewhere (a local stand-in). */
    val baseUrl: String
        get() = System.getProperty("sellavik.baseUrl") ?: "https://api.sample-host.example/"

    val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    fun create(sessionStore: SessionStore): SellaVikApi {
        val authInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()
            // The in-memory token wins over the stored session's token; a null or blank result
            // leaves the URL unchanged.
            val authToken = sessionStore.currentToken ?: sessionStore.session?.authToken

            val requestBuilder = originalRequest.newBuilder()
                .header("Cache-Control", "no-cache, no-store")
                .header("Pragma", "no-cache")

            if (!authToken.isNullOrBlank()) {
                // addQueryParameter appends, so a URL already carrying session_id gets a second
                // one.
                val urlWithToken = originalRequest.url.newBuilder()
                    .addQueryParameter("session_id", authToken)
                    .build()
                requestBuilder.url(urlWithToken)
            }

            chain.proceed(requestBuilder.build())
        }

        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            // Без HTTP-кэша: ответы всегда берутся с сервера.
            .cache(null)
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(SellaVikApi::class.java)
    }
}

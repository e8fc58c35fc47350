/*
 * Optional thumbnail URLs found under a media item's x key.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class PostMediaExtra(
    @SerializedName("image_thumb") val imageThumb: String? = null,
    @SerializedName("poster_thumb") val posterThumb: String? = null,
)

/*
 * Holds country and city lookup data read by Gson. When a key is missing from the JSON, its field
 * keeps the default.
 */
package ru.sellavik.app.data

import com.google.gson.annotations.SerializedName

data class GeoCitiesData(
    @SerializedName("country_id") val countryId: Int = 0,
    @SerializedName("country_code") val countryCode: String = "",
    val total: Int = 0,
    val cities: List<String> = emptyList(),
    val countries: List<CountryOption> = emptyList()
)

/*
 * Fetches the cities of a country that match a search query, returning the repository's Result
 * unchanged.
 */
package ru.sellavik.app.ui.screens

import ru.sellavik.app.data.GeoCitiesData
import ru.sellavik.app.data.SellaVikRepository

internal suspend fun loadGeoCities(
    repository: SellaVikRepository,
    countryId: Int,
    query: String
): Result<GeoCitiesData> = repository.getGeoCities(countryId, query)

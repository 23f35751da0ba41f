/*
 * Fetches governorates and the districts of each governorate from the API, keeping every result in
 * memory for as long as this repository instance lives. Repeated calls return the cached list
 * without a network request, and nothing clears or expires the cache.
 */
package com.velvinor.hotspot.data

import com.velvinor.hotspot.data.model.District
import com.velvinor.hotspot.data.model.DistrictsResult
import com.velvinor.hotspot.data.model.Governorate
import com.velvinor.hotspot.data.model.GovernoratesResult
import com.velvinor.hotspot.data.network.ApiClient

class LocationsRepository(
    private val api: ApiClient,
) {
    private var governorates: List<Governorate>? = null
    private val districts = mutableMapOf<String, List<District>>()

    suspend fun governorates(): List<Governorate> {
        governorates?.let { return it }
        val result = api.get<GovernoratesResult>("/locations/governorates")
        governorates = result.governorates
        return result.governorates
    }

    suspend fun districts(governorateId: String): List<District> {
        // Districts are cached per governorate id. If the request throws, nothing is stored, so
        // the next call for that id retries.
        districts[governorateId]?.let { return it }
        val result = api.get<DistrictsResult>("/locations/governorates/$governorateId/districts")
        districts[governorateId] = result.districts
        return result.districts
    }
}

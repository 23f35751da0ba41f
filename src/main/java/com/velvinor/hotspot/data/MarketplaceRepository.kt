/*
 * Wraps the marketplace endpoints of the API: listing networks and their packages, adding and
 * removing favorites, and creating, purchasing and tracking orders. Every call evaluates
 * accessToken() as an argument to the API client, so with no stored login each call throws
 * IllegalStateException before any request is sent. Ids are interpolated directly into the request
 * paths.
 */
package com.velvinor.hotspot.data

import com.velvinor.hotspot.data.model.MarketplaceDeliveryResult
import com.velvinor.hotspot.data.model.MarketplaceFavoriteResult
import com.velvinor.hotspot.data.model.MarketplaceNetworksResult
import com.velvinor.hotspot.data.model.MarketplaceOrderResult
import com.velvinor.hotspot.data.model.MarketplaceOrdersResult
import com.velvinor.hotspot.data.model.MarketplacePackagesResult
import com.velvinor.hotspot.data.network.ApiClient
import com.velvinor.hotspot.security.SecureTokenStore

import java.net.URLEncoder

class MarketplaceRepository(
    private val api: ApiClient,
    private val tokenStore: SecureTokenStore,
) {

    suspend fun networks(
        search: String = "",
        favoritesOnly: Boolean = false,
        offset: Int = 0,
    ): MarketplaceNetworksResult {
        val path = if (favoritesOnly) "/marketplace/networks/favorites" else "/marketplace/networks"
        // The favorites endpoint gets only the optional search term; the full listing also pages
        // by PAGE items. Example: search " cafe " with offset 30 gives
        // "/marketplace/networks?search=cafe&limit=30&offset=30".
        val query = buildList {
            if (search.trim().isNotBlank()) add("search=" + URLEncoder.encode(search.trim(), Charsets.UTF_8.name()))
            if (!favoritesOnly) {
                add("limit=${PAGE}")
                add("offset=$offset")
            }
        }
        val suffix = if (query.isNotEmpty()) "?" + query.joinToString("&") else ""
        return api.get<MarketplaceNetworksResult>(path + suffix, accessToken())
    }

    /**
     * The request body is empty; the path alone identifies the network to mark as a favorite.
     */
    suspend fun addFavorite(networkId: String): MarketplaceFavoriteResult =
        api.post("/marketplace/networks/$networkId/favorite", emptyMap<String, Any>(), accessToken())

    suspend fun removeFavorite(networkId: String): MarketplaceFavoriteResult =
        api.delete("/marketplace/networks/$networkId/favorite", accessToken())

    suspend fun packages(networkId: String, asReseller: Boolean = false): MarketplacePackagesResult {
        val query = if (asReseller) "?as=reseller" else ""
        return api.get<MarketplacePackagesResult>("/marketplace/networks/$networkId/packages$query", accessToken())
    }

    suspend fun createOrder(
        packageId: String,
        quantity: Int,
        phoneNumber: String?,
        payFromAccount: Boolean = false,
    ): MarketplaceOrderResult {
        val body = mutableMapOf<String, Any?>(
            "package_id" to packageId,
            "quantity" to quantity,
        )
        if (phoneNumber != null) {
            // A blank phone number is left out of the request entirely.
            phoneNumber.trim().takeIf { it.isNotBlank() }?.let { body["phone_number"] = it }
        }
        // pay_from_account is sent only when true and is never sent as false.
        if (payFromAccount) body["pay_from_account"] = true
        return api.post("/marketplace/orders", body, accessToken())
    }

    suspend fun purchaseOrder(orderId: String): MarketplaceOrderResult =
        api.post("/marketplace/orders/$orderId/purchase", emptyMap<String, Any>(), accessToken())

    suspend fun order(orderId: String): MarketplaceOrderResult =
        api.get("/marketplace/orders/$orderId", accessToken())

    /**
     * Reads the same order result type as order(), but from the operations path instead of the
     * marketplace one.
     */
    suspend fun networkOrder(orderId: String): MarketplaceOrderResult =
        api.get("/operations/network/$orderId", accessToken())

    suspend fun orders(): MarketplaceOrdersResult =
        api.get("/marketplace/orders", accessToken())

    /**
     * The method is upper-cased before sending, so "cash" and "CASH" produce the same request.
     */
    suspend fun setDeliveryMethod(orderId: String, method: String): MarketplaceDeliveryResult =
        api.post(
            "/marketplace/orders/$orderId/delivery-method",
            mapOf("delivery_method" to method.uppercase()),
            accessToken(),
        )

    /**
     * Throws IllegalStateException with a localized login-required message when the store returns
     * no token.
     */
    private fun accessToken(): String =
        tokenStore.load()?.accessToken ?: throw IllegalStateException("تسجيل الدخول مطلوب.")

    companion object {
        // Sent as the limit on the paged, non-favorite network listing.
        const val PAGE = 30
    }
}

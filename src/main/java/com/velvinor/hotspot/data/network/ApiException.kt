package com.velvinor.hotspot.data.network

/**
 * Error type produced by the network client:
 *   - [statusCode] is the HTTP status;
 *   - [code] is the backend's machine error code, if any.
 */
class ApiException(
    val statusCode: Int,
    val code: String?,
    override val message: String,
) : Exception(message)

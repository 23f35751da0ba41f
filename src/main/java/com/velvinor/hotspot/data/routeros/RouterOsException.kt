/*
 * Error for RouterOS API failures, with a message and an optional cause.
 */
package com.velvinor.hotspot.data.routeros

class RouterOsException(message: String, cause: Throwable? = null) : Exception(message, cause)

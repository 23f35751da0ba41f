package com.velvinor.hotspot.data

/** A call's outcome as a value: its data, or the message to show when it failed. */
sealed class NetworkResult<out T> {
    data class Success<out T>(val data: T) : NetworkResult<T>()
    data class Error(val message: String?) : NetworkResult<Nothing>()
}

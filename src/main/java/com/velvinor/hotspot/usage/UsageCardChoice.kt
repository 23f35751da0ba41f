/*
 * Carries a username, tail and network name with a millisecond range.
 */
package com.velvinor.hotspot.usage

data class UsageCardChoice(
    val username: String,
    val tail: String,
    val networkName: String,
    val fromMillis: Long,
    val toMillis: Long,
)

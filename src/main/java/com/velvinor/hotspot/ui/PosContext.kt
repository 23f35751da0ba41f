/*
 * Holds account and network identifiers plus the network name as one value.
 */
package com.velvinor.hotspot.ui

data class PosContext(val accountId: String, val networkId: String, val networkName: String)

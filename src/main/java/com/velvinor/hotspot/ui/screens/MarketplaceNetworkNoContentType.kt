/*
 * Content-type function that ignores its item and always returns null.
 */
package com.velvinor.hotspot.ui.screens

private val marketplaceNetworkNoContentType: (Any?) -> Nothing? = { null }

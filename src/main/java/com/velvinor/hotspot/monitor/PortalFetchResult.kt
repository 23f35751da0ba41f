package com.velvinor.hotspot.monitor

/**
 * Outcome of fetching a portal status page: the page [html] and the
 * [cookies] collected during the fetch.
 */
data class PortalFetchResult(val html: String, val cookies: Map<String, String>)

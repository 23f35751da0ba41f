/*
 * Sends the link result's script to the router over an already open RouterOS connection.
 */
package com.velvinor.hotspot.ui

import com.velvinor.hotspot.data.model.LinkRouterResult
import com.velvinor.hotspot.data.routeros.RouterOsConnection

/** يُشغّل سكربت الربط على الراوتر. */
suspend fun runLinkScript(connection: RouterOsConnection, link: LinkRouterResult) {
    connection.runScript(link.script)
}

/*
 * Adapts a per-row key function into a per-index lookup over rows.
 */
package com.velvinor.hotspot.ui.screens.usage

private class FirewallKeyByIndexSecond(
    private val key: ((Any?) -> Any?),
    private val rows: List<*>,
) : ((Int) -> Any?) {
    override fun invoke(i: Int): Any? = key(rows[i])
}

/*
 * A row function that ignores its input and always returns null.
 */
package com.velvinor.hotspot.ui.screens.usage

private object FirewallNullKeySecond : ((Any?) -> Nothing?) {
    override fun invoke(row: Any?): Nothing? = null
}

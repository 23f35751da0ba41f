/*
 * Turns a per-item key function into a lookup by index, passing items[index] to key.
 */
package com.velvinor.hotspot.ui.screens

class CardUsageKeyByIndex(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(this.items[index]);
    }
}

/*
 * Turns a per-item content-type function into a lookup by index, passing items[index] to
 * contentType.
 */
package com.velvinor.hotspot.ui.screens

class CardUsageContentTypeByIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException before contentType runs.
        return contentType.invoke(this.items[index]);
    }
}

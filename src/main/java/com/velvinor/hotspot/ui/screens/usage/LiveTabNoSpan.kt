/*
 * Span function that returns null for every item, setting no span.
 */
package com.velvinor.hotspot.ui.screens.usage

private data object LiveTabNoSpan : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

package com.velvinor.hotspot.ui.screens

// Default content type of a lazy list item: none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

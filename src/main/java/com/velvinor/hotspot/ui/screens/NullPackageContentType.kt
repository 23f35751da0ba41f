package com.velvinor.hotspot.ui.screens

/**
 * Default content type for the package grid items: always null.
 */
private object NullPackageContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}

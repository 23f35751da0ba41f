/*
 * Key function that returns null for every item, whatever its type.
 */
package com.velvinor.hotspot.ui.screens

private object NullItemKey : ((Any) -> Any?) {
    override fun invoke(item: Any) = null
}

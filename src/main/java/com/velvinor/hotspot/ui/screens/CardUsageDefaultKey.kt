/*
 * Key function that returns null for every item it is given.
 */
package com.velvinor.hotspot.ui.screens

class CardUsageDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null;
    }
}

package com.velvinor.hotspot.update

/**
 * In-process "is the MainActivity UI on screen" flag.
 */
object MainActivityVisibility {
    /**
     * Volatile so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var visible: Boolean = false
}

package com.velvinor.hotspot.ui.screens

/** Process-wide memory of the board's filter and search query. */
internal object BoardMemory {
    /**
     * Lives for the whole process, so it outlasts screen recreation; starts on "waiting".
     */
    var filter: String = "waiting"
    var query: String = ""
}

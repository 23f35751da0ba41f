package com.velvinor.hotspot.monitor

/** Where a reading came from. */
enum class PortalReadingSource {
    /**
     * No step produced the values; the default for a new reading.
     */
    NONE,

    /** Read from a JSON response. */
    JSON,

    /** Matched by known text labels. */
    LABELS,

    /** Resolved from labels learned earlier for this router. */
    LEARNED,
}

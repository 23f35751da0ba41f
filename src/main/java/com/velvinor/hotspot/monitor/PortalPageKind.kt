package com.velvinor.hotspot.monitor

/** What the router's portal served. */
enum class PortalPageKind {
    /** The usage page. */
    STATUS,

    /** The router's login form. */
    LOGIN,

    /** Anything else. */
    UNKNOWN,
}

/*
 * Presence states relative to a network, including checking and missing configuration.
 */
package com.velvinor.hotspot.ui

enum class NetworkPresence { Unknown, Checking, Outside, Inside, ConfigMissing }

/*
 * Two operation scopes, Mine and Network, carried without any extra data.
 */
package com.velvinor.hotspot.ui

enum class OperationsScope {
    Mine,
    Network,
}

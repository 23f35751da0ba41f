/*
 * Names the four tabs of the usage monitor.
 */
package com.velvinor.hotspot.usage

enum class UsageTab { Overview, Apps, Live, Firewall }

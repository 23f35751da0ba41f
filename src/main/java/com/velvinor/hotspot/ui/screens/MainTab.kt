package com.velvinor.hotspot.ui.screens

/**
 * The tabs of the customer's bottom navigation, in the order they are drawn: the hub (home),
 * the operations list and the account. A screen passes its own tab so the bar marks it as the
 * current one.
 */
enum class MainTab { Hub, Operations, Account }

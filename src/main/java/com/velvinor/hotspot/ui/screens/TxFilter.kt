/*
 * Transaction filter choices, each carrying its Arabic on-screen label.
 */
package com.velvinor.hotspot.ui.screens

internal enum class TxFilter(val label: String) { All("الكل"), In("الوارد"), Out("المصروف") }

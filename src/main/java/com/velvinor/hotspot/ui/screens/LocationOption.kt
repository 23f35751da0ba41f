package com.velvinor.hotspot.ui.screens

/** One entry of a location picker (a governorate or a district): its id and its shown name. */
data class LocationOption(val id: String, val name: String)

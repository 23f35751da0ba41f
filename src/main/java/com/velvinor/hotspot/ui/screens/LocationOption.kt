package com.velvinor.hotspot.ui.screens

/** One choice in a location picker: a governorate or a district, by id and Arabic name. */
data class LocationOption(val id: String, val name: String)

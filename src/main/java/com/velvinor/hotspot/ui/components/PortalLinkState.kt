package com.velvinor.hotspot.ui.components

/** Where the device stands with the network's sign-in page, as [NetworkPortalButton] shows it. */
enum class PortalLinkState { SignedIn, Connected, Checking, UnknownWifi, NoWifi }

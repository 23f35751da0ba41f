/*
 * Licence status of a network, with Unknown kept apart from both answers.
 */
package com.velvinor.hotspot.ui

enum class NetworkLicenseState { Unknown, Licensed, Unlicensed }

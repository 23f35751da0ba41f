/*
 * The five states a setup step can hold; steps start as Pending.
 */
package com.velvinor.hotspot.ui

enum class RouterSetupStatus { Pending, Running, Done, Warned, Failed }

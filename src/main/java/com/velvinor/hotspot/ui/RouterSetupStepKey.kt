/*
 * Keys for the nine setup steps, declared in the order plan uses.
 */
package com.velvinor.hotspot.ui

enum class RouterSetupStepKey { Connect, Services, Portal, Prepare, Install, Verify, Tunnel, Fingerprint, Radius }

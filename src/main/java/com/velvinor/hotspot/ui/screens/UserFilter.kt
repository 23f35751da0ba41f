/*
 * Six user filter choices; declaration order sets each ordinal.
 */
package com.velvinor.hotspot.ui.screens

private enum class UserFilter { All, Customers, Owners, Shops, Admins, Inactive }

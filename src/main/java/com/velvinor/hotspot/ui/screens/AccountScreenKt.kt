package com.velvinor.hotspot.ui.screens

package com.velvinor.hotspot.usage

/** مرشّحات قائمة التطبيقات. */
enum class AppFilter { All, Used, Blocked }

package com.velvinor.hotspot.usage

/** أوضاع ترتيب قائمة استهلاك التطبيقات. */
enum class AppSort { MostUsed, LeastUsed, Name }

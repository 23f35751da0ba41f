package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One noise curve laid over a captcha: a quadratic curve from (x1, y1) to (x2, y2) bent towards
 * the control point (cx, cy). All coordinates are fractions of the canvas size.
 */
data class CaptchaNoiseStroke(
    @SerializedName("x1") val x1: Float = 0f,
    @SerializedName("y1") val y1: Float = 0f,
    @SerializedName("cx") val cx: Float = 0f,
    @SerializedName("cy") val cy: Float = 0f,
    @SerializedName("x2") val x2: Float = 0f,
    @SerializedName("y2") val y2: Float = 0f
)

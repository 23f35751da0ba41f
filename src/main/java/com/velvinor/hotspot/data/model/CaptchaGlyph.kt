package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * One character of a server-drawn captcha. [x] and [y] are fractions of the canvas width and
 * height, [size] scales the text to the canvas height and [rotation] is in degrees.
 */
data class CaptchaGlyph(
    @SerializedName("char") val char: String = "",
    @SerializedName("x") val x: Float = 0f,
    @SerializedName("y") val y: Float = 0f,
    @SerializedName("size") val size: Float = 1f,
    @SerializedName("rotation") val rotation: Float = 0f
)

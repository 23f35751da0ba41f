package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

/**
 * Captcha challenge: the [glyphs] to draw, the [noise] strokes laid over
 * them, and how long the challenge stays valid ([expiresIn]).
 */
data class SubscriptionChallenge(
    @SerializedName("challenge_id") val challengeId: String,
    @SerializedName("glyphs") val glyphs: List<CaptchaGlyph> = emptyList(),
    @SerializedName("noise") val noise: List<CaptchaNoiseStroke> = emptyList(),
    @SerializedName("expires_in") val expiresIn: Long = 300,
)

/*
 * Carries the job id returned when a card job is started.
 */
package com.velvinor.hotspot.data.model

import com.google.gson.annotations.SerializedName

data class CardJobStart(
    @SerializedName("job_id") val jobId: String
)

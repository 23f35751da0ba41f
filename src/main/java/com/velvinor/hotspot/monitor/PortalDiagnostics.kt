/*
 * Holds an immutable snapshot of what the portal monitor shows: its state, the portal and network
 * it watches, the latest poll readings, and running counts of polls and reports.
 */
package com.velvinor.hotspot.monitor

data class PortalDiagnostics(
    val monitorState: String = "لم يبدأ",
    val statusUrl: String? = null,
    val statusHost: String? = null,
    val cardId: String? = null,
    val portalUsername: String? = null,
    val portalName: String? = null,
    val networkIdentity: String? = null,
    val knownNetworkCount: Int = 0,
    val cookieNames: List<String> = emptyList(),
    val lastPollAtMillis: Long = 0L,
    val lastPollOk: Boolean? = null,
    val pageKind: String? = null,
    val source: String? = null,
    val dataRemainingBytes: Long? = null,
    val dataUsedBytes: Long? = null,
    val timeRemainingSeconds: Long? = null,
    val fields: List<PortalRawField> = emptyList(),
    val pollCount: Int = 0,
    val reportCount: Int = 0,
    val lastReport: String? = null,
    val lastError: String? = null,
) {
    /**
     * Clears only the values read from the last poll. State, URLs, card and network identity,
     * portal name, cookie names, poll time, counters, last report and last error all stay as they
     * are.
     */
    fun forgetReadings(): PortalDiagnostics = copy(
        portalUsername = null,
        lastPollOk = null,
        pageKind = null,
        source = null,
        dataRemainingBytes = null,
        dataUsedBytes = null,
        timeRemainingSeconds = null,
        fields = emptyList(),
    )
}

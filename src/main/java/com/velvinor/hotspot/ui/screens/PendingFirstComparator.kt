/*
 * Orders networks so that pending approval entries come first.
 */
package com.velvinor.hotspot.ui.screens

import com.velvinor.hotspot.data.model.PlatformNetwork
import kotlin.comparisons.compareValues

/** الطلبات المعلّقة (بانتظار الموافقة) أولاً، ثم البقية. */
private class PendingFirstComparator :
  Comparator<PlatformNetwork> {
  override fun compare(
    a: PlatformNetwork,
    b: PlatformNetwork,
  ): Int {
    // The status match ignores case, so 'PENDING_APPROVAL' ranks 0 against another status's 1 and
    // gives a negative result, while two pending or two non-pending networks compare equal.
    val ap = if (a.status.equals("pending_approval", ignoreCase = true)) 0 else 1
    val bp = if (b.status.equals("pending_approval", ignoreCase = true)) 0 else 1
    return compareValues(ap, bp)
  }
}

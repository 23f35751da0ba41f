/*
 * Holds every argument of one network row call, so the row can be run again later with a composer,
 * and invoking it forwards the stored values unchanged.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composer
import com.velvinor.hotspot.data.model.PlatformNetwork

internal class PlatformNetworkRowRestart(
  private val network: PlatformNetwork,
  private val firstFlag: Boolean,
  private val secondFlag: Boolean,
  private val firstValue: Long,
  private val secondValue: Long,
  private val thirdValue: Long,
  private val firstAction: () -> Unit,
  private val secondAction: () -> Unit,
  private val valueAction: (String) -> Unit,
  private val thirdAction: () -> Unit,
  private val fourthAction: () -> Unit,
  private val fifthAction: () -> Unit,
  private val sixthAction: () -> Unit,
  private val seventhAction: () -> Unit,
  private val changed: Int,
  private val defaults: Int,
) : Function2<Composer?, Int?, Unit> {
  /**
   * Arguments go to platformAdminScreenLambda61 in constructor order, followed by the composer and
   * force, so adding or reordering a field must match that function's parameter list.
   */
  override fun invoke(composer: Composer?, force: Int?) {
    platformAdminScreenLambda61(network, firstFlag, secondFlag, firstValue, secondValue, thirdValue, firstAction, secondAction, valueAction, thirdAction, fourthAction, fifthAction, sixthAction, seventhAction, changed, defaults, composer, force)
  }
}

/*
 * Shows a muted hint whose wording depends on ai: a prompt for free phrasing when it is true,
 * otherwise a sample question.
 */
package com.garsatro.vpn

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

class SupportScreenAiHint(
  private val ai: MutableState<Boolean>
) {
  @Composable
  fun Content() {
      val hint = if (ai.value) "Спросите своими словами" else "Например: как продлить?"
      Text(text = hint, style = body(14, FontWeight.Medium, C.muted))
  }
}

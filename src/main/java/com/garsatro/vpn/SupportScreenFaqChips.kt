/*
 * Renders the FAQ question chips inside a flow row. Tapping a chip passes that question, along
 * with the shared chat and state holders, to ask. Only the first four chips show until the extra
 * chip sets showAllFaq, after which every entry appears and that chip goes away.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class SupportScreenFaqChips(
  private val showAllFaq: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val m: AppModel,
  private val chat: SnapshotStateList<Pair<String, String>>,
  private val asking: MutableState<Boolean>,
  private val q: MutableState<String>,
  private val ai: MutableState<Boolean>,
  private val needHuman: MutableState<Boolean>
) {
  @OptIn(ExperimentalLayoutApi::class)
  @Composable
fun FlowRowScope.Content() {
      val topN = 4
      val shown = if (showAllFaq.value) FAQ else FAQ.take(topN)
      for (item in shown) {
        val (question, _) = item
        Chip(question, false) { ask(chat, scope, asking, q, ai, needHuman, m, question) }
      }
      if (!showAllFaq.value) {
        // The count is the number of hidden entries: with ten FAQ items it shows 6.
        val n = FAQ.size - topN
        val label = "Ещё " + n + " " + plural(n, "вопрос", "вопроса", "вопросов")
        Chip(label, false) { showAllFaq.value = true }
      }
  }
}

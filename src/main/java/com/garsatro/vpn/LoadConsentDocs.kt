/*
 * Loads consent documents into state; any failure leaves the previous list unchanged.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

suspend fun loadConsentDocs(
    model: AppModel,
  docs: MutableState<List<String>>,
  ) {
  runCatching { docs.value = model.cab.consentDocs() }
}

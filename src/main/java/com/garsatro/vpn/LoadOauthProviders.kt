/*
 * Loads OAuth provider names into state; on failure the previous list stays.
 */
package com.garsatro.vpn

import androidx.compose.runtime.MutableState

suspend fun loadOauthProviders(
    model: AppModel,
  providers: MutableState<List<String>>,
  ) {
  runCatching { providers.value = model.cab.oauthProviders() }
}

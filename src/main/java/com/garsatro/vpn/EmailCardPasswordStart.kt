/*
 * Stores secureStart's result for password in sent, then sets step to pass.
 */
package com.garsatro.vpn

suspend fun emailCardPasswordStart(m: AppModel, sent: androidx.compose.runtime.MutableState<String>, step: androidx.compose.runtime.MutableState<String>) { sent.value = m.cab.secureStart("password"); step.value = "pass" }

/*
 * Confirms the code, then clears it and sets step to mailnew; a throw skips both.
 */
package com.garsatro.vpn

suspend fun emailCardMailConfirm(m: AppModel, code: androidx.compose.runtime.MutableState<String>, step: androidx.compose.runtime.MutableState<String>) { m.cab.secureConfirm("emailchange", code.value); code.value = ""; step.value = "mailnew" }

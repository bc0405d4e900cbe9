/*
 * Starts an email change for the typed address, keeps the result in sent, clears code and sets
 * step to mailcode.
 */
package com.garsatro.vpn

suspend fun emailCardMailStart(m: AppModel, mail: androidx.compose.runtime.MutableState<String>, sent: androidx.compose.runtime.MutableState<String>, code: androidx.compose.runtime.MutableState<String>, step: androidx.compose.runtime.MutableState<String>) { sent.value = m.cab.secureStart("emailchange", mail.value); code.value = ""; step.value = "mailcode" }

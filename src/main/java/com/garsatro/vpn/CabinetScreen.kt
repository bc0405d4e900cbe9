/*
 * The cabinet tab. CabinetBody draws the account (balance, subscription cards, menus); this screen
 * puts it under pull-to-refresh, which rereads everything and waits until the model's refresh
 * ends, and owns the confirmOut flag that the body's "Выйти из аккаунта" row sets, showing the
 * sign-out question before model.signOut runs. launchAutopayChange is the autopay switch of AutopayCard:
 * it sends the new setting and rereads the subscription.
 */
package com.garsatro.vpn

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CabinetScreen(model: AppModel) {
    val context = LocalContext.current
    val confirmOut = remember { mutableStateOf(false) }
    // При входе на вкладку — свежие баланс и подписки
    LaunchedEffect(Unit) { model.refresh() }
    Background {
        Pull(remember(model) { refreshAndAwaitRenewal(model) }) {
            CabinetBody(model, model.sub, model.me, context, confirmOut)
        }
    }
    if (confirmOut.value) AlertDialog(
        onDismissRequest = { confirmOut.value = false },
        confirmButton = { TextButton(onClick = { confirmOut.value = false; model.signOut() }) {
            Text("Выйти", style = body(15, FontWeight.Bold, C.danger)) } },
        dismissButton = { TextButton(onClick = { confirmOut.value = false }) {
            Text("Остаться", style = body(15, FontWeight.Bold, C.text2)) } },
        title = { Text("Выйти из аккаунта?", style = display(17)) },
        text = { Text("VPN на этом телефоне выключится. Войти снова можно в любой момент.",
            style = body(14, FontWeight.Medium, C.text2)) },
        containerColor = C.bg2,
    )
}

/** Автопродление: [on] и за сколько дней [days]; пока запрос идёт — busy, итог — в shown/chosen. */
fun launchAutopayChange(on: Boolean, days: Int, scope: CoroutineScope, busy: MutableState<Boolean>,
                        shown: MutableState<Boolean>, chosen: MutableIntState, model: AppModel, sub: Sub): Any? {
    busy.value = true
    return scope.launch {
        try {
            model.cab.setAutopay(sub.id, on, days)
            shown.value = on; chosen.intValue = days
            model.refresh(true)
        } catch (e: Exception) {
            model.say(e.human)
        } finally {
            busy.value = false
        }
    }
}

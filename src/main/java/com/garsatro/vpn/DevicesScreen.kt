/*
 * Devices of the current subscription: this phone first, each with rename (RenameButton) and
 * unbind (deleteDeviceAndReload, with DeviceStatusText's warning); buying more places
 * (BuyDevicesSubmit) and reducing them (reduceDialogAction, limited by the server's ReduceInfo);
 * the connection link for other apps (loadConnectionLink); and a new key (DevicesRevoke), which
 * stops the old link everywhere. Every action reloads the list through loadDevices; the refresh button
 * and pull-to-refresh do the same. A hint from whoever opened the screen (model.devicesAsk) leads.
 */
package com.garsatro.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each dialog is driven by one remembered state. A non-null rename, drop or reducing, or a true
 * buying or revoking, keeps its dialog open; clearing the state closes it.
 */
@Composable
fun DevicesScreen(model: AppModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val sub = model.sub
    // Remembered once. It marks this phone's row, puts that row first in the sort and is passed to
    // every reload.
    val myHwid = remember { Servers.hwid(ctx) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val rename = remember { mutableStateOf<Device?>(null) }
    val name = remember { mutableStateOf("") }
    val drop = remember { mutableStateOf<Device?>(null) }
    val link = remember { mutableStateOf<String?>(null) }
    val buying = remember { mutableStateOf(false) }
    val reducing = remember { mutableStateOf<ReduceInfo?>(null) }
    val revoking = remember { mutableStateOf(false) }
    // Keyed on the subscription id, so the list loads on entry and again whenever the subscription
    // changes. loadDevices returns at once while sub is null.
    LaunchedEffect(sub?.id) { loadDevices(sub, scope, model, ctx, busy, err, myHwid) }
    // The toolbar button and pull-to-refresh reload with the same arguments. onRefresh goes
    // through DevicesLoadJoin, so the pull can wait for the list.
    Page(model, "Устройства",
        action = { DevicesRefreshButton(sub, scope, model, ctx, busy, err, myHwid).Content() },
        onRefresh = { DevicesLoadJoin(sub, scope, model, ctx, busy, err, myHwid)() }) {
        // The caller's hint is drawn first, even when there is no subscription.
        model.devicesAsk?.let { InfoBox(it) }
        if (sub == null) InfoBox("Подписки пока нет")
        else {
            // Until a load stores a Triple for this id, the screen shows an empty list with 0 used
            // and limit 0.
            val (list, used, limit) = model.devicesOf[sub.id] ?: Triple(emptyList(), 0, 0)
            // A stored limit of 0 falls back to the subscription's own deviceLimit. For example,
            // before loading with deviceLimit 3 this reads "Занято 0 из 3 мест".
            Text("Занято $used из ${if (limit > 0) limit else sub.deviceLimit} мест", style = body(14, FontWeight.Bold, C.text2))
            ErrorBox(err.value)
            // The empty-list hint shows only when no load is running and no error is shown, so it
            // never appears during loading or next to a failure.
            if (list.isEmpty()) { if (!busy.value && err.value == null) InfoBox("Устройств пока нет. Включите VPN, и телефон появится здесь.") }
            else Column(Modifier.fillMaxWidth().glass(20.dp)) {
                // Rename fills the field with the current title only for devices marked named; for
                // the others the field starts empty.
                for (d in list.sortedWith(HwidFirstComparator(myHwid))) DeviceRow(d, d.hwid == myHwid,
                    { name.value = if (d.named) d.title else ""; rename.value = d }, { drop.value = d })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton("Докупить места", Modifier.weight(1f), 46.dp, C.cyan, Ic.plus) { buying.value = true }
                GhostButton("Уменьшить", Modifier.weight(1f), 46.dp, C.text2, Ic.minus) {
                    // The reduce dialog opens only after the server's ReduceInfo arrives. If the
                    // request fails, its text goes to the ErrorBox above instead.
                    scope.launch {
                        try { reducing.value = model.cab.reduceInfo(sub) } catch (e: Exception) { err.value = e.human }
                    }
                }
            }
            SectionLabel("Другие приложения")
            val url = link.value
            // At first only this button shows. loadConnectionLink fills link, which swaps the
            // button for the link and a copy button.
            if (url == null) GhostButton("Показать ссылку подписки", Modifier.fillMaxWidth(), 46.dp, C.cyan, Ic.key) {
                scope.launch { loadConnectionLink(sub, model, link) }
            } else Column(Modifier.fillMaxWidth().glass(16.dp).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(url, style = body(12, FontWeight.Medium, C.text2))
                GhostButton("Скопировать", Modifier.fillMaxWidth(), 42.dp, C.cyan) {
                    clipboard.setText(AnnotatedString(url))
                    model.say("Ссылка скопирована")
                }
            }
            // Only raises the flag; the key is reissued after confirming in the dialog further
            // down.
            GhostButton("Перевыпустить ключ", Modifier.fillMaxWidth(), 46.dp, C.danger, Ic.refresh) { revoking.value = true }
            Text("Новый ключ отключит подписку во всех приложениях, куда вставлена старая ссылка.",
                style = body(12, FontWeight.Medium, C.muted))
        }
    }
    // The dialogs below act on the subscription, so they exist only when there is one. From here
    // on sub is non-null.
    if (sub == null) return
    rename.value?.let { d ->
        AlertDialog(
            onDismissRequest = { rename.value = null },
            confirmButton = { RenameButton(scope, model, sub, d, name, ctx, rename, busy, err, myHwid) },
            dismissButton = { TextButton({ rename.value = null }) { Text("Отмена") } },
            title = { Text("Название устройства", style = display(17)) },
            text = { Field(name.value, { name.value = it }, "Название", d.title) },
            containerColor = C.bg2,
        )
    }
    drop.value?.let { d ->
        AlertDialog(
            onDismissRequest = { drop.value = null },
            confirmButton = { TextButton({
                // The device is already captured in d, so drop is cleared first and the dialog
                // closes at once while the unbind runs.
                drop.value = null
                scope.launch { deleteDeviceAndReload(model, sub, d, myHwid, scope, ctx, busy, err) }
            }) { Text("Отвязать", style = body(15, FontWeight.Bold, C.danger)) } },
            dismissButton = { TextButton({ drop.value = null }) { Text("Отмена") } },
            title = { Text("Отвязать «${d.title}»?", style = display(17)) },
            text = { DeviceStatusText(d, myHwid) },
            containerColor = C.bg2,
        )
    }
    if (revoking.value) AlertDialog(
        onDismissRequest = { revoking.value = false },
        confirmButton = { TextButton({
            revoking.value = false
            // The flag is cleared before launching, so the dialog is gone while DevicesRevoke runs
            // in the screen's scope.
            scope.launch { DevicesRevoke(model, sub, scope, ctx, busy, err, myHwid)() }
        }) { Text("Перевыпустить", style = body(15, FontWeight.Bold, C.danger)) } },
        dismissButton = { TextButton({ revoking.value = false }) { Text("Отмена") } },
        title = { Text("Перевыпустить ключ?", style = display(17)) },
        text = { Text("Старая ссылка перестанет работать. На этом телефоне серверы обновятся сами.",
            style = body(14, FontWeight.Medium, C.text2)) },
        containerColor = C.bg2,
    )
    // после покупки или уменьшения — свежие места и, если упирались в лимит, подключение
    val after = {
        loadDevices(sub, scope, model, ctx, busy, err, myHwid)
        model.refresh(true)
        model.afterDeviceFreed()
    }
    // Cancel only closes the dialog. A finished purchase also closes it and then runs after, which
    // reloads the list, refreshes the model and calls afterDeviceFreed.
    if (buying.value) BuyPlacesDialog(model, sub, scope, { buying.value = false }) { buying.value = false; after() }
    // Same pattern for reducing. The dialog gets the ReduceInfo fetched by the reduce button.
    reducing.value?.let { info -> ReducePlacesDialog(model, sub, scope, info, { reducing.value = null }) { reducing.value = null; after() } }
}

// Строка устройства: название, платформа и когда обновлялось; «Имя» и «Отвязать».
@Composable
private fun DeviceRow(d: Device, mine: Boolean, onRename: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon2(Ic.phone, if (mine) C.cyan else C.text2, 22.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(d.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = body(15, FontWeight.ExtraBold))
            if (mine) Tag("Этот телефон", C.cyan)
            // Empty parts are dropped before joining. Platform "Android" with an empty seen gives
            // just "Android"; if both are empty, the next line skips the text.
            val line = listOf(d.platform, d.seen).filter { it.isNotEmpty() }.joinToString(" · ")
            if (line.isNotEmpty()) Text(line, style = body(12, FontWeight.Medium, C.muted))
        }
        // Plain texts serve as the two buttons; clipping before clickable keeps the ripple inside
        // the rounded corners.
        Text("Имя", Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onRename).padding(8.dp),
            style = body(13, FontWeight.ExtraBold, C.cyan))
        Text("Отвязать", Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onDelete).padding(8.dp),
            style = body(13, FontWeight.ExtraBold, C.danger))
    }
}

// Докупка мест: число, цена от сервера на это число, покупка с баланса.
@Composable
private fun BuyPlacesDialog(model: AppModel, sub: Sub, scope: CoroutineScope, onClose: () -> Unit, onDone: () -> Unit) {
    // Starts at one place; the Counter below allows 1 to 10.
    val n = remember { mutableIntStateOf(1) }
    val price = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on n, so each change cancels the running price request and starts one for the new
    // count.
    LaunchedEffect(n.intValue) {
        // Clearing the old price disables buying, which needs p. This way a price fetched for
        // another count can't be confirmed.
        price.value = null
        // Отмена (n сменилось, пока шёл запрос) — не ошибка: следующий запуск спросит цену заново
        try {
            price.value = model.cab.devicePrice(sub.id, n.intValue)
        } catch (e: CancellationException) {
            // Rethrown so the cancelled run ends without writing an error.
            throw e
        } catch (e: Exception) {
            err.value = e.human
        }
    }
    val p = price.value
    // Total price in kopeks, 0 while no price is loaded. The label receives both p and total.
    val total = p?.optLong("total_price_kopeks") ?: 0L
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton({
            // Nothing happens without a price. busy is set before launching, so further taps are
            // ignored until busy is cleared again.
            if (p != null && !busy.value) {
                busy.value = true
                err.value = null
                scope.launch { BuyDevicesSubmit(model, sub, onDone, n, err, busy)() }
            }
        }) { BuyDevicesPriceLabel(p, total, busy).apply { Content() } } },
        dismissButton = { BuyDevicesCancelButton(onClose, err).Content() },
        title = { Text("Докупить места", style = display(17)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Changing the count also clears the error; the price is fetched again because the
                // effect is keyed on n.
                Counter(n, 1, 10) { err.value = null }
                // The server's fields win when present. If they are missing, the current count is
                // sub.deviceLimit and the new one is deviceLimit plus n: with 3 and n = 2 it reads
                // "станет: 5".
                if (p != null) Text("Сейчас мест: ${p.optInt("current_device_limit", sub.deviceLimit)}, станет: " +
                    "${p.optInt("new_device_limit", sub.deviceLimit + n.intValue)}. Цена до конца подписки.",
                    style = body(13, FontWeight.Medium, C.text2))
                ErrorBox(err.value)
            }
        },
        containerColor = C.bg2,
    )
}

// Уменьшение мест: от текущего минус одно до минимума; причина, если нельзя.
@Composable
private fun ReducePlacesDialog(model: AppModel, sub: Sub, scope: CoroutineScope, info: ReduceInfo, onClose: () -> Unit, onDone: () -> Unit) {
    // Starts one below the current count but not under the minimum. Current 5 and min 2 give 4;
    // current 2 and min 2 stay at 2.
    val n = remember { mutableIntStateOf((info.current - 1).coerceAtLeast(info.min)) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Reducing needs no server reason and room to drop one place. With current 2 and min 2, 1 < 2,
    // so can is false and there is no confirm button.
    val can = info.why == null && info.current - 1 >= info.min
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { if (can) TextButton({
            // busy is set before launching, so repeated taps start reduceDialogAction only once
            // until busy is cleared.
            if (!busy.value) {
                busy.value = true
                err.value = null
                scope.launch { reduceDialogAction(model, sub, onDone, n, err, busy) }
            }
        }) { ReduceDialogKeepText(n) } },
        dismissButton = { TextButton(onClose) { ReduceDialogCancelText(can) } },
        title = { Text("Уменьшить число мест", style = display(17)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A server reason replaces the counter. With no reason but can false, only the
                // ErrorBox remains.
                if (info.why != null) Text(info.why, style = body(14, FontWeight.Medium, C.text2))
                else if (can) {
                    Text("Сейчас мест: ${info.current}, подключено устройств: ${info.connected}.",
                        style = body(13, FontWeight.Medium, C.text2))
                    Counter(n, info.min, info.current - 1) { err.value = null }
                }
                ErrorBox(err.value)
            }
        },
        containerColor = C.bg2,
    )
}

// Счётчик «− n +» в пределах from..to; им же выбирают число устройств в BuyScreen.
@Composable
fun Counter(n: MutableIntState, from: Int, to: Int, changed: () -> Unit) {
    // Each button steps by one and stops at its bound. changed runs only when the value actually
    // moved, so a press at a bound does nothing.
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBtn(Ic.minus, "Меньше") { if (n.intValue > from) { n.intValue--; changed() } }
        Text("${n.intValue}", style = display(22))
        IconBtn(Ic.plus, "Больше") { if (n.intValue < to) { n.intValue++; changed() } }
    }
}

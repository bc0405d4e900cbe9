/*
 * Draws the main VPN screen inside a BoxWithConstraints: a header with app actions, status pills
 * and the first banner, then a round hero button that connects, cancels or explains why it cannot,
 * then a bottom block of update, server and subscription cards. The class holds a snapshot of
 * flags (locked, on, busy), three State holders and the connect callback, and its invoke extension
 * reads them all during composition. Taps go back into model (say, go, error, hideBanner,
 * updateSubscription), into the connect lambda or into XrayVpnService.stop, so the view keeps no
 * state of its own. The outer column is at least as tall as the container and uses SpaceBetween,
 * so on tall screens the hero sits between header and footer, and on short ones the whole column
 * scrolls.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * locked, on and busy are plain values fixed when the instance is built, while state, vpnErr and
 * srvName are read at composition time. The pill text follows state.value but its colour follows
 * on and busy, so the two agree only if the caller derives the flags from the same state.
 */
class VpnBoxContent(
    private val model: AppModel,
    private val locked: Boolean,
    private val on: Boolean,
    private val busy: Boolean,
    private val state: State<VpnState>,
    private val context: Context,
    private val connect: () -> Unit,
    private val vpnErr: State<String?>,
    private val srvName: State<String?>,
) {
    /**
     * Declared as an extension on BoxWithConstraintsScope so the caller can invoke it inside a
     * BoxWithConstraints block, which is where maxHeight comes from.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
                // verticalScroll gives the column unbounded height, so heightIn(min = maxHeight)
                // keeps it at least one viewport tall; without it SpaceBetween has no spare room
                // and all three blocks pack at the top.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(topScroll(model))
                        .heightIn(min = maxHeight)
                        .padding(horizontal = 20.dp)
                        .padding(top = 16.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Header, pills and banner are wrapped in one column so the outer SpaceBetween
                    // treats them as a single top block.
                    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    // header
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Logo(40.dp)
                        Spacer(Modifier.width(10.dp))
                        // одна строка без переноса, шрифт подгоняется под ширину
                        Text(
                            buildAnnotatedString {
                                // The pushed style is never popped, so it covers everything
                                // appended after it, which here is only "INET".
                                append("NO-"); pushStyle(SpanStyle(color = C.cyan)); append("INET")
                            },
                            style = display(18),
                            modifier = Modifier.weight(1f).fit(0.5f),
                            softWrap = false,
                            maxLines = 1,
                        )
                        Spacer(Modifier.width(8.dp))
                        BellBtn(model)
                        Spacer(Modifier.width(8.dp))
                        RefreshBtn(model.loading, false) { model.updateSubscription() }
                        Spacer(Modifier.width(8.dp))
                        IconBtn(Ic.sliders, "Настройки") { model.go(Screen.SETTINGS) }
                    }
                    // status pills
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Only ON and CONNECTING get their own labels; OFF and any other state
                        // fall through to the "off" text.
                        val stateName = when (state.value) {
                            VpnState.ON -> "VPN работает"
                            VpnState.CONNECTING -> "Подключаемся…"
                            else -> "VPN выключен"
                        }
                        // on wins over busy, so a connected and busy state shows C.ok; with both
                        // false the pill uses C.muted.
                        Pill(stateName, when { on -> C.ok; busy -> C.warn; else -> C.muted })
                        // The match ignores case, so "lte" also counts; a null sub or title gives
                        // null, which is not true, so no pill is shown.
                        if (model.sub?.title?.contains("LTE", true) == true) Pill("LTE")
                    }
                    // первый баннер; «×» прячет его
                    model.banners.firstOrNull()?.let { b ->
                        BannerStrip(b, onDismiss = { model.hideBanner(b) }, onOpen = { openUrl(context, b.url) })
                    }
                    }
                    // hero — большая кнопка в центре экрана
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(
                            top = when { model.banners.isNotEmpty() -> 24.dp; locked -> 14.dp; else -> 8.dp },
                            bottom = if (locked) 14.dp else 8.dp,
                        ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // locked is checked first, so a locked screen with banners still gets 168;
                        // unlocked with banners gets 204, otherwise 220. The inner button is 0.71
                        // of this, e.g. 220 × 0.71 = 156.2dp.
                        val heroSize = (when { locked -> 168; model.banners.isNotEmpty() -> 204; else -> 220 }).dp
                        Box(modifier = Modifier.size(heroSize), contentAlignment = Alignment.Center) {
                            // Box draws children in order, so Rings sits behind the dark plate and
                            // the button.
                            if (on || busy) Rings()
                            Box(modifier = Modifier.fillMaxSize().padding(14.dp).clip(CircleShape).background(Color(0x990E1424))
                                .border(1.dp, if (locked) C.warn.copy(alpha = 0.3f) else C.line2, CircleShape))
                            // Большая кнопка вкл/выкл. Locked = устройство закрыто.
                            // Подпись действия для TalkBack.
                            val vpnActionDesc = when {
                                // locked takes precedence over on, so a locked device always
                                // announces the locked label even while connected.
                                locked -> "VPN закрыт: нет места"
                                on -> "Отключить VPN"
                                else -> "Подключить VPN"
                            }
                            // The when branches run top to bottom: locked only shows a message;
                            // any state other than OFF, including CONNECTING, stops the service,
                            // so a tap during connection cancels it; the server checks run only
                            // when OFF, and connect() runs only when every earlier branch failed.
                            Box(
                                modifier = Modifier.size(heroSize * 0.71f)
                                    .shadow(if (on) 40.dp else 12.dp, CircleShape, ambientColor = C.cyan, spotColor = if (on) C.cyan else Color.Black)
                                    .clip(CircleShape)
                                    .background(if (on) C.grad else Brush.linearGradient(listOf(Color(0xFF1A243E), Color(0xFF0E1424))))
                                    .border(1.dp, if (on) Color(0x6622D3EE) else C.line2, CircleShape)
                                    .clickable(
                                        onClickLabel = vpnActionDesc,
                                        onClick = {
                                            when {
                                                // устройство закрыто — короткое сообщение, почему не подключается
                                                locked -> model.say(if (model.detached)
                                                    "Нажмите «Подключить этот телефон»"
                                                else
                                                    "Сначала освободите место для этого телефона")
                                                // во время подключения тап = отмена
                                                state.value != VpnState.OFF -> XrayVpnService.stop(context)
                                                // An empty server list is checked before usable, so
                                                // a user with no servers at all gets the login or
                                                // refresh hint rather than the Wi-Fi message.
                                                model.servers.isEmpty() -> model.error =
                                                    if (model.start == Screen.LOGIN) "Войдите в аккаунт или добавьте ключ подписки"
                                                    else "Серверов пока нет. Нажмите ↻ вверху."
                                                // серверы есть, но пригодных нет — показываем ошибку вместо подключения
                                                model.usable.isEmpty() -> model.error =
                                                    "Серверы для белых списков работают только на мобильном интернете. " +
                                                    "Выключите Wi-Fi или выберите обычный сервер."
                                                else -> connect()
                                            }
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // While busy the spinner replaces the icon whatever on is;
                                // otherwise the icon is tinted C.onGrad when on, C.warn when
                                // locked, else C.muted, and shrinks to 44dp for the lock.
                                if (busy) CircularProgressIndicator(modifier = Modifier.size(56.dp), color = C.cyan, strokeWidth = 3.dp)
                                else Icon2(if (locked) Ic.lock else Ic.power, if (on) C.onGrad else if (locked) C.warn else C.muted, if (locked) 44.dp else 56.dp)
                            }
                        }
                        // The gap is tighter when locked, leaving room for the device limit card
                        // further down.
                        Spacer(Modifier.height(if (locked) 12.dp else 22.dp))
                        // Same precedence as elsewhere: on, then busy, then locked, where detached
                        // picks between the two locked titles.
                        val heroTitle = when {
                            on -> "Подключено"
                            busy -> "Подключение…"
                            locked -> if (model.detached) "Телефон отвязан" else "Нет места"
                            else -> "Не подключено"
                        }
                        Text(heroTitle, style = display(24, color = if (on) C.cyan else C.text))
                        Spacer(Modifier.height(6.dp))
                        // When connected, the elapsed timer and speed row replace the hint text.
                        if (on) {
                            Elapsed(); Spacer(Modifier.height(16.dp)); SpeedRow()
                        } else {
                            // Hint precedence: locked and detached, locked alone, a LOGIN start
                            // screen, then the default tap prompt.
                            Text(when {
                                locked && model.detached -> "VPN включится, когда вы снова подключите телефон"
                                locked -> "VPN на этом телефоне закрыт, пока не появится место"
                                model.start == Screen.LOGIN -> "Войдите или добавьте ключ, чтобы включить VPN"
                                else -> "Нажмите, чтобы включить VPN"
                            }, style = body(14, FontWeight.Medium, C.muted), textAlign = TextAlign.Center)
                        }
                        // A locked device shows DeviceLimitCard and no error box; otherwise vpnErr
                        // takes precedence over model.error, only one of them is shown, and when
                        // both are null nothing is added.
                        if (locked) {
                            Spacer(Modifier.height(14.dp))
                            DeviceLimitCard(model)
                        } else {
                            (vpnErr.value ?: model.error)?.let { err -> Spacer(Modifier.height(12.dp)); ErrorBox(err) }
                        }
                    }
                    // нижний блок
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        UpdateRow(model)
                        NewAppsCard(model)
                        // A LOGIN start shows guest buttons even when locked; the server card
                        // appears only when not locked and gets the server name only while on.
                        if (model.start == Screen.LOGIN) {
                            GuestButtons(model)
                        } else if (!locked) {
                            ServerCard(model, if (on) srvName.value else null)
                        } // при закрытом устройстве карточка сервера скрыта
                        // Copying model.sub into a local val lets the null check smart-cast it.
                        // With no subscription, KeyCard appears only when keyOnly is set and the
                        // device is not locked.
                        val s = model.sub
                        if (s != null) {
                            Row(modifier = Modifier.fillMaxWidth().gradCard(16.dp).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                    // expired is checked before isTrial, so an expired trial reads
                                    // as ended, in the danger colour.
                                    Text(if (s.expired) "Подписка закончилась" else if (s.isTrial) "Пробный период" else "Подписка активна", style = body(12, FontWeight.SemiBold, if (s.expired) C.danger else C.text2))
                                    // An active subscription shows its end date and remaining
                                    // days, e.g. "до <endText> · ещё 5 дн."; an expired one shows
                                    // the renew prompt instead.
                                    Text(if (s.expired) "Продлите, чтобы VPN заработал" else "до ${s.endText} · ещё ${s.daysLeft} дн.", style = body(14, FontWeight.Bold))
                                }
                                // The target depends only on isTrial: a trial, even an expired
                                // one, goes to BUY with the plans label, and any other
                                // subscription goes to RENEW.
                                Box(
                                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(C.grad).clickable { model.go(if (s.isTrial) Screen.BUY else Screen.RENEW) }.padding(horizontal = 14.dp, vertical = 9.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) { Text(if (s.isTrial) "Тарифы" else "Продлить", style = body(13, FontWeight.ExtraBold, C.onGrad)) }
                            }
                        } else if (model.keyOnly && !locked) KeyCard(model)
                    }
                }
    }
}

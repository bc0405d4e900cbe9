/*
 * Builds the scrollable account cabinet inside a Box from the AppModel, the optional subscription
 * and the optional user profile. From top to bottom it shows a header with refresh status or the
 * user's name, then banners and the balance row. Next comes either a trial/purchase prompt when
 * sub is null or the full set of subscription cards. Three menu groups and the account identifiers
 * close the screen. Almost every tap either calls model.go with a Screen, opens a link through
 * openUrl, or calls refreshAll or hideBanner. Logout only sets the caller-owned confirmOut flag,
 * so the caller decides what confirmation to show.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun BoxScope.CabinetBody(
    model: AppModel,
    sub: Sub?,
    me: Me?,
    context: Context,
    confirmOut: MutableState<Boolean>,
) {
    // This Column is the single scroll container, and its scroll state comes from topScroll(model)
    // rather than being created here. The 14.dp spacing applies between every direct child,
    // including the conditional cards.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(topScroll(model))
            .padding(horizontal = 20.dp).padding(top = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Кабинет", style = display(24))
                // одна строка: счётчик обновления ЛИБО имя пользователя
                when {
                    model.renewing -> Text("Обновляем данные…",
                        style = body(13, FontWeight.Bold, C.cyan))
                    model.renewed -> Text("Обновлено только что",
                        style = body(13, FontWeight.Bold, C.ok))
                    else -> {
                        // A null profile, or a name that is blank or whitespace, renders nothing,
                        // so the header then shows only the title.
                        val name = me?.name?.takeIf { it.isNotBlank() }
                        if (name != null)
                            Text(name, style = body(13, FontWeight.Medium, C.muted),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            BellBtn(model)
            Spacer(Modifier.width(8.dp))
            // Both flags are passed so the button can reflect the same state as the status line
            // above it.
            RefreshBtn(model.renewing, model.renewed) { model.refreshAll() }
        }

        // toList() iterates over a snapshot copy, so the loop does not walk model.banners while it
        // changes.
        for (b in model.banners.toList())
            BannerCard(b, { model.hideBanner(b) }, { openUrl(context, b.url) })

        // баланс
        Row(
            Modifier.fillMaxWidth().glass(20.dp)
                .clickable { model.go(Screen.TOPUP) }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Баланс", style = body(12, FontWeight.Bold, C.muted))
                // An ellipsis placeholder stands in for the balance until the profile has loaded.
                Text(me?.balanceRub ?: "…", style = display(24))
                if (model.payWaiting) Text("Ждём оплату…",
                    style = body(12, FontWeight.Bold, C.cyan))
            }
            Box(Modifier.gradCard(12.dp).padding(horizontal = 16.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart) { Text("Пополнить",
                style = body(14, FontWeight.ExtraBold, C.cyan)) }
        }

        NewYearCard(model)
        SubSwitch(model)
        // KeyCard appears only when there is no subscription and keyOnly is set, and it sits above
        // the no-subscription card.
        if (sub == null && model.keyOnly) KeyCard(model)

        // подписка
        if (sub == null) {
            Column(Modifier.fillMaxWidth().glass(20.dp).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Подписки пока нет", style = display(18))
                // trialBusy is remembered inside the sub == null branch, so it is forgotten once a
                // subscription appears and that branch leaves composition.
                val trialBusy = remember { mutableStateOf(false) }
                // This scope is cancelled when this part of the composition leaves, which cancels
                // any trial request still running.
                val scope = rememberCoroutineScope()
                GradButton("Попробовать бесплатно", Modifier.fillMaxWidth(),
                    icon = Ic.gift,
                    loading = trialBusy.value) {
                    // busy is set before the coroutine starts, so the button is already in its
                    // busy state while the request runs. trialAction receives the same state
                    // object, so clearing the flag is left to it.
                    trialBusy.value = true
                    scope.launch(block = trialAction(model, trialBusy))
                }
                GhostButton("Выбрать тариф", Modifier.fillMaxWidth(), icon = Ic.bolt) {
                    model.go(Screen.BUY)
                }
            }
        } else {
            SubHero(sub)
            // на пробном главный CTA — сразу выбор тарифа покупок
            if (sub.isTrial)
                GradButton("Выбрать тариф", Modifier.fillMaxWidth(), 50.dp, icon = Ic.bolt) {
                    model.go(Screen.BUY) }
            else
                GradButton("Продлить подписку", Modifier.fillMaxWidth(), 50.dp, icon = Ic.calendar) {
                    model.go(Screen.RENEW) }
            // AutopayShort sits directly under the main button, while the fuller AutopayCard comes
            // after the places and traffic cards.
            AutopayShort(model, sub)

            PlacesCard(model, sub)
            TrafficCard(sub)
            AutopayCard(model, sub)
            ServersStatusCard(model, sub)
            ConnectCard(model, sub)
        }

        SectionLabel("Платежи и бонусы")
        Column(Modifier.fillMaxWidth().glass(20.dp)) {
            MenuRow(Ic.bolt, "Тарифы", subtitle = "Купить ещё одну подписку", action = { model.go(Screen.BUY) })
            MenuRow(Ic.coin, "История операций", subtitle = "Пополнения и списания", action = { model.go(Screen.HISTORY) })
            MenuRow(Ic.gift, "Промокод", subtitle = "Ввести код и получить бонус", action = { model.go(Screen.PROMO) })
            MenuRow(Ic.gift, "Подарки", subtitle = "Подарить VPN или ввести код", action = { model.go(Screen.GIFT) })
            MenuRow(Ic.user, "Пригласить друга", subtitle = "Процент с его пополнений", action = { model.go(Screen.FRIENDS) })
            MenuRow(Ic.activity, "Мой статус", subtitle = "Скидки за покупки", last = true, action = { model.go(Screen.LOYALTY) })
        }

        SectionLabel("Помощь")
        Column(Modifier.fillMaxWidth().glass(20.dp)) {
            MenuRow(Ic.alert, "Не работает VPN?", subtitle = "Проверим всё за несколько секунд",
                action = { model.go(Screen.DIAG) })
            MenuRow(Ic.chat, "Вопросы и ответы", subtitle = "Частые вопросы, правила и документы",
                action = { model.go(Screen.HELP) })
            MenuRow(Ic.info, "Новости", subtitle = "Объявления и что нового в приложении",
                action = { model.go(Screen.NEWS) })
            // These two rows open fixed external links through openUrl instead of navigating
            // inside the app.
            MenuRow(Ic.send, "Бот в Telegram", subtitle = "Тарифы и управление подпиской", action = { openUrl(context, "https://t.me/sample_vpn_bot") })
            MenuRow(Ic.globe, "Кабинет на сайте", subtitle = "Откроется в браузере", last = true,
                action = { openUrl(context, "https://vpn-site.example/cabinet/") })
        }

        SectionLabel("Аккаунт и приложение")
        Column(Modifier.fillMaxWidth().glass(20.dp)) {
            MenuRow(Ic.shield, "Безопасность", subtitle = "Способы входа, почта, пароль, код",
                action = { model.go(Screen.SECURITY) })
            MenuRow(Ic.sliders, "Настройки", subtitle = "Приложения без VPN, уведомления, обновления",
                action = { model.go(Screen.SETTINGS) })
            // This row does not sign out by itself; it only sets confirmOut to true for the caller
            // to handle.
            MenuRow(Ic.logout, "Выйти из аккаунта", last = true,
                action = { confirmOut.value = true })
        }

        // идентификаторы аккаунта внизу
        if (me != null) {
            // listOfNotNull drops a null or blank email and a missing Telegram ID, while the
            // numeric ID is always present. For example, email=null, telegramId=42 and id=7 give
            // "Telegram ID 42 · ID 7".
            val ids = listOfNotNull(
                me.email?.takeIf { it.isNotBlank() },
                me.telegramId?.let { "Telegram ID $it" },
                "ID ${me.id}"
            ).joinToString(" · ")
            Text(ids, style = body(11, FontWeight.Medium, C.muted),
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}

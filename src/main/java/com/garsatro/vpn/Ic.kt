/*
 * The icons the screens name. Each one is a plain placeholder for now: a vector drawable in
 * res/drawable holding one solid shape (plus, minus and chevron have their own shape, so the
 * toggles still read). They load as ImageVector, so Icon2 tints them like any drawn icon and a
 * real icon can later replace a file without touching the callers. SettingsIcons holds the apps
 * picture of the settings menu.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp

@Composable
private fun v(id: Int) = ImageVector.vectorResource(id)

object Ic {
    val bell @Composable get() = v(R.drawable.ic_bell)
    val bolt @Composable get() = v(R.drawable.ic_bolt)
    val send @Composable get() = v(R.drawable.ic_send)
    val user @Composable get() = v(R.drawable.ic_user)
    val shield @Composable get() = v(R.drawable.ic_shield)
    val sliders @Composable get() = v(R.drawable.ic_sliders)
    val refresh @Composable get() = v(R.drawable.ic_refresh)
    val info @Composable get() = v(R.drawable.ic_info)
    val globe @Composable get() = v(R.drawable.ic_globe)
    val gift @Composable get() = v(R.drawable.ic_gift)
    val chat @Composable get() = v(R.drawable.ic_chat)
    val alert @Composable get() = v(R.drawable.ic_alert)
    val signal @Composable get() = v(R.drawable.ic_signal)
    val plus @Composable get() = v(R.drawable.ic_plus)
    val minus @Composable get() = v(R.drawable.ic_minus)
    val chevron @Composable get() = v(R.drawable.ic_chevron)
    val check @Composable get() = v(R.drawable.ic_check)
    val calendar @Composable get() = v(R.drawable.ic_calendar)
    val activity @Composable get() = v(R.drawable.ic_activity)
    val wallet @Composable get() = v(R.drawable.ic_wallet)
    val power @Composable get() = v(R.drawable.ic_power)
    val phone @Composable get() = v(R.drawable.ic_phone)
    val mail @Composable get() = v(R.drawable.ic_mail)
    val logout @Composable get() = v(R.drawable.ic_logout)
    val lock @Composable get() = v(R.drawable.ic_lock)
    val key @Composable get() = v(R.drawable.ic_key)
    val coin @Composable get() = v(R.drawable.ic_coin)
}

// Картинка пункта «Приложения без VPN» в настройках
object SettingsIcons {
    val Apps @Composable get() = v(R.drawable.ic_apps)
}

/** Значок нужного размера и цвета; подписи нет, смысл несёт текст рядом. */
@Composable
fun Icon2(icon: ImageVector, tint: Color, size: Dp, modifier: Modifier = Modifier) =
    Icon(icon, null, modifier.size(size), tint)

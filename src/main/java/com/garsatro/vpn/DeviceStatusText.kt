/*
 * Shows the explanatory warning for a device that is about to be unlinked. It picks the
 * current-phone text or the other-device text by comparing the device's hwid with myHwid, and
 * draws it in medium-weight 14 body style.
 */
package com.garsatro.vpn

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun DeviceStatusText(dev: Device, myHwid: String) {
    Text(
        // The warning depends on whether the device being removed is this phone.
        if (dev.hwid == myHwid)
            "Это ваш текущий телефон. VPN на нём сразу выключится, а место освободится. Вернуть всё можно кнопкой «Подключить этот телефон»."
        else
            "Место освободится. Если на том устройстве другое VPN-приложение, уже загруженные серверы могут работать в нём дальше. Чтобы отключить его сразу, перевыпустите ключ.",
        style = body(14, FontWeight.Medium, C.text2)
    )
}

/*
 * Gives the short line about this phone that a support ticket ends with: model, Android version,
 * app version and the kind of network, so support sees where the problem is.
 */
package com.garsatro.vpn

import android.os.Build

fun shortDevice(model: AppModel): String =
    "${Phone.name}, Android ${Build.VERSION.RELEASE}, приложение 1.0.22, " +
        if (model.wifi) "Wi-Fi" else "мобильный интернет"

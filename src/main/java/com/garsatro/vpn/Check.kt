/*
 * Holds one check row: state, text and button are Compose state, while act is a plain callback.
 */
package com.garsatro.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 *  Одна проверка: observable-поля — Compose сам перерисовывает строку при смене.
 */
internal class Check(
    val title: String,
) {
    var state by mutableStateOf("")
    var text by mutableStateOf("Проверяем…")
    var button by mutableStateOf<String?>(null)
    var act: () -> Unit = {}

    /**
     * Sets the whole outcome in one call; leaving out b or a clears the button and resets act to a
     * no-op.
     */
    fun done(
        st: String,
        t: String,
        b: String? = null,
        a: () -> Unit = {},
    ) {
        state = st
        text = t
        act = a
        button =
            b
    }
}

package com.garsatro.vpn

/** Вопрос и ответ; необязательная кнопка ведёт на экран go. */
data class AppFaq(
    val q: String,
    val a: String,
    val button: String? = null,
    val go: Screen? = null,
)

package com.garsatro.vpn

// Снежинка на канвасе: позиция, глубина near, вид, фаза и вращение.
internal class Flake(
    var x: Float, var y: Float,
    val near: Float, val kind: Int, val phase: Float, val spin: Float
)

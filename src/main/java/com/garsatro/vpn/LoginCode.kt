package com.garsatro.vpn

// код входа
data class LoginCode(val id: String, val code: String, val from: String, val where: String, val until: Long)

package com.garsatro.vpn

import androidx.compose.runtime.MutableState

// Вход с экрана логина.
suspend fun signInFromScreen(
    model: AppModel,
    email: MutableState<String>,
    pass: MutableState<String>,
    challenge: MutableState<String?>,
    channels: MutableState<List<String>>,
    info: MutableState<String>,
    code: MutableState<String>,
    mode: MutableState<String>,
) = signIn(model, email, pass, challenge, channels, info, code, mode)

/*
 * The login form's step changes. «Назад» and «Забыли пароль?» leave the current step: a request
 * still running for it is cancelled first (its answer must not switch a step the user has left;
 * run shows no text for a cancellation), the password and code are typed anew. «Придумать пароль»
 * puts a generated password into both fields and onto the clipboard.
 */
package com.garsatro.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren

/** «Забыли пароль?»: шаг, где на почту приходит ссылка для смены пароля. */
fun loginFormForgot(model: AppModel, mode: MutableState<String>, pass: MutableState<String>, scope: CoroutineScope, info: MutableState<String>, code: MutableState<String>) {
    loginFormBack(model, mode, pass, scope, info, code)
    mode.value = "forgot"
}

/** «Назад»: снова форма входа. */
fun loginFormBack(model: AppModel, mode: MutableState<String>, pass: MutableState<String>, scope: CoroutineScope, info: MutableState<String>, code: MutableState<String>) {
    scope.coroutineContext.cancelChildren()
    model.oauthError = null
    pass.value = ""; code.value = ""; info.value = ""
    mode.value = "login"
}

/** «Придумать пароль»: надёжный пароль в оба поля и в буфер обмена. */
fun loginFormSuggestPassword(context: Context, model: AppModel, pass: MutableState<String>, pass2: MutableState<String>, info: MutableState<String>, email: MutableState<String>) {
    val p = newPassword()
    pass.value = p; pass2.value = p
    copySecret(context, p)
    model.say("Пароль скопирован")
    info.value = "Сохраните пароль в надёжном месте" + email.value.ifBlank { null }?.let { ": он нужен для входа с почтой $it" }.orEmpty()
}

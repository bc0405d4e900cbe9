/*
 * The «Почта и пароль» card of the security screen. Both changes are confirmed by a code
 * (secureStart / secureConfirm): the password change asks for the code and the new password
 * (emailCardPasswordStart, then emailCardPasswordConfirm); the e-mail change takes the new
 * address, a code for the account, then a second code sent to the new address
 * (emailCardMailStart, emailCardMailConfirm, emailCardMailVerify). step names the stage: "" for
 * the two buttons, "mail", "mailcode", "mailnew" and "pass"; emailCardResetAll returns to "".
 * cardAction, shared with TwoFaCard, runs a card's request one at a time and shows its error.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Одно действие карточки за раз; ошибка – текстом в карточке
internal fun CoroutineScope.cardAction(busy: MutableState<Boolean>, err: MutableState<String>, block: suspend () -> Unit) {
    // A second tap while a request is still running is dropped here, so the same code or change is
    // never sent twice. The check and the flag are set on the calling thread before launch, so two
    // taps in a row cannot both pass.
    if (busy.value) return
    // The old error is cleared before the new request starts, so the user sees it vanish as soon
    // as they try again.
    busy.value = true; err.value = ""
    launch {
        // The error text comes from e.api().message. busy is reset in finally after success and
        // failure alike, which frees the card for the next action.
        try { block() } catch (e: Exception) { err.value = e.api().message } finally { busy.value = false }
    }
}

/** Форма снова в начале: поля и ошибка стёрты. */
internal fun emailCardResetAll(
    step: MutableState<String>, code: MutableState<String>, pass: MutableState<String>,
    pass2: MutableState<String>, mail: MutableState<String>, err: MutableState<String>,
) {
    // The stage and every input of every stage are cleared together, so reopening the form later
    // starts empty. sent and the show toggle are not among the parameters and keep their values.
    step.value = ""; code.value = ""; pass.value = ""; pass2.value = ""; mail.value = ""; err.value = ""
}

@Composable
fun EmailCard(m: AppModel) {
    // Requests run in this composition's scope, so they are cancelled when the card leaves the
    // screen.
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val pass2 = remember { mutableStateOf("") }
    // One flag serves both password fields, so a single toggle reveals or hides both.
    val show = remember { mutableStateOf(false) }
    val mail = remember { mutableStateOf("") }
    // Holds the note shown above the code field in the "pass" and "mailcode" stages.
    val sent = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Every request of the card goes through cardAction with the same busy and err, so only one
    // runs at a time across all stages.
    fun go(block: suspend () -> Unit) = scope.cardAction(busy, err, block)
    // Shared by "pass" and "mailcode". Input keeps only digits, at most 8 of them: pasting "12
    // 34-56" gives "123456".
    val codeField = @Composable {
        InfoBox(sent.value)
        Field(code.value, { code.value = it.filter(Char::isDigit).take(8) }, "Код", "123456")
    }
    val cancel = @Composable {
        GhostButton("Отмена", Modifier.fillMaxWidth(), 44.dp, C.text2) { emailCardResetAll(step, code, pass, pass2, mail, err) }
    }

    Column(
        Modifier.fillMaxWidth().glass(20.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon2(Ic.mail, C.cyan, 18.dp)
            Text("Почта и пароль", style = body(15, FontWeight.ExtraBold))
        }
        // A missing profile and a blank address both count as no linked mail.
        val me = m.me?.takeIf { !it.email.isNullOrBlank() }
        Text(
            if (me == null) "Почта не привязана"
            else "${me.email} · " + if (me.emailVerified) "подтверждена" else "не подтверждена",
            style = body(13, FontWeight.Medium, C.text2),
        )
        // An empty string means no error here, while ErrorBox hides itself only for null, hence
        // the conversion.
        ErrorBox(err.value.ifEmpty { null })
        when (step.value) {
            "pass" -> {
                codeField()
                PassField(pass, show, "Новый пароль")
                if (pass.value.isNotEmpty()) Strength(passwordScore(pass.value))
                PassField(pass2, show, "Новый пароль ещё раз")
                // The button needs only the code and the first password. The length and match
                // rules are checked on tap, so breaking them shows a message instead of a dead
                // button.
                GradButton("Сменить пароль", Modifier.fillMaxWidth(), 44.dp, loading = busy.value,
                    enabled = code.value.isNotEmpty() && pass.value.isNotEmpty()) {
                    when {
                        // Length is checked before the match: "1234567" with a different repeat
                        // reports the length. The request starts only when both checks pass.
                        pass.value.length < 8 -> err.value = "Пароль должен быть не короче 8 символов"
                        pass.value != pass2.value -> err.value = "Пароли не совпадают"
                        else -> go { emailCardPasswordConfirm(m, code, pass, step, pass2, mail, err) }
                    }
                }
                cancel()
            }
            "mail" -> {
                // Trimmed on every keystroke, so leading or trailing spaces never reach the
                // request.
                Field(mail.value, { mail.value = it.trim() }, "Новая почта", "mail@example.ru")
                GradButton("Прислать код", Modifier.fillMaxWidth(), 44.dp, loading = busy.value, enabled = mail.value.isNotBlank()) {
                    go { emailCardMailStart(m, mail, sent, code, step) }
                }
                cancel()
            }
            "mailcode" -> {
                codeField()
                GradButton("Подтвердить", Modifier.fillMaxWidth(), 44.dp, loading = busy.value, enabled = code.value.isNotEmpty()) {
                    go { emailCardMailConfirm(m, code, step) }
                }
                cancel()
            }
            "mailnew" -> {
                InfoBox("Код отправлен на ${mail.value}")
                // The note above names mail.value, so the typed address must stay filled through
                // this stage.
                Field(code.value, { code.value = it.filter(Char::isDigit).take(8) }, "Код с новой почты", "123456")
                GradButton("Подтвердить почту", Modifier.fillMaxWidth(), 44.dp, loading = busy.value, enabled = code.value.isNotEmpty()) {
                    go { emailCardMailVerify(m, code, step, pass, pass2, mail, err) }
                }
                cancel()
            }
            else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton("Сменить пароль", Modifier.weight(1f), 44.dp, C.cyan, Ic.key, busy.value) {
                    go { emailCardPasswordStart(m, sent, step) }
                }
                // Unlike the password button, this one sends nothing and only switches the stage,
                // because the new address is needed before any code.
                GhostButton("Сменить почту", Modifier.weight(1f), 44.dp, C.cyan, Ic.mail) { step.value = "mail" }
            }
        }
    }
}

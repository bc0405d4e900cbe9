/*
 * The password field of the forms: Field's look, with the characters hidden until «Показать» is
 * tapped. One show flag serves all password fields of a form, so the new password and its repeat
 * open together.
 */
package com.garsatro.vpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Both states belong to the caller; the field only writes into them, so the caller decides which
 * fields share the show flag and when the text is cleared.
 */
@Composable
fun PassField(value: MutableState<String>, show: MutableState<Boolean>, label: String) {
    // Each recomposition picks the transformation from show, so one tap on the trailing text flips
    // the label between «Показать» and «Скрыть» and reveals or masks the characters in every field
    // bound to the same flag. singleLine keeps Enter from adding a line break, and the Password
    // keyboard type asks the keyboard not to suggest or remember the input.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = body(15, FontWeight.Medium),
        label = { Text(label, style = body(13, FontWeight.Bold, C.text2)) },
        trailingIcon = {
            Text(
                if (show.value) "Скрыть" else "Показать",
                Modifier.clickable { show.value = !show.value }.padding(horizontal = 12.dp, vertical = 8.dp),
                style = body(12, FontWeight.ExtraBold, C.cyan),
            )
        },
        visualTransformation = if (show.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
    )
}

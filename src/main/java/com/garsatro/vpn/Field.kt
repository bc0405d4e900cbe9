/*
 * The one-line text field of the forms: a dark box with a cyan border while focused, a label above
 * the text and a grey hint while it is empty. fieldColors gives those colours to the other fields.
 */
package com.garsatro.vpn

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun Field(value: String, onChange: (String) -> Unit, label: String, placeholder: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = body(15, FontWeight.Medium),
        label = { Text(label, style = body(13, FontWeight.Bold, C.text2)) },
        placeholder = { Text(placeholder, style = body(15, FontWeight.Medium, C.muted)) },
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
    )
}

// Цвета полей форм: тёмная подложка, голубая рамка в фокусе.
@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color(0x5505070D),
    unfocusedContainerColor = Color(0x5505070D),
    cursorColor = C.cyan,
    focusedBorderColor = C.cyan,
    unfocusedBorderColor = C.line2,
)

/*
 * Small choice and status controls. Chip is a capsule that lights up cyan when selected; FilterChip
 * is the same capsule for list filters. Pill and Tag are read-only labels in a colour: Pill with a
 * dot for a state, Tag for a short fact. Segmented switches between a few labels with the gradient
 * on the chosen one, and SwitchRow is a titled on/off setting.
 */
package com.garsatro.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Capsule toggle with no state of its own. When selected, the fill is cyan at 14% alpha and the
 * border and text are cyan. Otherwise it uses surface2, line2 and text2. The look changes only
 * when the caller passes a new selected value.
 */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A 99.dp radius is more than half the chip's height, so the corners meet and the shape is a
    // full capsule. The border reuses the same shape.
    val shape = RoundedCornerShape(99.dp)
    // clip comes before background and clickable, so the fill and the press ripple stay inside the
    // capsule. padding comes last, so the whole padded area takes taps. The semantics flag reports
    // the selected state to accessibility services.
    Text(
        text,
        Modifier.clip(shape)
            .background(if (selected) C.cyan.copy(alpha = 0.14f) else C.surface2)
            .border(1.dp, if (selected) C.cyan else C.line2, shape)
            .clickable(onClick = onClick).semantics { this.selected = selected }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        style = body(13, FontWeight.Bold, if (selected) C.cyan else C.text2),
    )
}

/**
 * Passes active straight through as selected, so it looks and behaves exactly like Chip.
 */
@Composable
fun FilterChip(text: String, active: Boolean, onClick: () -> Unit) = Chip(text, active, onClick)

/** Метка состояния: точка и надпись одного цвета. */
@Composable
fun Pill(text: String, color: Color = C.cyan) {
    // The fill is the given colour at 12% alpha, so the dot and text keep the full colour over a
    // faint tint of it.
    Row(
        Modifier.clip(RoundedCornerShape(99.dp)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(color))
        Text(text, style = body(12, FontWeight.ExtraBold, color))
    }
}

/**
 * Same tint as Pill, but with no dot, 8.dp corners instead of a capsule, and no click.
 */
@Composable
fun Tag(text: String, color: Color) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        style = body(12, FontWeight.ExtraBold, color),
    )
}

/**
 * selected is an index into items; if it matches no index, no label is lit. onSelect fires on
 * every tap, even on the chosen label. The highlight moves only once the caller stores the new
 * index.
 */
@Composable
fun Segmented(items: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().glass(14.dp).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEachIndexed { i, label ->
            val on = i == selected
            // weight(1f) gives each label an equal share of the row, and maxLines = 1 keeps a long
            // label in one line of its cell.
            Text(
                label,
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .then(if (on) Modifier.background(C.grad) else Modifier)
                    .clickable { onSelect(i) }.semantics { this.selected = on }
                    .padding(vertical = 9.dp).fit(),
                maxLines = 1,
                textAlign = TextAlign.Center,
                style = body(13, FontWeight.ExtraBold, if (on) C.onGrad else C.text2),
            )
        }
    }
}

/**
 * checked belongs to the caller. Both the row tap and the Switch only report the wanted value
 * through onChange.
 */
@Composable
fun SwitchRow(title: String, text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A tap anywhere on the row sends the opposite of checked, so the texts act as a second
    // switch.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onChange(!checked) }.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts the width left over after the Switch, which keeps the Switch
        // at the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = body(15, FontWeight.ExtraBold))
            Text(text, style = body(12, FontWeight.Medium, C.muted))
        }
        Switch(
            checked, onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = C.onGrad, checkedTrackColor = C.cyan,
                uncheckedThumbColor = C.muted, uncheckedTrackColor = C.surface2, uncheckedBorderColor = C.line2,
            ),
        )
    }
}

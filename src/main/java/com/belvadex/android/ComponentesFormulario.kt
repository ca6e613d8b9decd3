/*
 * Reusable form pieces built from shared color values: a section heading, a rounded outlined text
 * field and a tappable box for attaching a document. None of them hold state. The caller passes
 * the current text or selection flag and gets changes back through the callbacks.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bold 14sp heading with a 12dp gap below it, to separate groups of fields.
 */
@Composable
fun SeccionTitulo(titulo: String) {
    Text(titulo, Modifier.padding(top = 4.dp, bottom = 12.dp),
        color = naranjaHero, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/**
 * Stateless: the field shows only the value passed in. Each keystroke goes to onValueChange, and
 * the field updates only when the caller passes the new text back.
 */
@Composable
fun CampoTexto(value: String, onValueChange: (String) -> Unit, label: String, icon: ImageVector,
               keyboardType: KeyboardType = KeyboardType.Text, singleLine: Boolean = true, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then full width and a 12dp bottom gap are appended, so
    // every field keeps the same spacing. The container color is the same whether focused or not;
    // only the border and cursor turn orange on focus.
    OutlinedTextField(value, onValueChange, modifier.fillMaxWidth().padding(bottom = 12.dp),
        label = { Text(label, color = textoSecundario) },
        leadingIcon = { Icon(icon, null, tint = textoSecundario) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType), singleLine = singleLine,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textoPrimario, unfocusedTextColor = textoPrimario,
            focusedContainerColor = superficieCard, unfocusedContainerColor = superficieCard,
            cursorColor = naranjaHero, focusedBorderColor = naranjaHero, unfocusedBorderColor = bordeCard))
}

/**
 * The box does not track selection itself. The caller must handle onClick and then pass the new
 * seleccionado value to switch the look.
 */
@Composable
fun DocumentoUpload(label: String, icono: ImageVector, seleccionado: Boolean, onClick: () -> Unit) {
    // The bottom gap comes before the clip and click, so the gap is not tappable. The clip comes
    // before the background so the fill follows the rounded corners. The inner 16dp padding comes
    // after clickable, so taps anywhere inside the border count.
    Box(Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(12.dp))
        .border(1.dp, if (seleccionado) exitoVerde else bordeCard, RoundedCornerShape(12.dp))
        .background(superficieCard).clickable { onClick() }.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icono, null, modifier = Modifier.size(24.dp),
                tint = if (seleccionado) exitoVerde else textoSecundario)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(label, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    color = if (seleccionado) exitoVerde else textoPrimario)
                // When seleccionado is true, the border, icon, label and this hint all turn green
                // together.
                Text(if (seleccionado) "Archivo seleccionado ✓" else "Tocá para adjuntar",
                    color = if (seleccionado) exitoVerde else textoSecundario, fontSize = 12.sp)
            }
        }
    }
}

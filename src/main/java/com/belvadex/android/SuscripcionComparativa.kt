/*
 * Builds the fee comparison card as one composable lambda stored in an object, so any ColumnScope
 * slot can take it. It stacks a heading, four platform rows with commission ranges, a divider, a
 * highlighted row for the app's own fixed monthly fee, and an explanatory callout. Every figure
 * shown is a literal string rather than a computed value.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object SuscripcionComparativa {
    /**
     * The ColumnScope receiver lets a Card content slot take this lambda directly; the layout
     * itself comes from the nested Column.
     */
    val contenido: @Composable ColumnScope.() -> Unit = {
Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
Text("Lo que te cobran vs. lo que cobramos nosotros", modifier = Modifier.padding(bottom = 20.dp), color = textoPrimario, fontSize = 15.sp, fontWeight = FontWeight.Bold)
// Filas comparativas
ComparativaFila(plataforma = "Uber", descuento = "25–27%")
// Rows appear top to bottom in call order, each pairing a platform label with a fixed range
// string.
ComparativaFila(plataforma = "DiDi", descuento = "20–25%")
ComparativaFila(plataforma = "Cabify", descuento = "25–30%")
ComparativaFila(plataforma = "inDrive", descuento = "~10–15%")
HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp), color = bordeCard)
// SpaceBetween places the fee block at the left and the percentage column at the right edge.
Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
// The 36dp circle is filled with a 15%-alpha version of naranjaHero, and the 20dp icon is centred
// in it.
Box(
modifier = Modifier.size(36.dp).background(color = naranjaHero.copy(alpha = 0.15f), shape = CircleShape),
contentAlignment = Alignment.Center
) {
Icon(Icons.Default.Shield, contentDescription = null, Modifier.size(20.dp), tint = naranjaHero)
}
Spacer(modifier = Modifier.width(12.dp))
Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
Text("Paro App", color = naranjaHero, fontSize = 15.sp, fontWeight = FontWeight.Bold)
Text("Monto fijo mensual", color = textoSecundario, fontSize = 12.sp)
}
}
Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
// A fixed text, not derived from any price or income value.
Text("~0.01%", color = exitoVerde, fontSize = 18.sp, fontWeight = FontWeight.Bold)
Text("del ingreso mensual", color = textoSecundario, fontSize = 10.sp)
}
}
Spacer(modifier = Modifier.height(16.dp))
// The modifiers apply in order: the fill goes first, the border is drawn over the same rounded
// shape, and the final 16dp padding insets the text inside that border.
Box(
modifier = Modifier.fillMaxWidth().background(color = naranjaHero.copy(alpha = 0.08f), shape = RoundedCornerShape(12.dp)).border(width = 1.dp, color = naranjaHero.copy(alpha = 0.3f), shape = RoundedCornerShape(12.dp)).padding(16.dp),
contentAlignment = Alignment.TopStart
) {
// In a Kotlin string, a $ followed by a digit is not a template, so "$25", "$30" and "$100" print
// exactly as written.
Text("Mientras Uber, DiDi y Cabify te descuentan entre $25 y $30 de cada $100 que ganás — todos los días, en cada viaje — nosotros te cobramos un monto fijo mensual equivalente a menos de 2 viajes. No hay porcentaje, no hay sorpresas: solo una tarifa justa para garantizar el funcionamiento de la herramienta que defiende tus derechos.", color = textoPrimario, fontSize = 13.sp, lineHeight = 20.sp)
}
}
}
}

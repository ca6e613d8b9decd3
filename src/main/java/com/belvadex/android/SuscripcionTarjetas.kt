/*
 * Groups the subscription screen's card contents as composable lambdas held in an object.
 * comparativa reuses the comparison card's lambda. precio lays out a fixed price headline, a note
 * on the price outside Argentina, and a list of benefits. Both expect a ColumnScope receiver, so a
 * caller places them inside column-shaped content such as a Card.
 */
package com.belvadex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Contiene los lambdas @Composable de la pantalla de suscripción
object SuscripcionTarjetas {
    /**
     * Points to the same lambda instance as SuscripcionComparativa.contenido, read when this
     * object is first initialised.
     */
    internal val comparativa: @Composable ColumnScope.() -> Unit = SuscripcionComparativa.contenido
    /**
     * Held in an object val, so one lambda instance is shared by every caller.
     */
    internal val precio: @Composable ColumnScope.() -> Unit = {
        // Column — contenido de la tarjeta
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // === TARJETA DE PRECIO ===
            Text(text = "Suscripción mensual", fontSize = 13.sp, color = textoSecundario)
            // Puts 8dp between the caption and the price row.
            Spacer(modifier = Modifier.height(8.dp))
            // The Row adds no spacing and aligns children by their bottom edge, so the smaller "$"
            // and " ARS" texts rely on their own bottom padding to sit level with the 52sp amount.
            Row(
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom,
            ) {
                // A lone "$" followed by the closing quote is not a template, so it prints
                // literally. The 6dp bottom padding raises it off the row's bottom edge.
                Text(
                    text = "$", fontSize = 24.sp, fontWeight = FontWeight.Bold,
                    color = naranjaHero, modifier = Modifier.padding(bottom = 6.dp),
                )
                // The amount is a fixed string; "2.000" uses a dot as the thousands separator and
                // is not computed from any price value.
                Text(
                    text = "2.000", fontSize = 52.sp, fontWeight = FontWeight.Bold,
                    color = naranjaHero,
                )
                // The leading space in " ARS" is the only gap between it and the amount.
                Text(
                    text = " ARS", fontSize = 18.sp, color = textoSecundario,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // Placed directly under the price row, with no spacer between them.
            Text(
                text = "USD 2 para afiliados fuera de Argentina", fontSize = 12.sp, color = textoSecundario,
            )

            // Benefits list; BeneficioItem is defined in Suscripcionscreen.kt. Icons from MaterialIcons.
            Spacer(modifier = Modifier.height(16.dp))
            // Benefits appear top to bottom in call order.
            BeneficioItem(Icons.Default.HowToVote, "Participá en todas las votaciones")
            // Each call adds one row; changing the order of the calls changes the order shown.
            BeneficioItem(Icons.Default.Block, "Bloqueo automático de apps durante paros")
            BeneficioItem(Icons.Default.Notifications, "Notificaciones en tiempo real")
            BeneficioItem(Icons.Default.People, "Respaldo colectivo de tu sindicato")
            // The last benefit; the Column's 24dp padding is the only space after it at the bottom
            // of the card.
            BeneficioItem(Icons.Default.Star, "Sistema de scoring de participación")
        }
    }
}

/*
 * Shows the subscription offer and starts a payment in pesos or dollars through
 * SuscripcionViewModel. Each pay button calls crearPreferencia with a currency code. The view
 * model exposes cargando, error and linkPago as state flows, and the screen collects them as
 * state. When linkPago turns non-null, the effect opens it with an ACTION_VIEW intent and calls
 * limpiarLink, so each link is used once. While cargando is true a spinner shows and both buttons
 * are disabled; an error appears in a row whose close icon calls limpiarError.
 */
package com.belvadex.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

/**
 * The default view model comes from viewModel(), scoped to the current ViewModelStoreOwner, so a
 * caller can also pass its own instance.
 */
@Composable
fun SuscripcionScreen(
    navController: NavHostController,
    viewModel: SuscripcionViewModel = viewModel()
) {
    val context = LocalContext.current
    val cargando by viewModel.cargando.collectAsState()
    val error by viewModel.error.collectAsState()
    val linkPago by viewModel.linkPago.collectAsState()
    // Opens the payment link in the browser once, then clears it
    LaunchedEffect(linkPago) {
        // A null value means there is no pending link, so the effect does nothing on first
        // composition and after the link is cleared.
        linkPago?.let { link ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            // Resetting to null changes the effect key, so a later identical link can trigger the
            // effect again; a StateFlow holding the same string would not emit twice. If the link
            // stayed set, re-entering composition would open the browser again with the old link.
            viewModel.limpiarLink()
        }
    }
    Scaffold(
        topBar = { BarraSuperior("Suscripción", navController) },
        containerColor = fondoOscuro
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = superficieCard),
                content = SuscripcionTarjetas.precio
            )
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = superficieCard),
                content = SuscripcionTarjetas.comparativa
            )
            // A null error draws nothing; a message stays on screen until limpiarError clears it.
            error?.let {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the message all the width left after the close icon, so
                    // long text wraps instead of pushing the icon away.
                    Text(it, color = errorRojo, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    IconoBoton(Icons.Default.Close, "Cerrar", errorRojo) { viewModel.limpiarError() }
                }
            }
            // The spinner appears above the buttons only while a request is running.
            if (cargando) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = naranjaHero)
                }
            }
            // Disabling on cargando stops a second tap from starting another preference request
            // before the first one answers; the currency code is the only difference between the
            // two buttons.
            BotonPago("Pagar en pesos (ARS)", enabled = !cargando) { viewModel.crearPreferencia("ARS") }
            BotonPago("Pagar en dólares (USD)", enabled = !cargando) { viewModel.crearPreferencia("USD") }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Wraps an icon in a clickable IconButton; descripcion becomes the icon's accessibility label.
 */
@Composable
private fun IconoBoton(icono: ImageVector, descripcion: String, tint: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icono, descripcion, tint = tint) }
}

/**
 * Full-width action button, 52 dp high; when enabled is false the button ignores taps and onClick
 * is never called.
 */
@Composable
private fun BotonPago(texto: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = naranjaHero)
    ) {
        Text(texto, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}

// Un beneficio de la suscripción: ícono y texto
@Composable
fun BeneficioItem(icono: ImageVector, texto: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null content description leaves screen readers on the text beside the icon.
        Icon(icono, null, Modifier.size(18.dp), tint = naranjaHero)
        Spacer(Modifier.width(10.dp))
        Text(texto, color = textoPrimario, fontSize = 13.sp)
    }
}

// Una plataforma y la comisión que cobra
@Composable
fun ComparativaFila(plataforma: String, descuento: String) {
    // SpaceBetween puts the platform name at the left edge and the commission at the right edge.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(plataforma, color = textoPrimario, fontSize = 14.sp)
        // The commission is drawn in the error red so it stands out from the platform name.
        Text(descuento, color = errorRojo, fontSize = 14.sp)
    }
}

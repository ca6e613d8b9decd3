/*
 * Renders strike details for the package in appBloqueada and switches to an exit path once the
 * strike has finished. The view model loads data for that package and exposes three flows: the
 * strike record, a loading flag and a finished flag. A coroutine keyed to the strike's end time
 * rewrites a countdown string every second, and the details card shows it. While the finished flag
 * is false the screen is red with a block message. Once it is true the screen turns green, hides
 * the message and countdown, and offers a Continuar button.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.delay

// Pantalla que se muestra al abrir una app bloqueada durante un paro
@Composable
fun ParoActivoScreen(
    navController: NavHostController,
    appBloqueada: String,
    viewModel: ParoActivoViewModel = viewModel()
) {
    val paro by viewModel.paro.collectAsState()
    val cargando by viewModel.cargando.collectAsState()
    val finalizado by viewModel.paroFinalizadoFirestore.collectAsState()
    var tiempoRestante by remember { mutableStateOf("") }

    // Keyed on appBloqueada, so the view model loads again only when a different package is
    // passed.
    LaunchedEffect(appBloqueada) { viewModel.cargar(appBloqueada) }

    // Live countdown to the end of the strike
    val fechaFin = paro?.fechaFin
    // When the loaded strike brings a new fechaFin, the running loop is cancelled and a new one
    // starts. Leaving the composition also cancels it.
    LaunchedEffect(fechaFin) {
        // With no strike or no end time the effect ends at once, tiempoRestante stays empty, and
        // the countdown rows stay hidden.
        val fin = fechaFin?.toDate()?.time ?: return@LaunchedEffect
        while (true) {
            // Recomputed from the wall clock on each tick rather than decremented, so the loop's
            // own delays do not make the count drift.
            val diff = fin - System.currentTimeMillis()
            if (diff <= 0) {
                tiempoRestante = "Finalizando..."
                break
            }
            // Worked example: a diff of 3,725,000 ms gives 1 hour, then 125,000 ms left for 2
            // minutes, then 5,000 ms for 5 seconds, shown as "1h 2m 5s".
            val horas = diff / 3_600_000
            val minutos = (diff % 3_600_000) / 60_000
            val segundos = (diff % 60_000) / 1000
            tiempoRestante = "${horas}h ${minutos}m ${segundos}s"
            delay(1000)
        }
    }

    Scaffold(containerColor = fondoOscuro) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // One color tints both the circle, at 12% alpha, and the icon: green when finished and
            // red otherwise.
            val color = if (finalizado) exitoVerde else errorRojo
            Box(
                Modifier.size(120.dp).background(color.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Block, null, Modifier.size(72.dp), tint = color)
            }
            Spacer(Modifier.height(20.dp))
            Text(
                if (finalizado) "El paro terminó" else "Paro en curso",
                color = textoPrimario, fontSize = 26.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            if (!finalizado) {
                Text(
                    "No podés usar ${pkgANombre(appBloqueada)} durante el paro",
                    color = textoSecundario, fontSize = 15.sp, textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(20.dp))
            // The spinner appears alongside any card already loaded, not in place of it.
            if (cargando) {
                CircularProgressIndicator(color = naranjaHero)
            }
            paro?.let { p ->
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = superficieCard)
                ) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        InfoRow("Sindicato", p.nombreSindicato)
                        // The Motivo rows and the affected-apps row are omitted when blank or
                        // empty.
                        if (p.motivo.isNotBlank()) {
                            Text("Motivo", color = textoSecundario, fontSize = 13.sp)
                            Text(p.motivo, color = textoPrimario, fontSize = 14.sp)
                        }
                        if (p.appsAfectadas.isNotEmpty()) {
                            InfoRow("Apps afectadas", p.appsAfectadas.joinToString(", ") { pkgANombre(it) })
                        }
                        // The countdown hides once the strike is finished, even if the timer
                        // string is still set.
                        if (!finalizado && tiempoRestante.isNotEmpty()) {
                            Text("Tiempo restante", color = textoSecundario, fontSize = 13.sp)
                            Text(tiempoRestante, color = naranjaHero, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            if (finalizado) {
                Spacer(Modifier.height(24.dp))
                // A signed-in FirebaseAuth user goes to HomeAfiliado and anyone else to Login.
                // popUpTo(0) with inclusive clears the entries below, so back does not reopen this
                // screen.
                Button(
                    onClick = {
                        val destino = if (FirebaseAuth.getInstance().currentUser != null) Screen.HomeAfiliado.route else Screen.Login.route
                        navController.navigate(destino) { popUpTo(0) { inclusive = true } }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = naranjaHero)
                ) {
                    Text("Continuar", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                }
            }
        }
    }
}

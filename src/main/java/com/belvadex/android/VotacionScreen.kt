/*
 * Renders the union's current vote and the history of finished votes from VotacionViewModel.
 * estado is a VotacionEstado, and its variant picks one card: loading, no vote, an active vote
 * with a close button, an approved strike, a strike in progress with a finish button, or the final
 * report. The two buttons send the vote's id to finalizarVotacion or finalizarParo. The new state
 * comes back through the same estado flow, so the card switches by itself. All timestamps go
 * through fecha with one remembered SimpleDateFormat, and the history list works out each card's
 * yes share from its raw counts.
 */
package com.belvadex.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

// votacionId names the opened vote; the view model follows the union's current one.
@Composable
fun VotacionScreen(
    navController: NavHostController,
    votacionId: String,
    viewModel: VotacionViewModel = viewModel()
) {
    val estado by viewModel.estado.collectAsState()
    val historial by viewModel.historial.collectAsState()
    val errorVotacion by viewModel.errorVotacion.collectAsState()
    // remember keeps one formatter across recompositions instead of building a new one on every
    // pass; it prints day/month/year and 24-hour time in the device locale.
    val sdf = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }

    Scaffold(
        topBar = {
            BarraSuperior("Votación", navController)
        },
        containerColor = fondoOscuro
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            // Binding estado to e is needed because a delegated property cannot be smart-cast;
            // each branch can then read e.votacion or e.informe from its own variant.
            when (val e = estado) {
                is VotacionEstado.Cargando -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = naranjaHero)
                }
                is VotacionEstado.SinVotacion -> EstadoCard {
                    Text("No hay votación activa", color = textoSecundario, fontSize = 14.sp)
                }
                is VotacionEstado.Activa -> EstadoCard {
                    val v = e.votacion
                    Text("Votación en curso", color = naranjaHero, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(v.motivo, color = textoPrimario, fontSize = 15.sp)
                    Spacer(Modifier.height(8.dp))
                    // The total comes from the stored totalVotos field, not from adding the two
                    // counts shown beside it.
                    Text("SÍ: ${v.votosSi} · NO: ${v.votosNo} · Total: ${v.totalVotos}", color = textoPrimario, fontSize = 14.sp)
                    // quorumMinimo is printed as stored, with a percent sign; the screen does not
                    // compare it with the turnout.
                    Linea("Quórum mínimo: ${v.quorumMinimo}%")
                    // A missing closing time shows as a dash, through fecha.
                    Linea("Cierra: ${fecha(v.cierreVotacion, sdf)}")
                    // Each package in appsAfectadas goes through pkgANombre before the results are
                    // joined; an empty list leaves just "Apps: ".
                    Linea("Apps: ${v.appsAfectadas.joinToString(", ") { pkgANombre(it) }}")
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { viewModel.finalizarVotacion(v.id) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = naranjaHero)
                    ) { Text("Cerrar votación", fontWeight = FontWeight.Bold, color = Color.White) }
                }
                is VotacionEstado.ParoAprobado -> EstadoCard {
                    val v = e.votacion
                    Text("Paro aprobado", color = exitoVerde, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(v.motivo, color = textoPrimario, fontSize = 15.sp)
                    Linea("Inicio del paro: ${fecha(v.fechaParo, sdf)}")
                    Linea("Apps: ${v.appsAfectadas.joinToString(", ") { pkgANombre(it) }}")
                }
                is VotacionEstado.ParoActivo -> EstadoCard {
                    val v = e.votacion
                    // Integer division drops the leftover seconds: 5_430_000 ms gives 90 minutes,
                    // which prints below as 1h 30m.
                    val minutos = v.duracionParoMs / 60_000
                    Text("Paro en curso", color = errorRojo, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(v.motivo, color = textoPrimario, fontSize = 15.sp)
                    Linea("Finaliza: ${fecha(v.finParo, sdf)}")
                    // minutos / 60 gives whole hours and minutos % 60 gives the minutes left over.
                    Linea("Duración: ${minutos / 60}h ${minutos % 60}m")
                    Linea("Apps: ${v.appsAfectadas.joinToString(", ") { pkgANombre(it) }}")
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { viewModel.finalizarParo(v.id) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = errorRojo)
                    ) { Text("Finalizar paro", fontWeight = FontWeight.Bold, color = Color.White) }
                }
                is VotacionEstado.Finalizada -> EstadoCard {
                    // Report values are printed as the report holds them; participation and
                    // adherence get a percent sign appended, with no rounding here.
                    val i = e.informe
                    Text("Informe del paro", color = naranjaHero, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(e.votacion.motivo, color = textoPrimario, fontSize = 15.sp)
                    Spacer(Modifier.height(8.dp))
                    Dato("Afiliados", "${i.totalAfiliados}")
                    Dato("Votaron", "${i.afiliadosQueVotaron}")
                    Dato("Votaron SÍ", "${i.afiliadosQueSiVotaron}")
                    Dato("Votaron NO", "${i.afiliadosQueNoVotaron}")
                    Dato("Con la app", "${i.afiliadosConApp}")
                    Dato("Sin la app", "${i.afiliadosSinApp}")
                    Dato("Participación", "${i.participacionPct}%")
                    Dato("Adherencia", "${i.adherenciaPct}%")
                }
            }
            // errorVotacion is a plain string where empty means no error, so the text appears only
            // when a message exists.
            if (errorVotacion.isNotEmpty()) Text(errorVotacion, color = errorRojo, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))

            Spacer(Modifier.height(16.dp))
            SeccionTitulo("Historial")
            // An empty history shows this note, and the loop below draws nothing.
            if (historial.isEmpty()) Text("Sin votaciones finalizadas", color = textoSecundario, fontSize = 13.sp)
            historial.forEach { v ->
                val total = v.votosSi + v.votosNo
                // total adds the two counts instead of reading totalVotos, and with no votes the
                // share is 0 rather than a division by zero. Example: 3 yes and 1 no give a total
                // of 4 and pctSi 75.0.
                val pctSi = if (total > 0) v.votosSi * 100f / total else 0f
                Card(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = superficieCard)
                ) {
                    // The last argument is true only when yes is strictly above half and at least
                    // one vote was cast: 2 to 2 gives 50.0 and false, while 3 to 1 gives true.
                    // with makes the content object the receiver, so its Content composable runs
                    // inside this card.
                    with(HistorialVotacionContent(v, pctSi, total, sdf, pctSi > 50f && total > 0)) { Content() }
                }
            }
        }
    }
}

/**
 * A null timestamp yields a dash; any other timestamp is formatted with the shared formatter.
 */
private fun fecha(ts: Timestamp?, sdf: SimpleDateFormat): String = ts?.toDate()?.let { sdf.format(it) } ?: "—"

@Composable
private fun EstadoCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard)
    ) {
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

@Composable
private fun Linea(texto: String) {
    // Secondary detail line; the small top gap keeps stacked lines from touching.
    Text(texto, color = textoSecundario, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
}

@Composable
private fun Dato(label: String, valor: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // weight(1f) stretches the label so the bold value sits against the right edge.
        Text(label, color = textoSecundario, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(valor, color = textoPrimario, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

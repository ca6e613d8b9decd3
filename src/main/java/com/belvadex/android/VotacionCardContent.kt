/*
 * Draws the body of one voting card, choosing between three layouts from votacion.estado:
 * "paro_activo", "paro_aprobado", or the open-vote layout for any other value. Each layout starts
 * a LaunchedEffect keyed on one timestamp, and that effect writes countdown text into remembered
 * state that the header shows. In the open-vote layout the user either sees the vote they already
 * cast with partial results, or gets two buttons that call viewModel.votar. Those buttons read
 * isVotando and viewModel.errorVoto to disable input and show errors while a vote is being sent.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat

/**
 * Holds everything one card needs: the vote record, the member, a shared date formatter, the view
 * model that receives votes, and isVotando. isVotando is a Compose State read during composition,
 * so the buttons and spinner recompose when its value flips. Content is an extension on
 * ColumnScope, so it can only be called from inside a Column.
 */
class VotacionCardContent(
    val votacion: VotacionAfiliadoData,
    val afiliado: AfiliadoData,
    val dateFormat: SimpleDateFormat,
    val viewModel: HomeAfiliadoViewModel,
    val isVotando: State<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(20.dp)) {
            // Branches on exact string matches, so any estado other than the two listed, including
            // an unexpected or misspelled one, falls through to the open-vote layout with its
            // voting buttons.
            when (votacion.estado) {
                "paro_activo" -> {
                    val tiempoParo = remember { mutableStateOf("") }
                    // The effect restarts whenever finParo changes. The remembered state is not
                    // keyed, so the old text stays visible until paroCountdownEffect writes a new
                    // value.
                    LaunchedEffect(votacion.finParo) { paroCountdownEffect(votacion, tiempoParo) }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Block, null, modifier = Modifier.size(18.dp), tint = ErrorRojo); Spacer(Modifier.width(8.dp)); Text("PARO EN CURSO", color = ErrorRojo, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                        // Shows whatever paroCountdownEffect last wrote; on first composition this
                        // is the empty string, so the right side of the header starts blank.
                        Text(tiempoParo.value, color = ErrorRojo, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(votacion.motivo, color = TextoPrimario, fontSize = 15.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(8.dp))
                    // A null finParo prints "—" instead of a date; otherwise the timestamp is
                    // converted with toDate and formatted by the shared dateFormat passed in by
                    // the caller.
                    val finTexto = votacion.finParo?.toDate()?.let { dateFormat.format(it) } ?: "—"
                    Text("Finaliza: $finTexto", color = TextoSecundario, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    if (votacion.appsAfectadas.isNotEmpty()) {
                        Text("Apps bloqueadas:", color = ErrorRojo, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                        // Lays the affected apps out in rows of three; for example 7 entries
                        // become rows of 3, 3 and 1.
                        votacion.appsAfectadas.chunked(3).forEach { fila ->
                            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                // Each chip takes weight 1f, so the three cells of a row share its
                                // width equally; pkgANombre supplies the label shown for each
                                // entry.
                                fila.forEach { pkg -> Box(modifier = Modifier.weight(1f).background(ErrorRojo.copy(alpha = 0.1f), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 5.dp), contentAlignment = Alignment.Center) { Text(pkgANombre(pkg), color = ErrorRojo, fontSize = 11.sp, fontWeight = FontWeight.Medium) } }
                                // Empty cells keep chips of a short last row at the same width
                                repeat(3 - fila.size) { Box(modifier = Modifier.weight(1f)) }
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Percentage of SÍ votes over all votes, e.g. 30 SÍ and 10 NO give total 40
                    // and pctSi 75. A total of zero yields 0 instead of dividing by zero, so the
                    // line then reads 0% with 0 votes.
                    val total = votacion.votosSi + votacion.votosNo; val pctSi = if (total > 0) votacion.votosSi * 100f / total else 0f
                    Box(modifier = Modifier.fillMaxWidth().background(ExitoVerde.copy(alpha = 0.1f), RoundedCornerShape(10.dp)).padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.HowToVote, null, modifier = Modifier.size(16.dp), tint = ExitoVerde); Spacer(Modifier.width(8.dp)); Text("Aprobado con ${pctSi.toInt()}% a favor · $total votos", color = ExitoVerde, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                    }
                }
                "paro_aprobado" -> {
                    val countdown = remember { mutableStateOf("") }
                    // Keyed on fechaParo, so a changed start time restarts
                    // paroInicioCountdownEffect; countdown is not keyed and keeps its old text
                    // until the effect writes again.
                    LaunchedEffect(votacion.fechaParo) { paroInicioCountdownEffect(votacion, countdown) }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Schedule, null, modifier = Modifier.size(18.dp), tint = ExitoVerde); Spacer(Modifier.width(8.dp)); Text("PARO APROBADO", color = ExitoVerde, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                        Text(countdown.value, color = ExitoVerde, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(votacion.motivo, color = TextoPrimario, fontSize = 14.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(6.dp))
                    // Same null handling as the end date above: a missing fechaParo prints "—".
                    val inicioTxt = votacion.fechaParo?.toDate()?.let { dateFormat.format(it) } ?: "—"
                    Text("Las apps se bloquearán a las $inicioTxt", color = TextoSecundario, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    if (votacion.appsAfectadas.isNotEmpty()) {
                        // Same three-column chip grid as the active layout, tinted amber instead
                        // of red, listing apps that are not yet blocked.
                        Text("Apps que se bloquearán:", color = AmarilloNeon, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                        votacion.appsAfectadas.chunked(3).forEach { fila ->
                            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                fila.forEach { pkg -> Box(modifier = Modifier.weight(1f).background(AmarilloNeon.copy(alpha = 0.08f), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 5.dp), contentAlignment = Alignment.Center) { Text(pkgANombre(pkg), color = AmarilloNeon, fontSize = 11.sp, fontWeight = FontWeight.Medium) } }
                                // Pads a short last row with empty weighted cells, e.g. 2
                                // remaining cells for a row of 1, so its chips keep the same width
                                // as full rows.
                                repeat(3 - fila.size) { Box(modifier = Modifier.weight(1f)) }
                            }
                        }
                    }
                }
                else -> {
                    val header = remember { mutableStateOf("") }
                    // The effect restarts whenever cierreVotacion changes. The header starts empty
                    // until votacionCierreCountdownEffect fills it.
                    LaunchedEffect(votacion.cierreVotacion) { votacionCierreCountdownEffect(votacion, header) }
                    // The countdown text sits on the right and stays empty until
                    // votacionCierreCountdownEffect first sets header.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("PARO EN VOTACIÓN", color = NaranjaHero, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(header.value, color = AmarilloNeon, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(votacion.motivo, color = TextoPrimario, fontSize = 15.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(8.dp))
                    // The date is formatted inline; a null fechaParo shows "—".
                    Text("Paro: ${votacion.fechaParo?.toDate()?.let { dateFormat.format(it) } ?: "—"}", color = TextoSecundario, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    // yaVote decides between showing results and showing the voting controls; the
                    // two are never shown together.
                    if (votacion.yaVote) {
                        // pctNo mirrors pctSi. toInt later truncates, so 2 SÍ and 1 NO show 66%
                        // and 33%, which sum to 99. votoSi is true only when miVoto is exactly
                        // "si"; any other value is drawn as a NO vote.
                        val total = votacion.votosSi + votacion.votosNo; val pctSi = if (total > 0) votacion.votosSi * 100f / total else 0f; val pctNo = if (total > 0) votacion.votosNo * 100f / total else 0f; val votoSi = votacion.miVoto == "si"
                        Box(modifier = Modifier.fillMaxWidth().background((if (votoSi) ExitoVerde else ErrorRojo).copy(alpha = 0.15f), RoundedCornerShape(10.dp)).padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) { Icon(if (votoSi) Icons.Default.ThumbUp else Icons.Default.ThumbDown, null, modifier = Modifier.size(18.dp), tint = if (votoSi) ExitoVerde else ErrorRojo); Spacer(Modifier.width(8.dp)); Text("Votaste ${if (votoSi) "SÍ al paro" else "NO al paro"}", color = if (votoSi) ExitoVerde else ErrorRojo, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                        }
                        Spacer(Modifier.height(12.dp))
                        Text("Resultados parciales", color = TextoSecundario, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                        // The inner bar fills pctSi / 100 of the track width, a fraction from 0 to
                        // 1; with no votes it is 0 and the track shows empty.
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 6.dp)) { Text("SÍ", color = ExitoVerde, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(28.dp)); Box(modifier = Modifier.weight(1f).height(20.dp).background(BordeCard, RoundedCornerShape(10.dp))) { Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(pctSi / 100f).background(ExitoVerde, RoundedCornerShape(10.dp))) }; Text("${pctSi.toInt()}%", color = ExitoVerde, fontSize = 12.sp, modifier = Modifier.width(36.dp).padding(start = 6.dp)) }
                        // NO bar built the same way from pctNo; the 28dp label and 36dp percentage
                        // columns match the SÍ row so both tracks line up.
                        Row(verticalAlignment = Alignment.CenterVertically) { Text("NO", color = ErrorRojo, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(28.dp)); Box(modifier = Modifier.weight(1f).height(20.dp).background(BordeCard, RoundedCornerShape(10.dp))) { Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(pctNo / 100f).background(ErrorRojo, RoundedCornerShape(10.dp))) }; Text("${pctNo.toInt()}%", color = ErrorRojo, fontSize = 12.sp, modifier = Modifier.width(36.dp).padding(start = 6.dp)) }
                    } else {
                        // Only a member whose estado is exactly "aprobado" gets buttons; every
                        // other value shows the notice below instead.
                        if (afiliado.estado == "aprobado") {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                // Sends the vote id with "si". Both buttons are disabled while
                                // isVotando is true, so no second vote can be tapped until the
                                // view model sets it back to false.
                                Button(onClick = { viewModel.votar(votacion.id, "si") }, modifier = Modifier.weight(1f).height(52.dp), enabled = !isVotando.value, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = ExitoVerde, contentColor = Color.White)) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.ThumbUp, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); Text("Sí al paro", fontWeight = FontWeight.Bold, fontSize = 14.sp) } }
                                // Same as the SÍ button but sends "no" and uses the red color.
                                Button(onClick = { viewModel.votar(votacion.id, "no") }, modifier = Modifier.weight(1f).height(52.dp), enabled = !isVotando.value, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = ErrorRojo, contentColor = Color.White)) { Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.ThumbDown, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(8.dp)); Text("No al paro", fontWeight = FontWeight.Bold, fontSize = 14.sp) } }
                            }
                            // Spinner shown under the buttons only while a vote is in progress.
                            if (isVotando.value) { Box(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(24.dp), color = NaranjaHero) } }
                            // Collected as state so the card recomposes whenever the view model
                            // publishes a new error message.
                            val errorVoto = viewModel.errorVoto.collectAsState().value
                            // A blank string means no error, so nothing is drawn; any non-blank
                            // message appears in red under the buttons.
                            if (errorVoto.isNotBlank()) Text(errorVoto, color = ErrorRojo, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                        } else {
                            // Shown instead of the buttons when the member is not approved.
                            Box(modifier = Modifier.fillMaxWidth().background(BordeCard, RoundedCornerShape(10.dp)).padding(12.dp)) { Text("Tu cuenta debe estar aprobada para votar", color = TextoSecundario, fontSize = 13.sp) }
                        }
                    }
                }
            }
        }
    }
}

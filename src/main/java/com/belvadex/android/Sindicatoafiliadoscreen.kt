/*
 * Shows a union's profile and its vote history to an affiliate, and a detail screen for a single
 * vote. SindicatoAfiliadoScreen collects three flows from SindicatoAfiliadoViewModel: the profile
 * state, the vote list and the selected vote. While a vote is selected it draws only
 * DetalleVotacionScreen. Tapping a history card calls verDetalle, and the detail's back arrow
 * calls cerrarDetalle, which switches between the two screens. The detail screen works out the
 * yes/no percentages and the approval flag once and passes them to its card sections. The date
 * formatters are created once in the top screen and passed down, so both screens format dates the
 * same way.
 */
package com.belvadex.android

import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Entry composable for the affiliate's union screen. The view model comes from viewModel() by
 * default, so it is scoped to the current ViewModelStoreOwner and survives recomposition.
 * Everything drawn here is derived from the three collected flows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SindicatoAfiliadoScreen(
    navController: NavHostController,
    viewModel: SindicatoAfiliadoViewModel = viewModel()
) {
    // Each collectAsState subscription recomposes this function whenever its flow emits. The
    // profile state, the vote list and the selected vote can therefore change independently.
    val state by viewModel.state.collectAsState()
    val votaciones by viewModel.votaciones.collectAsState()
    val detalle by viewModel.votacionDetalle.collectAsState()
    val context = LocalContext.current
    // remember keeps one formatter instance per screen across recompositions. The long format
    // (date and time) is only passed to the detail screen. The short format (date only) is used by
    // the history cards.
    val sdf = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    val sdfCorto = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }
    // A selected vote replaces the whole profile with its detail screen
    detalle?.let { votacion ->
        DetalleVotacionScreen(
            votacion = votacion,
            onVolver = { viewModel.cerrarDetalle() },
            sdf = sdf,
        )
        // The early return stops the profile Scaffold from also being emitted under the detail.
        // Once cerrarDetalle clears the selected vote, the next recomposition skips this block and
        // the profile is drawn again.
        return
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { sindicatoTopBarTitle() },
                navigationIcon = { sindicatoNavigationIcon(navController) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = fondoOscuro)
            )
        },
        containerColor = fondoOscuro
    ) { padding ->
        val modifier = Modifier
            .fillMaxSize()
            .padding(padding)
        // The delegated state property cannot be smart-cast, so it is bound to s. This lets the
        // Error and Success branches read s.message and s.data.
        when (val s = state) {
            is SindicatoPerfilState.Loading -> {
                Box(modifier, contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = naranjaHero)
                }
            }
            is SindicatoPerfilState.Error -> {
                Box(modifier, contentAlignment = Alignment.Center) {
                    Text(s.message, color = errorRojo)
                }
            }
            is SindicatoPerfilState.Success -> {
                val data = s.data
                // The list order is fixed: header, stats, contact, history heading, the votes or
                // an empty notice, and then the footer. The footer is added after either branch,
                // so it is always last.
                LazyColumn(
                    modifier = modifier
                ) {
                    item {
                        perfilCabecera(data, context)
                    }
                    item {
                        perfilEstadisticas(data)
                    }
                    item {
                        perfilContacto(data)
                    }
                    item {
                        votacionesHistorialHeading()
                    }
                    // An empty vote list still shows the heading, followed by a single placeholder
                    // line instead of cards.
                    if (votaciones.isEmpty()) {
                        item {
                            votacionesHistorialVacio()
                        }
                    } else {
                        // No key is given, so the list items are tracked by their position in
                        // votaciones.
                        items(votaciones) { votacion ->
                            votacionItem(votacion, viewModel, sdfCorto)
                        }
                    }
                    item {
                        perfilFooterBranding()
                    }
                }
            }
        }
    }
}
/**
 * Full-screen detail for one vote. Its back arrow only runs onVolver and does not touch the
 * NavHostController, so the navigation back stack stays unchanged while a vote is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetalleVotacionScreen(
    votacion: VotacionHistorialData,
    onVolver: () -> Unit,
    sdf: SimpleDateFormat,
) {
    // Example: 7 yes and 3 no give total 10, pctSi 70.0 and pctNo 30.0, so aprobado is true. With
    // zero votes, both percentages fall back to 0f instead of dividing by zero.
    val total = votacion.votosSi + votacion.votosNo
    val pctSi = if (total > 0) votacion.votosSi * 100f / total else 0f
    val pctNo = if (total > 0) votacion.votosNo * 100f / total else 0f
    // A tie does not approve: 5 yes and 5 no give exactly 50f, which is not greater than 50f. A
    // vote with no ballots is also shown as rejected.
    val aprobado = pctSi > 50f && total > 0
    Scaffold(
        topBar = {
            TopAppBar(
                title = { detalleTopBarTitle() },
                navigationIcon = { detalleNavigationIcon(onVolver) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = fondoOscuro),
            )
        },
        containerColor = fondoOscuro,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            item {
                detalleCabecera(votacion, aprobado, sdf)
            }
            item {
                detalleResumen(votacion, pctSi, pctNo, total, sdf)
            }
            // When informe is null, both the report card and the highlighted summary line under it
            // are left out.
            votacion.informe?.let { informe ->
                item {
                    detalleInforme(informe)
                }
                item {
                    detalleInformeAccion(informe)
                }
            }
            item {
                detalleFechas(votacion, sdf)
            }
            // The affected-apps card is added only when the list has entries, so an empty list
            // leaves no empty card.
            if (votacion.appsAfectadas.isNotEmpty()) {
                item {
                    detalleApps(votacion)
                }
            }
        }
    }
}
/**
 * Row of an icon, a label and a bold value, used by the contact card and by the dates card. The
 * label takes weight 1f, so it fills the remaining width and pushes the value to the right edge.
 * The icon is decorative, so its content description is null.
 */
@Composable
fun DetalleFilaDato(
    label: String,
    valor: String,
    icon: ImageVector,
    color: Color,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = color,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textoSecundario,
            fontSize = 13.sp,
        )
        Text(
            text = valor,
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// ── Perfil del sindicato ──

@Composable
private fun sindicatoTopBarTitle() {
    // Fixed title for the profile screen's top bar.
    Text("Mi sindicato", color = textoPrimario, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun sindicatoNavigationIcon(navController: NavHostController) {
    // popBackStack leaves the profile screen itself. This arrow does not close a vote detail,
    // because the detail draws its own top bar wired to onVolver.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = textoPrimario)
    }
}

/**
 * Cover and avatar header followed by the union name and its verification chip. The context is
 * only used to build the Coil image requests.
 */
@Composable
private fun perfilCabecera(data: SindicatoPerfilData, context: Context) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The 80dp profile photo sits at the bottom of this 180dp box, overlapping the 140dp cover
        // by 40dp.
        Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
            // A blank cover URL draws a tinted box of the same 140dp height instead. This keeps
            // the avatar's overlap with the cover the same in both cases.
            if (data.fotoPortada.isNotBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(data.fotoPortada).crossfade(true).build(),
                    contentDescription = "Portada",
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(Modifier.fillMaxWidth().height(140.dp).background(naranjaHero.copy(alpha = 0.6f)))
            }
            // clip(CircleShape) comes before background, so the card-coloured background and the
            // photo inside are both cut to a circle.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp)
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(superficieCard),
                contentAlignment = Alignment.Center,
            ) {
                // With no profile photo, a 36dp union icon is centred in the circle instead.
                if (data.fotoPerfil.isNotBlank()) {
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(data.fotoPerfil).crossfade(true).build(),
                        contentDescription = "Foto perfil",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(Icons.Default.AccountBalance, null, modifier = Modifier.size(36.dp), tint = naranjaHero)
                }
            }
        }
        Column(modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp)) {
            // The union name is shown as stored, with no blank check. The chip below it is skipped
            // when its label is blank.
            Text(data.nombreSindicato, color = textoPrimario, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Unknown estado values are shown as stored; a blank one draws no chip.
            val (color, label) = when (data.estado) {
                "aprobado"  -> Pair(exitoVerde, "✓ Verificado")
                "pendiente" -> Pair(amarilloNeon, "⏳ Verificación pendiente")
                "rechazado" -> Pair(errorRojo, "✗ Rechazado")
                else        -> Pair(textoSecundario, data.estado)
            }
            if (label.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .background(color.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) { Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
private fun perfilEstadisticas(data: SindicatoPerfilData) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        // A blank description skips both the text and its 16dp spacer, so the stats card moves up.
        if (data.descripcion.isNotBlank()) {
            Text(data.descripcion, color = textoSecundario, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(16.dp))
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = superficieCard),
        ) {
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // Each of the three stats gets weight 1f, so they share the card width equally.
                // The values are printed as stored; participacionPromedio only has a percent sign
                // appended and is not rounded here.
                listOf(
                    "${data.afiliados}" to "Afiliados",
                    "${data.parosRealizados}" to "Paros",
                    "${data.participacionPromedio}%" to "Participación",
                ).forEach { (valor, label) ->
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(valor, color = naranjaHero, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Text(label, color = textoSecundario, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun perfilContacto(data: SindicatoPerfilData) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Contacto", color = textoPrimario, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
            // A blank contact field shows an em dash, so the row stays visible and keeps its
            // alignment.
            DetalleFilaDato("Representante", data.nombreRepresentante.ifBlank { "—" }, Icons.Default.Person, textoPrimario)
            DetalleFilaDato("Teléfono", data.telefono.ifBlank { "—" }, Icons.Default.Phone, textoPrimario)
            DetalleFilaDato("Email", data.email.ifBlank { "—" }, Icons.Default.Email, textoPrimario)
        }
    }
}

@Composable
private fun votacionesHistorialHeading() {
    // Heading placed above the history list. It is emitted even when the list is empty.
    Text(
        "Historial de votaciones",
        color = textoPrimario,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 8.dp),
    )
}

@Composable
private fun votacionesHistorialVacio() {
    // Shown in place of the cards when the vote list is empty.
    Text(
        "Todavía no hay votaciones",
        color = textoSecundario,
        fontSize = 14.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

/**
 * History card for one vote. The whole card is clickable.
 */
@Composable
private fun votacionItem(votacion: VotacionHistorialData, viewModel: SindicatoAfiliadoViewModel, sdf: SimpleDateFormat) {
    // estadoVotacion maps the stored status to a label and a colour. For example, "paro_activo"
    // becomes "Paro en curso" in red, and an unknown value such as "x" is shown as "x".
    val (estadoTexto, estadoColor) = estadoVotacion(votacion.estado)
    // Clicking the card only hands the vote to verDetalle. The switch to the detail screen happens
    // when the selected-vote flow emits and SindicatoAfiliadoScreen recomposes.
    Card(
        onClick = { viewModel.verDetalle(votacion) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The motive takes the remaining width with weight 1f, so a long motive wraps
                // instead of pushing the status label off the card.
                Text(votacion.motivo, color = textoPrimario, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                Text(estadoTexto, color = estadoColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Text("SÍ: ${votacion.votosSi} · NO: ${votacion.votosNo}", color = textoSecundario, fontSize = 12.sp)
            // The strike date line appears only when fechaParo is set. It uses the short
            // formatter, so only the day is shown.
            votacion.fechaParo?.let { ts ->
                Text("Paro: ${sdf.format(ts.toDate())}", color = textoSecundario, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun perfilFooterBranding() {
    // Fixed branding line, always placed at the end of the profile list.
    Text(
        "Paro App",
        color = naranjaHero,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
    )
}

// Unknown estado values are shown as stored, in the secondary colour.
private fun estadoVotacion(estado: String): Pair<String, Color> = when (estado) {
    "activa"        -> "Votación activa" to naranjaHero
    "paro_aprobado" -> "Paro aprobado" to exitoVerde
    "paro_activo"   -> "Paro en curso" to errorRojo
    "finalizada"    -> "Finalizada" to textoSecundario
    else            -> estado to textoSecundario
}

// ── Detalle de votación ──

@Composable
private fun detalleTopBarTitle() {
    // Fixed title for the detail screen's top bar.
    Text("Detalle de votación", color = textoPrimario, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun detalleNavigationIcon(onVolver: () -> Unit) {
    // Runs the caller's onVolver. SindicatoAfiliadoScreen passes cerrarDetalle here, which returns
    // the screen to the profile.
    IconButton(onClick = onVolver) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = textoPrimario)
    }
}

// sdf is kept to match the call site; the dates themselves are shown by detalleFechas.
@Suppress("UNUSED_PARAMETER")
@Composable
private fun detalleCabecera(votacion: VotacionHistorialData, aprobado: Boolean, sdf: SimpleDateFormat) {
    // Header of the detail: the motive, then a badge showing approval and the vote's stored status
    // next to it.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 16.dp)) {
        Text(votacion.motivo, color = textoPrimario, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any vote that is not aprobado, including one with zero ballots or a tie, gets the
            // red "Paro rechazado" badge.
            val color = if (aprobado) exitoVerde else errorRojo
            Box(
                modifier = Modifier
                    .background(color.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(if (aprobado) "Paro aprobado" else "Paro rechazado", color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            // Uses the same status mapping as the history cards, so the list and the detail show
            // the same label and colour for a vote.
            val (estadoTexto, estadoColor) = estadoVotacion(votacion.estado)
            Text(estadoTexto, color = estadoColor, fontSize = 13.sp)
        }
    }
}

@Composable
private fun detalleResumen(votacion: VotacionHistorialData, pctSi: Float, pctNo: Float, total: Int, sdf: SimpleDateFormat) {
    // Summary card. Its contents come from DetalleVotacionColumnContent, which receives the values
    // already computed in DetalleVotacionScreen.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard),
    ) {
        // DetalleVotacionColumnContent returns a function, and that function is called here with
        // the Card's content scope as its receiver, so its children are laid out inside the card.
        DetalleVotacionColumnContent(votacion, pctSi, pctNo, total, sdf)(this)
    }
}

@Composable
private fun detalleInforme(informe: InformeHistorialData) {
    // Report card listing the informe counts as label and value rows.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text("Informe del paro", color = textoPrimario, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
            // The rows keep this fixed order. Counts are printed as stored, and the two
            // percentages only get a percent sign appended. The label is on the left and the value
            // on the right, because of SpaceBetween.
            listOf(
                "Afiliados" to "${informe.totalAfiliados}",
                "Votaron" to "${informe.afiliadosQueVotaron}",
                "Votaron SÍ" to "${informe.afiliadosQueSiVotaron}",
                "Votaron NO" to "${informe.afiliadosQueNoVotaron}",
                "Con la app" to "${informe.afiliadosConApp}",
                "Sin la app" to "${informe.afiliadosSinApp}",
                "Participación" to "${informe.participacionPct}%",
                "Adherencia" to "${informe.adherenciaPct}%",
            ).forEach { (label, valor) ->
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label, color = textoSecundario, fontSize = 13.sp)
                    Text(valor, color = textoPrimario, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun detalleInformeAccion(informe: InformeHistorialData) {
    // Repeats adherence and participation as one highlighted centred line under the report card.
    // It is only reached when informe is non-null.
    Text(
        "Adherencia del ${informe.adherenciaPct}% · participación del ${informe.participacionPct}%",
        color = amarilloNeon,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
    )
}

@Composable
private fun detalleFechas(votacion: VotacionHistorialData, sdf: SimpleDateFormat) {
    // Dates card built from up to three optional timestamps, formatted with date and time.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text("Fechas", color = textoPrimario, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
            // Each date row is added only when its timestamp is non-null. If all three are null,
            // the card still shows its "Fechas" title with no rows.
            votacion.cierreVotacion?.let {
                DetalleFilaDato("Cierre de votación", sdf.format(it.toDate()), Icons.Default.Schedule, naranjaHero)
            }
            votacion.fechaParo?.let {
                DetalleFilaDato("Inicio del paro", sdf.format(it.toDate()), Icons.Default.Block, errorRojo)
            }
            votacion.finParo?.let {
                DetalleFilaDato("Fin del paro", sdf.format(it.toDate()), Icons.Default.CheckCircle, exitoVerde)
            }
        }
    }
}

@Composable
private fun detalleApps(votacion: VotacionHistorialData) {
    // Last card of the detail. Its 24dp bottom padding leaves space at the end of the scroll.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text("Apps afectadas", color = textoPrimario, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
            // Each stored package string is passed through pkgANombre and shown as one bullet
            // line, in list order.
            votacion.appsAfectadas.forEach { pkg ->
                Text("• ${pkgANombre(pkg)}", color = textoPrimario, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
        }
    }
}

package com.belvadex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun SindicatoAfiliadoScreen(
    navController: NavHostController,
    viewModel: SindicatoAfiliadoViewModel = viewModel()
) {
    val state by viewModel.state.collectAsState()
    val votaciones by viewModel.votaciones.collectAsState()
    val detalle by viewModel.votacionDetalle.collectAsState()
    val context = LocalContext.current
    // Both formatters are remembered so they are built once per composition, not on every
    // recomposition. The default locale is read only at that point.
    val sdf = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    val sdfCorto = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }
    // A selected vote replaces the whole profile with its detail screen
    detalle?.let { votacion ->
        DetalleVotacionScreen(
            votacion = votacion,
            onVolver = { viewModel.cerrarDetalle() },
            sdf = sdf,
        )
        // Returning here means the profile Scaffold is never composed while a detail is open. Once
        // cerrarDetalle clears detalle, the next recomposition shows the profile again.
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
        // Binding state to s lets the branches smart-cast it to reach message and data.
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
                LazyColumn(
                    modifier = modifier
                ) {
                    item {
                        perfilCabecera(data, context)
                    }
                    item {
                        perfilSeccion2(data)
                    }
                    item {
                        perfilSeccion3(data)
                    }
                    item {
                        votacionesHistorialHeading()
                    }
                    // An empty history still gets one placeholder row, so the section never
                    // renders as a bare heading.
                    if (votaciones.isEmpty()) {
                        item {
                            votacionesHistorialVacio()
                        }
                    } else {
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
@Composable
fun DetalleVotacionScreen(
    votacion: VotacionHistorialData,
    onVolver: () -> Unit,
    sdf: SimpleDateFormat,
) {
    val total = votacion.votosSi + votacion.votosNo
    // Guarding on total avoids dividing by zero. The division is done in float, so 1 yes out of 3
    // gives about 33.3 rather than 33.
    val pctSi = if (total > 0) votacion.votosSi * 100f / total else 0f
    val pctNo = if (total > 0) votacion.votosNo * 100f / total else 0f
    // Approval needs strictly more than half of the votes: 3 yes and 2 no gives 60% and passes,
    // but 2 and 2 gives exactly 50% and does not. A vote with no ballots is never approved.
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
                .padding(horizontal = 16.dp),
            content = remember(aprobado, votacion, sdf, pctSi, pctNo, total) {
                {
                    item {
                        detalleCabecera(votacion, aprobado, sdf)
                    }
                    item {
                        detalleResumen(votacion, pctSi, pctNo, total, sdf)
                    }
                    // When informe is null, both the report and its action rows are left out
                    // together.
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
                    // The affected-apps block is omitted entirely when the list is empty.
                    if (votacion.appsAfectadas.isNotEmpty()) {
                        item {
                            detalleApps(votacion)
                        }
                    }
                }
            }
        )
    }
}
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

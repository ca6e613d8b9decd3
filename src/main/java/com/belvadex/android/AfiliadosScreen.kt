/*
 * Shows the union's member list. The screen collects two flows from AfiliadosViewModel: the load
 * state and the search text. It then draws a spinner, an error or the list, filtering the list
 * again on every recomposition. Each row is drawn by AfiliadoListaItem, which picks colours for
 * the score and the status and loads the photo with Coil. The refresh icon and every keystroke in
 * the search field go straight back to the view model, so the screen keeps no state of its own
 * beyond what it reads from those flows.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun AfiliadosScreen(
    navController: NavHostController,
    viewModel: AfiliadosViewModel = viewModel()
) {
    // Collecting both flows makes the screen recompose whenever either the loaded list or the
    // typed text changes.
    val state by viewModel.state.collectAsState()
    val busqueda by viewModel.busqueda.collectAsState()
    Scaffold(
        topBar = {
            BarraSuperior("Afiliados", navController) {
                // Refresh is handed to the view model; the resulting Loading, Success or Error
                // arrives back through state.
                IconButton(onClick = { viewModel.refresh() }) {
                    Icon(Icons.Default.Refresh, "Actualizar", tint = textoPrimario)
                }
            }
        },
        containerColor = fondoOscuro
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.padding(horizontal = 16.dp).padding(top = 8.dp)) {
                // The field holds no text of its own: it shows busqueda and sends each edit
                // through buscar, which updates the flow read above.
                CampoTexto(busqueda, { viewModel.buscar(it) }, "Buscar afiliado", Icons.Default.Search)
            }
            // Binding the delegated state to a local val lets each branch smart-cast s to its
            // AfiliadosState subtype, which a delegated property can't do.
            when (val s = state) {
                is AfiliadosState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = naranjaHero)
                }
                is AfiliadosState.Error -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(s.message, color = errorRojo)
                }
                is AfiliadosState.Success -> {
                    // The view model only stores the search text, so the list is filtered here
                    // (keeping its highest-scoring-first order).
                    val filtro = busqueda.trim()
                    // A filter that is blank after trimming keeps the whole list. Otherwise a row
                    // matches when its "nombre apellido" contains the text, ignoring case. For
                    // example, "ana g" matches Ana Gómez, but "gómez ana" does not.
                    val lista = if (filtro.isBlank()) s.lista else s.lista.filter {
                        "${it.nombre} ${it.apellido}".contains(filtro, ignoreCase = true)
                    }
                    // Two empty cases: an empty source list means there are no members at all,
                    // while an empty result from a non-empty source means the search matched
                    // nothing.
                    if (lista.isEmpty()) {
                        Text(
                            if (s.lista.isEmpty()) "Todavía no tenés afiliados." else "No se encontraron afiliados.",
                            color = textoSecundario, fontSize = 14.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp)
                        )
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Keying by uid keeps each row's composition, such as a loading image,
                            // attached to the same member when filtering removes rows above it.
                            // The uids must be unique, because LazyColumn throws on duplicate
                            // keys.
                            items(lista, key = { it.uid }) { afiliado -> AfiliadoListaItem(afiliado) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AfiliadoListaItem(afiliado: AfiliadoItem) {
    // The context is only used to build Coil image requests.
    val context = LocalContext.current
    // Same thresholds as the member's scoring card
    val scoringColor = when {
        // Both bounds are inclusive: 80 is green and 50 is yellow, so a score of 65 lands on
        // yellow and 49 on red.
        afiliado.scoring >= 80 -> exitoVerde
        afiliado.scoring >= 50 -> amarilloNeon
        else -> errorRojo
    }
    // Status strings are matched exactly, so any other value, including a different
    // capitalisation, falls back to the secondary text colour.
    val estadoColor = when (afiliado.estado) {
        "aprobado" -> exitoVerde
        "pendiente" -> amarilloNeon
        "rechazado", "suspendido" -> errorRojo
        else -> textoSecundario
    }
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 10.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // A fixed 44 dp circle with the border colour as background, so the avatar keeps its
            // size while the photo loads or when there is none.
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(bordeCard),
                contentAlignment = Alignment.Center
            ) {
                // A blank URL skips the image request and shows the person icon instead.
                if (afiliado.fotoUrl.isNotBlank()) {
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(afiliado.fotoUrl).crossfade(true).build(),
                        contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Icon(Icons.Default.Person, null, Modifier.size(24.dp), tint = textoSecundario)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // trim drops the joining space when either part of the name is empty.
                Text("${afiliado.nombre} ${afiliado.apellido}".trim(), color = textoPrimario,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (afiliado.localidad.isNotBlank()) {
                    Text(afiliado.localidad, color = textoSecundario, fontSize = 13.sp)
                }
                // The status chip uses the same colour at 15% alpha as its background, so text and
                // background stay paired for every status.
                Box(
                    Modifier.padding(top = 4.dp)
                        .background(estadoColor.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) { Text(afiliado.estado, color = estadoColor, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
            // This column has no weight, so the weighted name column before it pushes it to the
            // row's end.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${afiliado.scoring}", color = scoringColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("scoring", color = textoSecundario, fontSize = 11.sp)
            }
        }
    }
}

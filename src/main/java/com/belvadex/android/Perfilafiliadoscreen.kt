/*
 * Shows the affiliate's own profile. It collects the view model's load state, upload flags and
 * status message, then renders loading, error or profile content. Tapping the cover or the avatar
 * opens the system image picker and hands the picked Uri to the matching upload call; while an
 * upload runs, a spinner is drawn over that image. The status message appears inline under the
 * name, is coloured by its prefix, and is cleared three seconds later. Below it, cards show the
 * profile details, a scoring section coloured by threshold, and the estado row.
 */
package com.belvadex.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.delay

/**
 * The opt-in is required because this screen uses Material3's TopAppBar, which is marked
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PerfilAfiliadoScreen(
    navController: NavHostController,
    viewModel: PerfilAfiliadoViewModel = viewModel()
) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsState()
    val subiendoPerfil by viewModel.subiendoPerfil.collectAsState()
    val subiendoPortada by viewModel.subiendoPortada.collectAsState()
    val mensaje by viewModel.mensajeExito.collectAsState()
    // Both launchers ignore a null Uri, which is what the picker returns when it is cancelled.
    val portadaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.subirFotoPortada(it, context) }
    }
    val perfilLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.subirFotoPerfil(it, context) }
    }
    // The message stays a few seconds, then is cleared
    LaunchedEffect(mensaje) {
        // Because the effect is keyed on mensaje, a new message arriving during the delay restarts
        // it. The newer message then gets its own full 3000 ms before it is cleared.
        if (mensaje != null) {
            delay(3000)
            viewModel.limpiarMensaje()
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mi perfil", color = textoPrimario, fontWeight = FontWeight.Bold) },
                navigationIcon = { PerfilAfiliadoBotonVolver(navController)() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = fondoOscuro,
                    navigationIconContentColor = textoPrimario
                )
            )
        },
        containerColor = fondoOscuro
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        // Binding to s lets each branch smart-cast the delegated state.
        when (val s = state) {
            is PerfilAfiliadoUiState.Loading -> Box(modifier, contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = naranjaHero)
            }
            is PerfilAfiliadoUiState.Error -> Box(modifier, contentAlignment = Alignment.Center) {
                Text(s.message, color = errorRojo)
            }
            is PerfilAfiliadoUiState.Success -> Column(modifier.verticalScroll(rememberScrollState())) {
                // Cover with the profile photo overlapping its bottom edge
                Box(Modifier.fillMaxWidth().height(180.dp)) {
                    // The whole 140dp cover is the tap target for changing it; a blank URL leaves
                    // only the card colour.
                    Box(
                        Modifier.fillMaxWidth().height(140.dp).background(superficieCard)
                            .clickable { portadaLauncher.launch("image/*") }
                    ) {
                        if (s.fotoPortada.isNotBlank()) {
                            AsyncImage(
                                model = ImageRequest.Builder(context).data(s.fotoPortada).crossfade(true).build(),
                                contentDescription = "Portada", contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        // Declared after the image, so the spinner is drawn over it.
                        if (subiendoPortada) {
                            CircularProgressIndicator(Modifier.align(Alignment.Center), color = naranjaHero)
                        }
                        // The camera badge is only a visual hint; the tap is handled by the
                        // enclosing cover Box.
                        Box(
                            Modifier.align(Alignment.BottomEnd).padding(8.dp)
                                .background(Color.Black.copy(alpha = 0.5f), CircleShape).padding(6.dp)
                        ) {
                            Icon(Icons.Default.CameraAlt, "Cambiar portada", Modifier.size(16.dp), tint = Color.White)
                        }
                    }
                    // The header Box is 180dp tall and the cover is 140dp. An 80dp avatar aligned
                    // to the bottom therefore spans from 100dp to 180dp, overlapping the cover's
                    // lower 40dp.
                    Box(
                        Modifier.padding(start = 16.dp).size(80.dp).align(Alignment.BottomStart)
                            .clip(CircleShape).background(bordeCard)
                            .clickable { perfilLauncher.launch("image/*") },
                        contentAlignment = Alignment.Center
                    ) {
                        if (s.fotoPerfil.isNotBlank()) {
                            AsyncImage(
                                model = ImageRequest.Builder(context).data(s.fotoPerfil).crossfade(true).build(),
                                contentDescription = "Foto de perfil", contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        } else {
                            Icon(Icons.Default.Person, "Cambiar foto de perfil", Modifier.size(40.dp), tint = textoSecundario)
                        }
                        // contentAlignment centres the spinner over the photo or placeholder icon.
                        if (subiendoPerfil) CircularProgressIndicator(color = naranjaHero)
                    }
                }
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The first and last names are joined with one space; a blank apellido leaves
                    // a trailing space.
                    Text("${s.nombre} ${s.apellido}", color = textoPrimario, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // The colour is chosen by prefix. For example, "Error al subir" shows in red,
                    // and any other text shows in green.
                    mensaje?.let { Text(it, color = if (it.startsWith("Error")) errorRojo else exitoVerde, fontSize = 13.sp) }
                    Card(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = superficieCard)
                    ) {
                        PerfilAfiliadoInfo(s)
                    }
                    // Both bounds are inclusive. A score of 80 is green, 50 to 79 is yellow, and
                    // 49 or below is red.
                    val scoringColor = when {
                        s.scoring >= 80 -> exitoVerde
                        s.scoring >= 50 -> amarilloNeon
                        else -> errorRojo
                    }
                    Card(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = superficieCard)
                    ) {
                        // The call returns a ColumnScope lambda, and passing the Card's own scope
                        // as this invokes it inside the card.
                        PerfilAfiliadoScoringContent(s, scoringColor)(this)
                    }
                    Card(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = superficieCard)
                    ) {
                        Column(Modifier.padding(20.dp)) { InfoRow("Estado", s.estado) }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

// Una fila de dato del perfil: etiqueta a la izquierda, valor a la derecha
@Composable
fun InfoRow(label: String, valor: String) {
    // SpaceBetween pushes the value to the right edge. A blank valor is shown as empty text, with
    // no placeholder.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textoSecundario, fontSize = 13.sp)
        Text(valor, color = textoPrimario, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/*
 * Renders the sindicato profile editor. It collects the view model's load state, save and upload
 * flags and one-shot message as Compose state, then shows loading, error or form content depending
 * on the load state. Photo changes go through two system content pickers, and each picked Uri is
 * passed with the context to the matching upload call; a cancelled pick does nothing. The four
 * editable fields are local state seeded from the loaded data and are sent, trimmed, only when
 * Save is tapped, while the account card below them is read-only. Each busy flag disables only its
 * own button until the view model resets it.
 */
package com.belvadex.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * Takes its view model from the default viewModel() provider unless the caller passes another
 * instance.
 */
@Composable
fun PerfilSindicatoEditScreen(
    navController: NavHostController,
    viewModel: PerfilSindicatoEditViewModel = viewModel()
) {
    val context = LocalContext.current
    // Each flow is read through a delegate, so any new emission recomposes the screen with the
    // latest value.
    val state by viewModel.uiState.collectAsState()
    val guardando by viewModel.guardando.collectAsState()
    val subiendoPerfil by viewModel.subiendoPerfil.collectAsState()
    val subiendoPortada by viewModel.subiendoPortada.collectAsState()
    val mensaje by viewModel.mensajeExito.collectAsState()
    // Remembered so the same host survives recomposition; the Scaffold's SnackbarHost below and
    // the effect above both use this one instance.
    val snackbarHostState = remember { SnackbarHostState() }

    // Show each message once, then clear it in the view model
    LaunchedEffect(mensaje) {
        // A null message shows nothing. showSnackbar suspends until the snackbar is dismissed or
        // times out, so limpiarMensaje runs only afterward. Clearing returns the key to null, so
        // the same text set again later counts as a change and is shown again.
        mensaje?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.limpiarMensaje()
        }
    }

    // GetContent delivers null when the user backs out of the picker. The launchers are registered
    // on every composition, outside the when branches, so they exist before any button can launch
    // them.
    val perfilLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.subirFotoPerfil(it, context) }
    }
    val portadaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.subirFotoPortada(it, context) }
    }

    Scaffold(
        topBar = {
            BarraSuperior("Editar perfil", navController)
        },
        snackbarHost = {
            SnackbarHost(snackbarHostState) { Snackbar(it, containerColor = superficieCard, contentColor = textoPrimario) }
        },
        containerColor = fondoOscuro
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        // Binding the delegated state to s lets each branch smart-cast it to the matching subtype.
        when (val s = state) {
            is PerfilSindicatoEditState.Loading -> Box(modifier, contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = naranjaHero)
            }
            is PerfilSindicatoEditState.Error -> Box(modifier, contentAlignment = Alignment.Center) {
                Text(s.message, color = errorRojo)
            }
            is PerfilSindicatoEditState.Success -> {
                // Keyed on the loaded values, so the fields refill when the stored data changes
                var nombre by remember(s.nombreSindicato) { mutableStateOf(s.nombreSindicato) }
                // Each field is keyed the same way. Typing survives recomposition, but a new
                // loaded value for that field, for example after a save reloads the data, replaces
                // what was typed.
                var descripcion by remember(s.descripcion) { mutableStateOf(s.descripcion) }
                var representante by remember(s.nombreRepresentante) { mutableStateOf(s.nombreRepresentante) }
                var telefono by remember(s.telefono) { mutableStateOf(s.telefono) }

                // The modifier already carries the Scaffold padding; the extra 16dp is applied
                // inside the scrolling area.
                Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    // ── Fotos ──
                    SeccionTitulo("FOTOS")
                    Box(
                        Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp)).background(superficieCard)
                    ) {
                        // A blank URL skips the image request and leaves the card background
                        // showing.
                        if (s.fotoPortada.isNotBlank()) {
                            AsyncImage(
                                model = ImageRequest.Builder(context).data(s.fotoPortada).crossfade(true).build(),
                                contentDescription = "Portada", contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        // Declared after the cover, so the avatar is drawn on top of it at the
                        // bottom-left of the 120dp banner.
                        Box(
                            Modifier.padding(12.dp).size(72.dp).align(Alignment.BottomStart)
                                .clip(CircleShape).background(bordeCard),
                            contentAlignment = Alignment.Center
                        ) {
                            if (s.fotoPerfil.isNotBlank()) {
                                AsyncImage(
                                    model = ImageRequest.Builder(context).data(s.fotoPerfil).crossfade(true).build(),
                                    contentDescription = "Foto perfil", contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                                )
                            } else {
                                // Shown only when there is no profile photo URL.
                                Icon(Icons.Default.AccountBalance, null, Modifier.size(32.dp), tint = naranjaHero)
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // weight(1f) on both buttons splits the row width equally between them.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FotoBoton("Cambiar foto de perfil", subiendoPerfil, Modifier.weight(1f)) {
                            perfilLauncher.launch("image/*")
                        }
                        FotoBoton("Cambiar portada", subiendoPortada, Modifier.weight(1f)) {
                            portadaLauncher.launch("image/*")
                        }
                    }
                    Spacer(Modifier.height(20.dp))

                    // ── Datos editables ──
                    SeccionTitulo("DATOS DEL SINDICATO")
                    CampoTexto(nombre, { nombre = it }, "Nombre del sindicato", Icons.Default.AccountBalance)
                    CampoTexto(descripcion, { descripcion = it }, "Descripción", Icons.Default.Description, singleLine = false)
                    CampoTexto(representante, { representante = it }, "Nombre del representante", Icons.Default.Person)
                    CampoTexto(telefono, { telefono = it }, "Teléfono", Icons.Default.Phone, keyboardType = KeyboardType.Phone)
                    // Trimming happens only in what is sent; the local fields keep any surrounding
                    // spaces the user typed.
                    Button(
                        onClick = { viewModel.guardarCambios(nombre.trim(), descripcion.trim(), representante.trim(), telefono.trim()) },
                        enabled = !guardando,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = naranjaHero, contentColor = Color.White)
                    ) {
                        // While saving, a small spinner replaces the label and the button is
                        // disabled.
                        if (guardando) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("Guardar cambios", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        }
                    }
                    Spacer(Modifier.height(24.dp))

                    // ── Datos de solo lectura ──
                    SeccionTitulo("INFORMACIÓN DE LA CUENTA")
                    Card(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = superficieCard)
                    ) {
                        Column(Modifier.padding(16.dp)) {
                            DatoFila("Email", s.email)
                            DatoFila("CUIT", s.cuit)
                            DatoFila("Estado", s.estado)
                            // The numbers are shown through string templates; the participation
                            // value gets a literal percent sign appended after it.
                            DatoFila("Afiliados", "${s.afiliados}")
                            DatoFila("Paros realizados", "${s.parosRealizados}")
                            DatoFila("Participación promedio", "${s.participacionPromedio}%")
                        }
                    }
                    Spacer(Modifier.height(32.dp))
                }
            }
        }
    }
}

/**
 * Disabled while its upload runs, and a spinner is placed before the label during that time.
 */
@Composable
private fun FotoBoton(texto: String, subiendo: Boolean, modifier: Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = !subiendo, modifier = modifier, shape = RoundedCornerShape(12.dp)) {
        if (subiendo) {
            CircularProgressIndicator(Modifier.size(16.dp), color = naranjaHero, strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(texto, color = naranjaHero, fontSize = 12.sp)
    }
}

@Composable
private fun DatoFila(label: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = textoSecundario, fontSize = 14.sp)
        // ifBlank shows a dash for empty or whitespace-only values.
        Text(valor.ifBlank { "—" }, color = textoPrimario, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

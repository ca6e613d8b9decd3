/*
 * Builds the union's home screen. It collects SindicatoViewModel's union data, posts and upload
 * flags, plus VotacionViewModel's current vote, and on success lays them out in one LazyColumn
 * inside pull-to-refresh. The column holds the photos, name and description, three statistics, the
 * current vote, a share button, a post composer and the union's posts. Three activity-result
 * launchers pick images. Two send the picked Uri straight to the view model for the cover or
 * profile photo. The third only stores it in the draft until Publicar sends text and image
 * together. Private helpers draw a statistic, the vote card and a post card.
 */
package com.belvadex.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeSindicatoScreen(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    viewModel: SindicatoViewModel = viewModel(),
    votacionViewModel: VotacionViewModel = viewModel()
) {
    // The context goes to the share action and to the Coil image requests.
    val context = LocalContext.current
    val state by viewModel.sindicatoState.collectAsState()
    val publicaciones by viewModel.publicaciones.collectAsState()
    val isPublicando by viewModel.isPublicando.collectAsState()
    // The screen shows one progress bar and one error line for photo uploads, not one per photo.
    val isSubiendoFoto by viewModel.isSubiendoFoto.collectAsState()
    val errorFoto by viewModel.errorFoto.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The vote comes from a second view model, so the vote card updates independently of the union
    // data.
    val votacion by votacionViewModel.estado.collectAsState()

    // Draft post: text, optional picked image and the last publishing error
    var texto by remember { mutableStateOf("") }
    // The picked Uri is only kept here until Publicar passes it to the view model.
    var imagenUri by remember { mutableStateOf<Uri?>(null) }
    var errorPublicar by remember { mutableStateOf("") }

    // GetContent returns null when the user backs out of the picker, and a null result leaves
    // everything as it was.
    val portadaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.subirFotoPortada(it) }
    }
    val perfilLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.subirFotoPerfil(it) }
    }
    // A cancelled pick keeps any image already attached rather than clearing it.
    val imagenLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) imagenUri = uri
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = superficieCard) { HomeSindicatoNavigationBar(navController, authViewModel) }
        },
        containerColor = fondoOscuro
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        // Pull-to-refresh exists only in Success; Loading and Error fill the body with a spinner
        // or the message alone.
        when (val s = state) {
            is SindicatoState.Loading -> Box(modifier, contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = naranjaHero)
            }
            is SindicatoState.Error -> Box(modifier, contentAlignment = Alignment.Center) {
                Text(s.message, color = errorRojo)
            }
            is SindicatoState.Success -> PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = { viewModel.refresh() },
                modifier = modifier
            ) {
                val data = s.data
                // Each section is its own lazy item, and only the posts carry keys.
                LazyColumn(Modifier.fillMaxSize()) {
                    // Cover and profile photo; tapping either opens the image picker
                    item { PortadaPerfilItem(portadaLauncher, perfilLauncher, data) }
                    item {
                        Column(Modifier.padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 12.dp)) {
                            // The progress and error lines sit above the name, just under the
                            // photos that start an upload.
                            if (isSubiendoFoto) {
                                LinearProgressIndicator(Modifier.fillMaxWidth().padding(bottom = 8.dp), color = naranjaHero)
                            }
                            if (errorFoto.isNotEmpty()) Text(errorFoto, color = errorRojo, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                            Text(data.nombreSindicato, color = textoPrimario, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            // The description and its spacer are skipped when the description is
                            // blank.
                            if (data.descripcion.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text(data.descripcion, color = textoSecundario, fontSize = 14.sp)
                            }
                        }
                    }
                    // Counts kept up to date by the view model's recalcularEstadisticas
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each card gets weight 1, so the three share the row width equally.
                            // Values are printed as they come, and the participation value just
                            // gets a % appended.
                            EstadisticaCard("${data.afiliados}", "Afiliados aprobados", Modifier.weight(1f))
                            EstadisticaCard("${data.parosRealizados}", "Paros realizados", Modifier.weight(1f))
                            EstadisticaCard("${data.participacionPromedio}%", "Participación promedio", Modifier.weight(1f))
                        }
                    }
                    item {
                        // The card only reports which id to open; the navigation itself is done
                        // here.
                        VotacionSindicatoItem(votacion) { id -> navController.navigate(Screen.Votacion.createRoute(id)) }
                    }
                    item {
                        Button(
                            onClick = { viewModel.compartirLink(context) },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp).height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = naranjaHero, contentColor = Color.White)
                        ) {
                            Icon(Icons.Default.Share, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Compartir link de afiliación", fontWeight = FontWeight.Bold)
                        }
                    }
                    // New post form
                    item {
                        Card(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = superficieCard)
                        ) {
                            Column(Modifier.padding(16.dp)) {
                                // The draft text is remembered in this screen, so it survives
                                // recomposition and is cleared only by a successful publish.
                                CampoTexto(texto, { texto = it }, "Escribí una publicación", Icons.Default.Edit, singleLine = false)
                                // The preview and the tick line appear only once an image has been
                                // picked.
                                imagenUri?.let { uri ->
                                    AsyncImage(
                                        model = ImageRequest.Builder(context).data(uri).crossfade(true).build(),
                                        contentDescription = "Imagen adjunta",
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp)
                                            .clip(RoundedCornerShape(12.dp))
                                    )
                                    Text("Imagen adjunta ✓", color = exitoVerde, fontSize = 12.sp,
                                        modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
                                }
                                // The error from the last publish attempt is cleared at the start
                                // of the next attempt.
                                if (errorPublicar.isNotBlank()) {
                                    Text(errorPublicar, color = errorRojo, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    OutlinedButton(
                                        onClick = { imagenLauncher.launch("image/*") },
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(12.dp)
                                    ) {
                                        Icon(Icons.Default.Image, null, Modifier.size(18.dp), tint = naranjaHero)
                                        Spacer(Modifier.width(6.dp))
                                        Text("Adjuntar imagen", color = naranjaHero, fontSize = 13.sp)
                                    }
                                    // onClick clears the old error, then sends the trimmed text,
                                    // the Uri and a media type. Only onSuccess clears the draft,
                                    // so a failed post keeps the text and image for a retry. The
                                    // button is enabled only when nothing is being published and
                                    // the draft has non-blank text or an image. For example, "   "
                                    // with no image stays disabled, while an image alone is
                                    // enough.
                                    Button(
                                        onClick = {
                                            errorPublicar = ""
                                            viewModel.publicar(
                                                texto = texto.trim(),
                                                mediaUri = imagenUri,
                                                // The members' feed draws media of type "image"
                                                mediaType = if (imagenUri != null) "image" else "",
                                                onSuccess = { texto = ""; imagenUri = null },
                                                onError = { errorPublicar = it }
                                            )
                                        },
                                        enabled = !isPublicando && (texto.isNotBlank() || imagenUri != null),
                                        modifier = Modifier.weight(1f),
                                        shape = RoundedCornerShape(12.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = naranjaHero, contentColor = Color.White)
                                    ) {
                                        // The spinner replaces the label while publishing, which
                                        // is also when the button is disabled.
                                        if (isPublicando) {
                                            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                                        } else {
                                            Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp))
                                            Spacer(Modifier.width(6.dp))
                                            Text("Publicar", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    item {
                        Text("Publicaciones", color = textoPrimario, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp))
                    }
                    // Already ordered newest first by the view model
                    if (publicaciones.isEmpty()) {
                        // With no posts, a single message item stands in for the list.
                        item {
                            Text("Todavía no publicaste nada.", color = textoSecundario, fontSize = 14.sp,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp))
                        }
                    } else {
                        // Keys are post ids and must be unique, because LazyColumn throws on
                        // duplicate keys.
                        items(publicaciones, key = { it.id }) { pub -> PublicacionSindicatoItem(pub) }
                    }
                    // Trailing space after the last post.
                    item { Spacer(Modifier.height(32.dp)) }
                }
            }
        }
    }
}

/**
 * Draws one statistic as a large value over a small label; the caller sets the width through
 * modifier.
 */
@Composable
private fun EstadisticaCard(valor: String, label: String, modifier: Modifier = Modifier) {
    Card(
        modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard)
    ) {
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp, horizontal = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(valor, color = naranjaHero, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // In a third of the row the label may wrap, and the 14 sp line height keeps two lines
            // compact.
            Text(label, color = textoSecundario, fontSize = 11.sp, lineHeight = 14.sp)
        }
    }
}

// The union's current vote or strike, if any
@Composable
private fun VotacionSindicatoItem(estado: VotacionEstado, onVer: (String) -> Unit) {
    // Destructuring a Triple gives each drawable state a title, a colour and a vote. The other
    // states either draw their own content or draw nothing while loading, and they return early,
    // so the card below runs only for the three states that have a vote.
    val (titulo, color, votacion) = when (estado) {
        is VotacionEstado.Activa -> Triple("VOTACIÓN EN CURSO", naranjaHero, estado.votacion)
        is VotacionEstado.ParoAprobado -> Triple("PARO APROBADO", exitoVerde, estado.votacion)
        is VotacionEstado.ParoActivo -> Triple("PARO EN CURSO", errorRojo, estado.votacion)
        is VotacionEstado.SinVotacion, is VotacionEstado.Finalizada -> {
            // With no current vote, either none or finished, the item shows a message and a button
            // that opens the vote screen with the fixed id "historial".
            Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
                Text("No hay votaciones activas", color = textoSecundario, fontSize = 14.sp,
                    modifier = Modifier.padding(bottom = 12.dp))
                // The vote screen shows the history whatever id it gets
                Button(
                    onClick = { onVer("historial") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = naranjaHero, contentColor = Color.White)
                ) { Text("Ver historial", fontWeight = FontWeight.Bold) }
            }
            // Returning from the composable ends this item here, so the Triple and the card are
            // never built for these states.
            return
        }
        is VotacionEstado.Cargando -> return
    }
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The colour picked above tints both the icon and the heading.
                Icon(Icons.Default.HowToVote, null, Modifier.size(18.dp), tint = color)
                Spacer(Modifier.width(8.dp))
                Text(titulo, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            // The reason is shown in full, with no line limit.
            Text(votacion.motivo, color = textoPrimario, fontSize = 15.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(12.dp))
            // Opens the vote screen for this vote's id through onVer.
            Button(
                onClick = { onVer(votacion.id) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = naranjaHero, contentColor = Color.White)
            ) { Text("Ver votación", fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun PublicacionSindicatoItem(pub: PublicacionData) {
    // The context is used for the Coil request for the post image.
    val context = LocalContext.current
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard)
    ) {
        Column(Modifier.padding(16.dp)) {
            // fecha is drawn as it arrives, already a string.
            Text(pub.fecha, color = textoSecundario, fontSize = 12.sp)
            // Text and image are both optional and each is skipped when blank, so a post may show
            // only its date and counts.
            if (pub.texto.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(pub.texto, color = textoPrimario, fontSize = 15.sp, lineHeight = 20.sp)
            }
            if (pub.mediaUrl.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                // The image is cropped to the full width and capped at 220 dp high.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(pub.mediaUrl).crossfade(true).build(),
                    contentDescription = "Imagen de la publicación",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).clip(RoundedCornerShape(12.dp))
                )
            }
            Spacer(Modifier.height(10.dp))
            // The counts are display only; this card has no like or dislike actions.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ThumbUp, null, Modifier.size(16.dp), tint = exitoVerde)
                Spacer(Modifier.width(4.dp))
                Text("${pub.pulgares}", color = textoSecundario, fontSize = 13.sp)
                Spacer(Modifier.width(16.dp))
                Icon(Icons.Default.ThumbDown, null, Modifier.size(16.dp), tint = errorRojo)
                Spacer(Modifier.width(4.dp))
                Text("${pub.negativos}", color = textoSecundario, fontSize = 13.sp)
            }
        }
    }
}

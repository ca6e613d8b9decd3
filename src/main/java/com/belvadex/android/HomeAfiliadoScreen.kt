/*
 * Builds the member home screen and the items it shows. HomeAfiliadoScreen collects the view
 * model's state and shows a spinner, an error or, on success, a pull-to-refresh area whose content
 * comes from HomeAfiliadoScreenPullToRefreshContent. That content receives the view model's other
 * flows as State objects rather than values, and the items here take lambdas or a State, so reads
 * happen where the value is drawn. The items are the cover and profile header, the subscription
 * card, the member and vote wrappers, the feed header, the empty-feed text, a post card and a
 * bottom spacer.
 */
package com.belvadex.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import java.text.SimpleDateFormat
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeAfiliadoScreen(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    viewModel: HomeAfiliadoViewModel = viewModel()
) {
    // The context is passed down for Coil image requests in the header and in the posts.
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // One formatter is built once and reused by the vote card instead of being recreated on every
    // recomposition.
    val sdf = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = superficieCard) { HomeAfiliadoNavigationBarItems(navController, authViewModel) }
        },
        containerColor = fondoOscuro
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        // The local s lets each branch smart-cast the delegated state.
        when (val s = state) {
            is HomeAfiliadoState.Loading -> Box(modifier, contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = naranjaHero)
            }
            is HomeAfiliadoState.Error -> Box(modifier, contentAlignment = Alignment.Center) {
                Text(s.message, color = errorRojo)
            }
            is HomeAfiliadoState.Success -> PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = { viewModel.refresh() },
                modifier = modifier
            ) {
                // Each flow is passed as the State that collectAsState returns, not as its value,
                // so reading happens inside the content. Because these calls sit in the Success
                // branch, their collection stops when the state leaves Success.
                HomeAfiliadoScreenPullToRefreshContent(
                    afiliadoFotoPortada = viewModel.afiliadoFotoPortada.collectAsState(),
                    sindicatoPortada = viewModel.sindicatoPortada.collectAsState(),
                    context = context,
                    afiliado = s.afiliado,
                    afiliadoFotoPerfil = viewModel.afiliadoFotoPerfil.collectAsState(),
                    sindicatoFotoPerfil = viewModel.sindicatoFotoPerfil.collectAsState(),
                    sindicatoNombre = viewModel.sindicatoNombre.collectAsState(),
                    navController = navController,
                    votacionActiva = viewModel.votacionActiva.collectAsState(),
                    sdf = sdf,
                    isVotando = viewModel.isVotando.collectAsState(),
                    viewModel = viewModel,
                    feed = viewModel.feed.collectAsState()
                )
            }
        }
    }
}

// Cover (the member's own, else the union's), profile photo and the union's name.
@Composable
internal fun ProfileHeaderItem(
    context: Context,
    afiliado: AfiliadoData,
    afiliadoFotoPortada: () -> String,
    sindicatoPortada: () -> String,
    afiliadoFotoPerfil: () -> String,
    sindicatoFotoPerfil: () -> String,
    sindicatoNombre: () -> String
) {
    // The member's own cover wins. A blank one falls back to the union's cover, and if both are
    // blank the grey box stays empty.
    val portada = afiliadoFotoPortada().ifBlank { sindicatoPortada() }
    // The 170 dp box holds a 130 dp cover, leaving 40 dp below it. The 80 dp avatar is aligned to
    // the bottom start, so its top half overlaps the cover.
    Box(Modifier.fillMaxWidth().height(170.dp)) {
        Box(Modifier.fillMaxWidth().height(130.dp).background(superficieCard)) {
            if (portada.isNotBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(portada).crossfade(true).build(),
                    contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        Box(
            Modifier.padding(start = 16.dp).size(80.dp).align(Alignment.BottomStart)
                .clip(CircleShape).background(bordeCard),
            contentAlignment = Alignment.Center
        ) {
            // A blank profile URL shows a person icon instead of making a request.
            if (afiliadoFotoPerfil().isNotBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context).data(afiliadoFotoPerfil()).crossfade(true).build(),
                    contentDescription = "Foto de perfil", contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Icon(Icons.Default.Person, null, Modifier.size(40.dp), tint = textoSecundario)
            }
        }
    }
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The union's small avatar and its spacer are added only when there is a URL; otherwise
        // the name starts at the row's padding.
        if (sindicatoFotoPerfil().isNotBlank()) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(sindicatoFotoPerfil()).crossfade(true).build(),
                contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(24.dp).clip(CircleShape)
            )
            Spacer(Modifier.width(8.dp))
        }
        // A blank union name shows "Sin sindicato".
        Text(sindicatoNombre().ifBlank { "Sin sindicato" }, color = textoSecundario, fontSize = 14.sp)
    }
}

// Subscription expiry and the way to the subscription screen.
@Composable
internal fun AfiliadoActionsItem(afiliado: AfiliadoData, onNavigate: (String) -> Unit) {
    // A null expiry means there is no subscription. Otherwise it is current only when strictly
    // later than the device clock now; equal or earlier counts as lapsed. The check runs at
    // composition, so the card changes only when something recomposes it.
    val vence = afiliado.fechaVencimientoSuscripcion?.toDate()
    val vigente = vence != null && vence.time > System.currentTimeMillis()
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard)
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon is green only for a current subscription; lapsed and missing subscriptions
            // both use yellow.
            Icon(Icons.Default.WorkspacePremium, null, Modifier.size(24.dp), tint = if (vigente) exitoVerde else amarilloNeon)
            Spacer(Modifier.width(12.dp))
            Text(
                when {
                    // The text has three forms: none, current until the date, or lapsed on the
                    // date. Both dates use dd/MM/yyyy in the default locale.
                    vence == null -> "Sin suscripción activa"
                    vigente -> "Suscripción vigente hasta ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(vence)}"
                    else -> "Suscripción vencida el ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(vence)}"
                },
                color = textoPrimario, fontSize = 13.sp, modifier = Modifier.weight(1f)
            )
            // Navigation goes through onNavigate with the subscription route, so this card needs
            // no NavHostController.
            Button(
                onClick = { onNavigate(Screen.Suscripcion.route) },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = naranjaHero, contentColor = Color.White)
            ) { Text("Suscripción", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
        }
    }
}

@Composable
internal fun LazyItemScope.AfiliadoInfoItem(afiliado: AfiliadoData) {
    // with brings the AfiliadoItemContent wrapper into scope so that its Content member composable
    // runs for this member.
    with(AfiliadoItemContent(afiliado)) { Content() }
}

@Composable
internal fun LazyItemScope.AfiliadoDetailsItem(afiliado: AfiliadoData) {
    AfiliadoScoringCard(afiliado)
}

@Composable
internal fun LazyItemScope.VotacionCardItem(votacion: VotacionAfiliadoData) {
    VotacionEstadoText(votacion)
}

@Composable
internal fun VotacionOptionsItem(
    votacion: VotacionAfiliadoData,
    afiliado: AfiliadoData,
    sdf: SimpleDateFormat,
    viewModel: HomeAfiliadoViewModel,
    isVotando: State<Boolean>
) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard)
    ) {
        // The isVotando State is passed on without being read here, so only the content that reads
        // it recomposes when voting starts or ends.
        with(VotacionCardContent(votacion, afiliado, sdf, viewModel, isVotando)) { Content() }
    }
}

@Composable
internal fun PublicacionesHeaderSection() {
    Text(
        "Publicaciones del sindicato", color = textoPrimario, fontSize = 17.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 12.dp)
    )
}

@Composable
internal fun EmptyFeedSection() {
    Text(
        "Tu sindicato todavía no publicó nada.", color = textoSecundario, fontSize = 14.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp)
    )
}

@Composable
internal fun PublicacionItem(pub: PublicacionFeedData, context: Context, viewModel: HomeAfiliadoViewModel) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard)
    ) {
        HomeAfiliadoCardContent(pub, context, viewModel)
    }
}

@Composable
internal fun BottomSpacerSection() {
    // Leaves 32 dp under the last item of the list.
    Spacer(Modifier.height(32.dp))
}

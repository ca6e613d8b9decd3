package com.belvadex.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun LazyItemScope.PortadaPerfilItem(
    portadaLauncher: ManagedActivityResultLauncher<String, Uri?>,
    perfilLauncher: ManagedActivityResultLauncher<String, Uri?>,
    data: SindicatoData
) {
    // The outer box is 40dp taller than the 140dp cover. The bottom-aligned 80dp avatar therefore
    // spans 100dp to 180dp, so its top half overlaps the cover.
    Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {

        // ── PORTADA ───────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clickable { portadaLauncher.launch("image/*") }
        ) {
            // isNotBlank sends both empty and whitespace-only values to the gradient placeholder
            // rather than asking Coil to load them.
            if (data.fotoPortada.isNotBlank()) {
                val context = LocalContext.current
                // The request is rebuilt on each recomposition of this branch, and crossfade fades
                // the image in once it finishes loading.
                val request = ImageRequest.Builder(context)
                    .data(data.fotoPortada)
                    .crossfade(true)
                    .build()
                // Crop scales the image to cover the whole band and cuts off whatever extends past
                // the 140dp height.
                AsyncImage(
                    model = request,
                    contentDescription = "Portada",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The same gradient stands in for the cover until a non-blank fotoPortada arrives.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                listOf(NaranjaHero.copy(alpha = 0.8f), AmarilloNeon.copy(alpha = 0.6f))
                            )
                        )
                )
            }

            // Box draws its children in order, so this camera hint is declared after the image or
            // gradient to stay on top of it.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                    .padding(6.dp)
            ) {
                Icon(Icons.Default.CameraAlt, "Cambiar portada",
                    Modifier.size(16.dp), tint = Color.White)
            }
        }

        // ── FOTO DE PERFIL ────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .padding(start = 16.dp)
                .align(Alignment.BottomStart)
                .size(80.dp)
                .clip(CircleShape)
                .background(SuperficieCard)
                .clickable { perfilLauncher.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            // The same blank check applies to the avatar. Without a photo, a 40dp icon is centred
            // on the SuperficieCard circle.
            if (data.fotoPerfil.isNotBlank()) {
                val context = LocalContext.current
                val request = ImageRequest.Builder(context)
                    .data(data.fotoPerfil)
                    .crossfade(true)
                    .build()
                // The clip is repeated on the image itself, besides the parent box's circular
                // clip.
                AsyncImage(
                    model = request,
                    contentDescription = "Foto perfil",
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The null content description marks the placeholder icon as decorative.
                Icon(Icons.Default.AccountBalance, null,
                    modifier = Modifier.size(40.dp), tint = NaranjaHero)
            }
            // The small camera marker is declared last so it overlays the photo or icon at the
            // circle's bottom-end.
            Box(
                modifier = Modifier.align(Alignment.BottomEnd)
                    .background(NaranjaHero, CircleShape).padding(4.dp)
            ) {
                Icon(Icons.Default.CameraAlt, null, Modifier.size(12.dp), tint = Color.White)
            }
        }

        // ── BADGE ESTADO ──────────────────────────────────────────────────
        val (estadoColor, estadoTexto) = when (data.estado) {
            "aprobado"    -> ExitoVerde              to "✓ Aprobado"
            "pendiente"   -> AmarilloNeon            to "⏳ Pendiente"
            "suspendido"  -> ErrorRojo               to "✗ Suspendido"
            else          -> TextoSecundario         to data.estado
        }
        // The when above matches estado exactly and is case-sensitive. "aprobado", "pendiente" and
        // "suspendido" get a colour and a symbol label. Any other value, such as "Aprobado", shows
        // the raw text in TextoSecundario.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .background(estadoColor.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp)
        ) {
            // The badge background uses the same colour at 0.2 alpha, so the text and its tint
            // always match.
            Text(estadoTexto, color = estadoColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Renders the body of one feed post card: its text if any, an image when the post carries one,
 * then a footer row with the date and two reaction chips. Both chips read the same `publicacion`:
 * `miReaccion` decides which chip is highlighted, and `pulgares` / `negativos` supply the counts.
 * A tap only calls `viewModel.reaccionar` with the post id and a reaction string. The highlight
 * and counts change only when the card is recomposed with a `publicacion` whose fields are
 * updated.
 */
package com.belvadex.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
internal fun ColumnScope.HomeAfiliadoCardContent(publicacion: PublicacionFeedData, context: Context, viewModel: HomeAfiliadoViewModel, ) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Text that is empty or only whitespace skips this whole block, so an image-only post
        // starts directly with its image.
        if (publicacion.texto.isNotBlank()) {
            Text(text = publicacion.texto, color = textoPrimario, fontSize = 15.sp, lineHeight = 22.sp)
            // The gap depends only on the URL, not on `mediaType`, so it appears whenever any
            // media URL is present, even when the image block below is skipped.
            if (publicacion.mediaUrl.isNotBlank()) Spacer(Modifier.height(10.dp))
        }
        // Only a `mediaType` of exactly "image" is drawn. A post with a URL but any other type
        // shows no media here.
        if (publicacion.mediaUrl.isNotBlank() && publicacion.mediaType == "image") {
            AsyncImage(
                model = ImageRequest.Builder(context).data(publicacion.mediaUrl).crossfade(true).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            // Separates the image from the footer row; when no image is drawn, there is no gap
            // here.
            Spacer(Modifier.height(10.dp))
        }
        // `SpaceBetween` pins the date to the left edge and the reaction chips to the right.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text = publicacion.fecha, color = textoSecundario, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // This is an exact string match. Any value other than "like" or "dislike" leaves
                // both chips unhighlighted.
                val miLike = publicacion.miReaccion == "like"
                // `background` and `clickable` come before `padding`, so the tinted pill and the
                // tap area both cover the padded region, not just the icon.
                Row(
                    modifier = Modifier
                        .background(
                            color = if (miLike) naranjaHero.copy(alpha = 0.15f) else Color.Transparent,
                            shape = RoundedCornerShape(20.dp),
                        )
                        .clickable { viewModel.reaccionar(publicacion.id, "like") }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.ThumbUp, null, Modifier.size(16.dp), tint = if (miLike) naranjaHero else textoSecundario)
                    // The count is hidden when it is not positive. For example, 0 shows the icon
                    // alone, while 3 shows "3" after a 4dp gap.
                    if (publicacion.pulgares > 0) {
                        Spacer(Modifier.width(4.dp))
                        Text(text = "${publicacion.pulgares}", color = if (miLike) naranjaHero else textoSecundario, fontSize = 13.sp, fontWeight = if (miLike) FontWeight.Bold else FontWeight.Normal)
                    }
                }
                val miDislike = publicacion.miReaccion == "dislike"
                // Mirrors the like chip using `errorRojo` and `negativos`; a tap sends "dislike"
                // for this post id.
                Row(
                    modifier = Modifier
                        .background(
                            color = if (miDislike) errorRojo.copy(alpha = 0.15f) else Color.Transparent,
                            shape = RoundedCornerShape(20.dp),
                        )
                        .clickable { viewModel.reaccionar(publicacion.id, "dislike") }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.ThumbDown, null, Modifier.size(16.dp), tint = if (miDislike) errorRojo else textoSecundario)
                    if (publicacion.negativos > 0) {
                        Spacer(Modifier.width(4.dp))
                        Text(text = "${publicacion.negativos}", color = if (miDislike) errorRojo else textoSecundario, fontSize = 13.sp, fontWeight = if (miDislike) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
    }
}

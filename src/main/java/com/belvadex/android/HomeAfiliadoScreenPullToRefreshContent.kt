/*
 * Builds the affiliate home screen as one scrolling list inside a Box. It shows a profile header,
 * actions, info and details, then voting items, a publications header, the feed, and a bottom
 * spacer. The voting items appear only when a vote is active, and an empty feed shows a
 * placeholder instead of posts. Values are read from State inside the list builder, so a change to
 * any of them rebuilds the list content.
 */
package com.belvadex.android

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import java.text.SimpleDateFormat

@Composable
internal fun BoxScope.HomeAfiliadoScreenPullToRefreshContent(
    afiliadoFotoPortada: State<String>,
    sindicatoPortada: State<String>,
    context: Context,
    afiliado: AfiliadoData,
    afiliadoFotoPerfil: State<String>,
    sindicatoFotoPerfil: State<String>,
    sindicatoNombre: State<String>,
    navController: NavHostController,
    votacionActiva: State<VotacionAfiliadoData?>,
    sdf: SimpleDateFormat,
    isVotando: State<Boolean>,
    viewModel: HomeAfiliadoViewModel,
    feed: State<List<PublicacionFeedData>>
) {
    // Unified LazyColumn with all content
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Header Area (Cover and Profile Picture)
        item {
            // Passes getters instead of plain strings, so each State is read where
            // ProfileHeaderItem calls the lambda, not while this list is built.
            ProfileHeaderItem(
                context = context,
                afiliado = afiliado,
                afiliadoFotoPortada = { afiliadoFotoPortada.value },
                sindicatoPortada = { sindicatoPortada.value },
                afiliadoFotoPerfil = { afiliadoFotoPerfil.value },
                sindicatoFotoPerfil = { sindicatoFotoPerfil.value },
                sindicatoNombre = { sindicatoNombre.value }
            )
        }
        // Action Buttons
        item {
            // Routes chosen by the actions item go straight to navController.navigate, with no
            // checks here.
            AfiliadoActionsItem(
                afiliado = afiliado,
                onNavigate = { route -> navController.navigate(route) }
            )
        }
        // Afiliado info
        item {
            AfiliadoInfoItem(afiliado)
        }
        // Afiliado details
        item {
            AfiliadoDetailsItem(afiliado)
        }
        // Votación card and options only when there's an active voting
        val votacion = votacionActiva.value
        // The active vote is read once into a local value, so the null check and both items use
        // the same snapshot. When it is null, neither the card nor the options are added.
        if (votacion != null) {
            item {
                VotacionCardItem(votacion)
            }
            item {
                VotacionOptionsItem(
                    votacion = votacion,
                    afiliado = afiliado,
                    sdf = sdf,
                    viewModel = viewModel,
                    isVotando = isVotando
                )
            }
        }
        // Publicaciones Header
        item {
            PublicacionesHeaderSection()
        }
        // Publicaciones list or empty state
        val publicacionesFeed = feed.value
        // An empty feed adds exactly one placeholder item in place of any publication rows.
        if (publicacionesFeed.isEmpty()) {
            item {
                EmptyFeedSection()
            }
        } else {
            // Adds one row per publication. No key is given, so rows are identified by their
            // position in the list.
            items(publicacionesFeed) { publicacion ->
                PublicacionItem(
                    pub = publicacion,
                    context = context,
                    viewModel = viewModel
                )
            }
        }
        // Bottom spacing
        item {
            // Added whether or not a vote or posts are present, so it is always the last item.
            BottomSpacerSection()
        }
    }
}

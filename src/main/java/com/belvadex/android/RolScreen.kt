/*
 * Offers the role choice before registration. Two tappable cards each push a different
 * registration destination onto the back stack.
 */
package com.belvadex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

@Composable
fun RolScreen(navController: NavHostController) {
    Scaffold(
        topBar = {
            BarraSuperior("", navController)
        },
        containerColor = fondoOscuro
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The 8dp bottom padding adds to the Column's 16dp spacing, so the heading sits
            // further from the first card.
            Text("¿Cómo querés registrarte?", color = textoPrimario, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp))
            RolCard("Soy afiliado", "Trabajador de apps de viaje o delivery", Icons.Default.Person) {
                // The affiliate route is built with createRoute(), called without arguments, while
                // the sindicato card uses the fixed route string.
                navController.navigate(Screen.RegistroAfiliado.createRoute())
            }
            RolCard("Soy un sindicato", "Representá a tus afiliados y organizá paros", Icons.Default.AccountBalance) {
                navController.navigate(Screen.RegistroSindicato.route)
            }
        }
    }
}

@Composable
private fun RolCard(titulo: String, descripcion: String, icono: ImageVector, onClick: () -> Unit) {
    // Giving the Card its own onClick makes the entire card the tap target.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = superficieCard)
    ) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The content description is null because the title text next to the icon already
            // names the option.
            Icon(icono, null, Modifier.size(36.dp), tint = naranjaHero)
            Spacer(Modifier.width(16.dp))
            Column {
                Text(titulo, color = textoPrimario, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(descripcion, color = textoSecundario, fontSize = 13.sp)
            }
        }
    }
}

/*
 * Starts the app and decides what the user sees first. onCreate reads the onboarding flag and two
 * optional launch inputs, an intent extra naming a blocked app and a union id from the link query,
 * before composing anything. VerificadorDeVersion reads a minimum version code from the Firestore
 * document config/global. It shows a spinner, then either a blocking update screen or the wrapped
 * content, so the NavHost and its routes are composed only once that check ends. Inside, the graph
 * starts at Login or Onboarding, and a one-shot effect then jumps to the strike screen or the
 * affiliate sign-up if the launch asked for one.
 */
package com.belvadex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Version code of this build, compared against the remote minimum. With 1, an update is required
 * only when Firestore stores 2 or more. If the remote value is raised above this constant, a build
 * carrying newer code is still blocked until the constant matches.
 */
private const val VERSION_CODE_ACTUAL = 1

/**
 * Single activity that hosts every screen as a Compose destination of one NavHost.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once at creation, so finishing onboarding does not change the start destination
        // until the activity is created again. A missing key counts as false, which sends a first
        // launch to Onboarding.
        val onboardingCompletado = getSharedPreferences("paro_app_prefs", Context.MODE_PRIVATE)
            .getBoolean("onboarding_completado", false)
        // ParoAccessibilityService opens this activity with the blocked app when a strike is on.
        val appBloqueada = intent.getStringExtra("APP_BLOQUEADA")?.takeIf { intent.getBooleanExtra("PARO_ACTIVO", false) }
        // Invitation link shared by a union: https://sindicatos.example/afiliarse?sindicato=<uid>
        val sindicatoInvitacion = intent.data?.getQueryParameter("sindicato")
        // The lambda uses the values captured above and does not read the intent again.
        setContent {
            BelvaDexTheme {
                // Everything inside, including the NavController and the ViewModel, is created
                // only after the version check lets content through.
                VerificadorDeVersion {
                    val navController = rememberNavController()
                    // Obtained outside any destination, so it is scoped to the activity. Login and
                    // both home screens receive this same instance and share its auth state.
                    val authViewModel: AuthViewModel = viewModel()
                    val inicio = if (onboardingCompletado) Screen.Login.route else Screen.Onboarding.route
                    NavHost(navController, startDestination = inicio) {
                        composable(Screen.Onboarding.route) { OnboardingScreen(navController) }
                        composable(Screen.Login.route) { LoginScreen(navController, authViewModel) }
                        composable(Screen.Rol.route) { RolScreen(navController) }
                        composable(Screen.RegistroSindicato.route) { RegistroSindicatoScreen(navController) }
                        // The argument is declared as a string with an empty default, so a route
                        // built without an id gives "" here rather than failing.
                        composable(
                            Screen.RegistroAfiliado.route,
                            arguments = listOf(navArgument("sindicatoId") { type = NavType.StringType; defaultValue = "" })
                        ) { entry -> RegistroAfiliadoScreen(navController, entry.arguments?.getString("sindicatoId")) }
                        composable(Screen.HomeAfiliado.route) { HomeAfiliadoScreen(navController, authViewModel) }
                        composable(Screen.HomeSindicato.route) { HomeSindicatoScreen(navController, authViewModel) }
                        composable(Screen.Afiliados.route) { AfiliadosScreen(navController) }
                        // votacionId has no declared navArgument. A missing value falls back to an
                        // empty id rather than null, as paroId does below.
                        composable(Screen.Votacion.route) { entry -> VotacionScreen(navController, entry.arguments?.getString("votacionId") ?: "") }
                        composable(Screen.CrearVotacion.route) { CrearVotacionScreen(navController) }
                        // Reached both by normal navigation and by the launch redirect below,
                        // which passes the blocked app name through createRoute.
                        composable(Screen.ParoActivo.route) { entry -> ParoActivoScreen(navController, entry.arguments?.getString("paroId") ?: "") }
                        composable(Screen.PerfilSindicato.route) { SindicatoAfiliadoScreen(navController) }
                        composable(Screen.PerfilAfiliado.route) { PerfilAfiliadoScreen(navController) }
                        composable(Screen.Suscripcion.route) { SuscripcionScreen(navController) }
                        composable(Screen.PerfilSindicatoEdit.route) { PerfilSindicatoEditScreen(navController) }
                        composable(Screen.PanelAdmin.route) { PanelAdminScreen(navController) }
                    }
                    // Keyed on Unit, so it runs after the first composition of this block, once
                    // the NavHost above has set its graph.
                    LaunchedEffect(Unit) {
                        // Order decides precedence. For example, an intent with PARO_ACTIVO true
                        // and APP_BLOQUEADA set opens ParoActivo even if it also carries a
                        // sindicato link. With neither input, the start destination stays.
                        when {
                            appBloqueada != null -> navController.navigate(Screen.ParoActivo.createRoute(appBloqueada))
                            sindicatoInvitacion != null -> navController.navigate(Screen.RegistroAfiliado.createRoute(sindicatoInvitacion))
                        }
                    }
                }
            }
        }
    }
}

// ══════════════════════════════════════════════
//  VERIFICADOR DE VERSIÓN — bloquea si hay actualización
// ══════════════════════════════════════════════
@Composable
fun VerificadorDeVersion(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // cargando holds the spinner until the fetch ends. After that, actualizacionRequerida chooses
    // between the block screen and the wrapped content.
    var actualizacionRequerida by remember { mutableStateOf(false) }
    var cargando by remember { mutableStateOf(true) }
    var nuevaVersion by remember { mutableStateOf("") }

    // Runs the Firestore read once. await suspends until the Task completes and throws if it
    // fails, which lands in the catch below.
    LaunchedEffect(Unit) {
        try {
            val doc = FirebaseFirestore.getInstance()
                .collection("config").document("global").get().await()
            // A missing field counts as 1, which does not exceed VERSION_CODE_ACTUAL, so an absent
            // document or field lets the app through. A stored 3 against 1 blocks.
            val versionCodeMinima = doc.getLong("versionCode")?.toInt() ?: 1
            // Used only for display. A missing name leaves the block screen without its version
            // line.
            val versionNameNueva = doc.getString("versionName") ?: ""
            // The comparison is strict, so a remote value equal to this build's code passes.
            if (versionCodeMinima > VERSION_CODE_ACTUAL) {
                nuevaVersion = versionNameNueva
                actualizacionRequerida = true
            }
        } catch (e: Exception) {
            // Si falla la consulta — dejar pasar normalmente
        }
        // Runs after both the success path and the catch, so any read that completes or fails ends
        // the spinner.
        cargando = false
    }

    when {
        // Checked first, so content is not shown while the read is pending, even though
        // actualizacionRequerida starts false.
        cargando -> {
            Box(Modifier.fillMaxSize().background(FondoOscuro), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = NaranjaHero)
            }
        }
        // Nothing sets this back to false, so once shown, the block screen stays for the life of
        // this composition and cannot be dismissed.
        actualizacionRequerida -> {
            // Pantalla de bloqueo
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0xFF0D0D0D), FondoOscuro))),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = SuperficieCard)
                ) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier.size(80.dp).background(NaranjaHero.copy(alpha = 0.12f), RoundedCornerShape(40.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.SystemUpdate, null, Modifier.size(44.dp), tint = NaranjaHero)
                        }
                        Spacer(Modifier.height(20.dp))
                        Text("Nueva versión disponible", color = TextoPrimario,
                            fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        // Matches the empty default from the fetch: when no versionName came back,
                        // the version line and its spacer are skipped.
                        if (nuevaVersion.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text("Versión $nuevaVersion", color = NaranjaHero,
                                fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        }
                        Spacer(Modifier.height(16.dp))
                        Text("Para seguir usando Paro App necesitás instalar la última versión. Incluye mejoras y correcciones importantes.",
                            color = TextoSecundario, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
                        Spacer(Modifier.height(28.dp))
                        // Opens the download address in whichever app handles ACTION_VIEW. The
                        // block screen stays until a build with a higher VERSION_CODE_ACTUAL is
                        // installed.
                        Button(
                            onClick = {
                                context.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://downloads.example/belvadex/belvadex.apk")))
                            },
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = NaranjaHero, contentColor = Color.White)
                        ) {
                            Icon(Icons.Default.Download, null, Modifier.size(20.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Descargar actualización", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        }
                        Spacer(Modifier.height(12.dp))
                        // The screen offers no skip or back action, so the download button is its
                        // only control.
                        Text("Esta actualización es obligatoria para continuar.", color = TextoSecundario, fontSize = 11.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
        else -> content()
    }
}

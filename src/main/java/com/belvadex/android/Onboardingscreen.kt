/*
 * Walks a user through six onboarding steps in a Compose screen. The current step number is held
 * in remembered state, and the screen renders the matching entry from a fixed list of step
 * descriptors. Each step shows a row of progress indicators, an icon, a title and a description.
 * Below them is either a single advance button or, for steps that carry an action, a
 * settings-launching button above a separate "Continuar" button. Advancing past the last step
 * calls finalizarOnboarding, which stores a completion flag in shared preferences and then
 * navigates to the home or login route, depending on whether FirebaseAuth has a signed-in user.
 */
package com.belvadex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth

/**
 * Everything drawn below is derived from pasoNumero, so changing that one value recomposes the
 * indicators, icon, texts and buttons together. The pasos list is rebuilt on every recomposition,
 * and its action lambdas capture the current context.
 */
@Composable
fun OnboardingScreen(navController: NavHostController) {
    val context = LocalContext.current
    // One-based step counter kept in the range 1..totalPasos. It is changed in only two ways: the
    // advance buttons increment it by one, and the skip link sets it to 3.
    var pasoNumero by remember { mutableStateOf(1) }

    // Must equal the number of entries in pasos. Both advance handlers compare against it:
    // pressing on step 5 moves to step 6, while pressing on step 6 calls finalizarOnboarding
    // instead of incrementing.
    val totalPasos = 6

    // Entries are ordered so that each numero equals its position plus one, which the lookup below
    // and the indicator colouring depend on. Only steps 3 and 4 carry an accion that opens a
    // system settings screen; a null accion selects the single-button layout.
    val pasos = listOf(
        // Paso 1 — Bienvenida
        OnboardingPaso(
            numero      = 1,
            titulo      = "Bienvenido a Paro App",
            descripcion = "Paro App es una herramienta digital que permite a los trabajadores organizarse colectivamente para llevar adelante paros de aplicaciones.\n\nTu participación es siempre voluntaria. Vos decidís qué apps afectar y cuándo participar.",
            icono       = Icons.Default.Handshake,
            accion      = null,
            textoBoton  = "Entendido, continuar"
        ),
        // Paso 2 — Términos
        OnboardingPaso(
            numero      = 2,
            titulo      = "Términos y condiciones",
            descripcion = "Paro App es una herramienta, no un sindicato. Al usarla:\n\n• Participás voluntariamente en votaciones\n• Aceptás que los resultados son vinculantes para todos los afiliados\n• Entendés que durante un paro activo no podrás usar las apps afectadas\n• Podés desinstalar la app en cualquier momento",
            icono       = Icons.Default.Gavel,
            accion      = null,
            textoBoton  = "Acepto los términos"
        ),
        // Paso 3 — Permiso overlay
        OnboardingPaso(
            numero      = 3,
            titulo      = "Permiso: Aparecer sobre otras apps",
            descripcion = "Paro App necesita este permiso para mostrarse cuando intentás abrir una app afectada durante un paro activo.\n\nEn la próxima pantalla, buscá 'Paro App' y activá el permiso.",
            icono       = Icons.Default.Layers,
            accion      = {
                val intent = Intent(
                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}")
                )
                context.startActivity(intent)
            },
            textoBoton  = "Activar permiso"
        ),
        // Paso 4 — Permiso accesibilidad
        OnboardingPaso(
            numero      = 4,
            titulo      = "Permiso: Accesibilidad",
            descripcion = "Paro App necesita el servicio de accesibilidad para detectar qué app estás intentando abrir.\n\nEn la próxima pantalla, buscá 'Paro App' en servicios instalados y activalo.",
            icono       = Icons.Default.Accessibility,
            accion      = {
                val intent = Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                context.startActivity(intent)
            },
            textoBoton  = "Activar accesibilidad"
        ),
        // Paso 5 — Selección de apps
        OnboardingPaso(
            numero      = 5,
            titulo      = "Selección de apps afectadas",
            descripcion = "Durante un paro activo, Paro App bloqueará las apps que hayas seleccionado al registrarte.\n\nPodés revisar y modificar esta selección desde Ajustes en cualquier momento.\n\nRecordá: durante un paro activo NO podrás usar esas apps.",
            icono       = Icons.Default.PhoneAndroid,
            accion      = null,
            textoBoton  = "Entendido"
        ),
        // Paso 6 — Listo
        OnboardingPaso(
            numero      = 6,
            titulo      = "¡Todo listo!",
            descripcion = "Ya configuraste Paro App correctamente.\n\nPodés revisar estas configuraciones en cualquier momento desde Ajustes.\n\nEstás listo para participar en las votaciones de tu sindicato.",
            icono       = Icons.Default.CheckCircle,
            accion      = null,
            textoBoton  = "Empezar"
        )
    )

    // Converts the one-based step to a list index, so step 1 reads index 0 and step 6 reads index
    // 5. The handlers never push pasoNumero past totalPasos, because at the last step they finish
    // instead of incrementing.
    val pasoActual = pasos[pasoNumero - 1]

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(fondoOscuro)
    ) {
        // The column scrolls so that long descriptions and the buttons stay reachable on short
        // screens. Because the padding modifiers come after verticalScroll, the padding sits
        // inside the scrolled content rather than around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp)
                .padding(top = 64.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Indicadores de paso
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 48.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                // Draws one pill per step. The current step is wider, at 28dp against 10dp for the
                // others.
                pasos.forEach { paso ->
                    val ancho = if (paso.numero == pasoNumero) 28.dp else 10.dp
                    // Colour depends on each pill's position relative to the current step. For
                    // example, on step 3 pills 1 and 2 use exitoVerde, pill 3 is wide and
                    // naranjaHero, and pills 4 to 6 use bordeCard.
                    val color = when {
                        paso.numero < pasoNumero  -> exitoVerde
                        paso.numero == pasoNumero -> naranjaHero
                        else                      -> bordeCard
                    }
                    // A 5dp corner radius on a 10dp-high box rounds both ends completely.
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .size(width = ancho, height = 10.dp)
                            .background(color, RoundedCornerShape(5.dp))
                    )
                }
            }

            // Ícono del paso
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .background(
                        if (pasoActual.numero == 6) exitoVerde.copy(alpha = 0.15f)
                        else naranjaHero.copy(alpha = 0.15f),
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon is decorative and has no content description, since the title below
                // carries the meaning. Its tint switches to exitoVerde on step 6, matching the
                // tinted circle behind it.
                Icon(
                    imageVector = pasoActual.icono,
                    contentDescription = null,
                    modifier = Modifier.size(52.dp),
                    tint = if (pasoActual.numero == 6) exitoVerde else naranjaHero
                )
            }

            Spacer(Modifier.height(32.dp))

            // Título
            Text(
                text       = pasoActual.titulo,
                color      = textoPrimario,
                fontSize   = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign  = TextAlign.Center
            )

            Spacer(Modifier.height(16.dp))

            // Descripción
            Text(
                text      = pasoActual.descripcion,
                color     = textoSecundario,
                fontSize  = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp
            )

            Spacer(Modifier.height(48.dp))

            // Pasos con acción: botón naranja que abre los ajustes y,
            // debajo, un botón secundario gris para avanzar
            if (pasoActual.accion != null) {
                // Runs the step's accion, which starts a settings activity. It does not advance
                // the step, so after returning from settings the user still has to press the
                // button below. The null check above is made on the local val pasoActual, so
                // accion is known to be non-null here.
                Button(
                    onClick = { pasoActual.accion.invoke() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = naranjaHero
                    )
                ) {
                    // This settings icon is shown only in the action layout, to mark that the
                    // button leaves the app for a system screen.
                    Icon(
                        imageVector        = Icons.Default.Settings,
                        contentDescription = null,
                        modifier           = Modifier.size(18.dp),
                        tint               = Color.White
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text       = pasoActual.textoBoton,
                        color      = Color.White,
                        fontSize   = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // The secondary button uses the same advance rule as the single button. Only steps
                // 3 and 4 reach this branch, and both are below totalPasos, so in practice it
                // always increments the step.
                Spacer(Modifier.height(12.dp))

                // Segundo botón debajo
                OutlinedButton(
                    onClick = {
                        if (pasoNumero < totalPasos) pasoNumero++
                        else finalizarOnboarding(context, navController)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape    = RoundedCornerShape(12.dp),
                    colors   = ButtonDefaults.outlinedButtonColors(
                        contentColor = textoSecundario
                    ),
                    border = androidx.compose.foundation.BorderStroke(1.dp, bordeCard)
                ) {
                    Text("Continuar", fontSize = 14.sp)
                }

            } else {
                // Pasos sin acción — botón naranja normal
                Button(
                    onClick = {
                        if (pasoNumero < totalPasos) pasoNumero++
                        else finalizarOnboarding(context, navController)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape  = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (pasoNumero == totalPasos) exitoVerde else naranjaHero
                    )
                ) {
                    // On the last step, this button's colour switches to exitoVerde and its click
                    // calls finalizarOnboarding instead of incrementing.
                    Text(
                        text       = pasoActual.textoBoton,
                        color      = Color.White,
                        fontSize   = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Opción de saltar directo al primer paso de permisos
            if (pasoNumero in 1..2) {
                // The skip link is offered only on steps 1 and 2.
                Spacer(Modifier.height(16.dp))
                // Jumps straight to the overlay-permission step. From step 1 this also passes over
                // the terms step, yet indicators 1 and 2 still turn green because both numbers are
                // below the new pasoNumero.
                TextButton(onClick = { pasoNumero = 3 }) {
                    Text("Ir a los permisos", color = textoSecundario, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * A plain function rather than a composable, so it can be called directly from click handlers. It
 * requires a context that can open shared preferences and a controller whose graph contains the
 * Onboarding, HomeAfiliado and Login routes.
 */
fun finalizarOnboarding(context: Context, navController: NavHostController) {
    // apply updates the in-memory preferences at once and writes to disk asynchronously. Any code
    // that reads this flag must use the same file name and key.
    context
        .getSharedPreferences("paro_app_prefs", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("onboarding_completado", true)
        .apply()
    // uid is null when FirebaseAuth has no signed-in user. That case routes to login; otherwise
    // the user goes to the affiliate home.
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    if (uid != null) {
        navController.navigate(Screen.HomeAfiliado.route) {
            // Popping up to and including the onboarding destination removes it from the back
            // stack, so pressing back from home does not reopen onboarding.
            popUpTo(Screen.Onboarding.route) { inclusive = true }
        }
    } else {
        navController.navigate(Screen.Login.route) {
            // The same inclusive pop is applied on the login path, so onboarding is cleared from
            // the back stack whichever route is taken.
            popUpTo(Screen.Onboarding.route) { inclusive = true }
        }
    }
}

/*
 * Runs the sign-in form and navigates once the shared AuthViewModel reports success. The screen
 * collects authState and isLoading. The buttons call login or loginWithGoogle. A keyed effect
 * reads the result, skips the Success already present on entry, and routes by role to
 * HomeAfiliado, HomeSindicato or Rol. While loading, a spinner stands in for both buttons, and an
 * Error state shows its message under the password field.
 */
package com.belvadex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

@Composable
fun LoginScreen(navController: NavHostController, authViewModel: AuthViewModel) {
    // Read here because loginWithGoogle takes a Context, and the click lambda runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Both flows are collected as Compose state, so each emission recomposes the form and restarts
    // the effect keyed on authState.
    val authState by authViewModel.authState.collectAsState()
    val isLoading by authViewModel.isLoading.collectAsState()

    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }

    // The view model is shared with the home screens, so a Success left from an earlier visit is
    // skipped: only a result that arrives while Login is shown navigates. Each sign-in tap clears
    // it, so its result navigates even when it equals the one left from before.
    var estadoAlEntrar by remember { mutableStateOf<AuthResult?>(authViewModel.authState.value) }

    // An open session skips the form
    LaunchedEffect(Unit) { authViewModel.restaurarSesion() }

    LaunchedEffect(authState, estadoAlEntrar) {
        // Reads the flow's current value rather than the delegate captured for this run, so the
        // check sees the latest state.
        val r = authViewModel.authState.value
        // The test is by identity, so only the very object present at entry is skipped and a fresh
        // Success instance passes. Loading and Error states never navigate.
        if (r !is AuthResult.Success || r === estadoAlEntrar) return@LaunchedEffect
        // A late Success is ignored once another screen, such as Rol or a home screen, is already
        // on top.
        if (navController.currentBackStackEntry?.destination?.route != Screen.Login.route) return@LaunchedEffect
        // Both home routes pop Login inclusively, so back from a home screen does not return to
        // the form. Any role other than the two listed opens Rol.
        when (r.role) {
            "afiliado" -> navController.navigate(Screen.HomeAfiliado.route) { popUpTo(Screen.Login.route) { inclusive = true } }
            "sindicato" -> navController.navigate(Screen.HomeSindicato.route) { popUpTo(Screen.Login.route) { inclusive = true } }
            // Without a role Login stays below, so back returns here
            else -> navController.navigate(Screen.Rol.route)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(fondoOscuro)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = 48.dp, bottom = 32.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HeaderLogin()

        CampoTexto(value = email, onValueChange = { email = it }, label = "Email", icon = Icons.Default.Email, keyboardType = KeyboardType.Email)
        // The trailing text button toggles passwordVisible, which swaps
        // PasswordVisualTransformation for no transformation; only the display changes, never the
        // stored text.
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            label = { Text("Contraseña", color = textoSecundario) },
            leadingIcon = { Icon(Icons.Default.Lock, null, tint = textoSecundario) },
            trailingIcon = { TextButton(onClick = { passwordVisible = !passwordVisible }) { Text(if (passwordVisible) stringResource(R.string.hide) else stringResource(R.string.show), color = naranjaHero, fontSize = 12.sp) } },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textoPrimario, unfocusedTextColor = textoPrimario, focusedContainerColor = superficieCard, unfocusedContainerColor = superficieCard, cursorColor = naranjaHero, focusedBorderColor = naranjaHero, unfocusedBorderColor = bordeCard)
        )

        (authState as? AuthResult.Error)?.let {
            // Shown only while authState is an Error; any other state drops it on the next
            // recomposition.
            Text(it.message, color = errorRojo, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp))
        }

        Spacer(Modifier.height(8.dp))
        // The spinner box keeps the 52dp button height. While loading, neither sign-in button is
        // composed, so no second request can start from here.
        if (isLoading) {
            Box(Modifier.fillMaxWidth().height(52.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = naranjaHero, modifier = Modifier.size(32.dp))
            }
        } else {
            // Clears estadoAlEntrar before calling login so this tap's result is never mistaken
            // for the entry state. Only the email is trimmed; the password is sent exactly as
            // typed.
            Button(
                onClick = { estadoAlEntrar = null; authViewModel.login(email.trim(), password) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = naranjaHero)
            ) { Text("Iniciar sesión", fontWeight = FontWeight.Bold, fontSize = 15.sp) }
            Spacer(Modifier.height(12.dp))
            OutlinedButton(
                onClick = { estadoAlEntrar = null; authViewModel.loginWithGoogle(context) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = textoPrimario),
                border = androidx.compose.foundation.BorderStroke(1.dp, bordeCard)
            ) { Text("Continuar con Google", fontSize = 15.sp) }
        }

        Spacer(Modifier.height(16.dp))
        // A plain navigate without popUpTo, so Login stays on the back stack beneath Rol.
        TextButton(onClick = { navController.navigate(Screen.Rol.route) }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("¿No tenés cuenta? Registrate", color = naranjaHero, fontSize = 14.sp)
        }
    }
}

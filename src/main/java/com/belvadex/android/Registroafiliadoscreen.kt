/*
 * A four-step Compose sign-up flow for union members: personal data and credentials, union choice,
 * identity photos, and work apps with profile screenshots, ending in a submission through
 * RegistroAfiliadoViewModel. Every form value lives in remembered state inside
 * RegistroAfiliadoScreen. The integer paso decides which step is drawn. Each step's Continuar
 * button moves it forward only after that step's check passes, and the back arrow moves it back.
 * The view model's flows supply loading flags, search results, a preloaded union and the final
 * result, and effects copy these into local state. The private handlers at the bottom receive
 * current values plus callbacks and change screen state only through those lambdas.
 */
package com.belvadex.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.firebase.auth.FirebaseAuth

/**
 * Header with the app icon beside two stacked titles and a subtitle below them. esRegistro picks
 * the subtitle wording, and its default of false gives the login variant.
 */
@Composable
fun HeaderLogin(esRegistro: Boolean = false) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is fixed at 100dp and clipped to rounded corners. ContentScale.Fit scales
            // the whole drawable to fit inside that square, so no part of it is cropped.
            Image(
                painter = painterResource(id = R.drawable.app_icon),
                contentDescription = "Icono de Paro",
                modifier = Modifier
                    .size(100.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.width(8.dp))

            Column {
                // A lineHeight of 38sp, below the 46sp font size, tightens the vertical space this
                // title takes, which keeps the second title close underneath it.
                Text(
                    text = "PARO",
                    fontSize = 46.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontStyle = FontStyle.Italic,
                    letterSpacing = (-1.5).sp,
                    lineHeight = 38.sp,
                    color = TextoPrimario
                )
                Text(
                    text = "RECLAMO APP",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.8.sp,
                    color = NaranjaHero
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = if (esRegistro) "Crear cuenta de trabajador" else "Sindicato digital",
            fontSize = 14.sp,
            color = TextoSecundario,
            fontWeight = FontWeight.Medium
        )
        // Solo mostramos el ápice en login
        if (!esRegistro) {
            Spacer(modifier = Modifier.height(4.dp))
            // A short 20dp by 2dp accent bar drawn in NaranjaHero under the subtitle.
            Box(Modifier.width(20.dp).height(2.dp).background(NaranjaHero))
        }
    }
}
/**
 * Entry screen for member registration. sindicatoId, when present and not blank, asks the view
 * model to load that union so it arrives preselected. viewModel defaults to the instance from the
 * nearest ViewModelStoreOwner, so the flows survive recomposition of this function.
 */
@Composable
fun RegistroAfiliadoScreen(
    navController: NavHostController,
    sindicatoId: String? = null,
    viewModel: RegistroAfiliadoViewModel = viewModel()
) {
    val context = LocalContext.current
    // Each collectAsState subscribes to a view model flow, and any new value recomposes the
    // screen.
    val isLoading by viewModel.isLoading.collectAsState()
    val registroState by viewModel.registroState.collectAsState()
    val sindicatos by viewModel.sindicatos.collectAsState()
    val cargandoSindicatos by viewModel.cargandoSindicatos.collectAsState()
    val sindicatoPreseleccionado by viewModel.sindicatoPreseleccionado.collectAsState()

    // Current step, from 1 to 4. It changes only through the Continuar buttons and the back arrow,
    // so every earlier step's check has passed whenever a later step is showing.
    var paso by remember { mutableStateOf(1) }

    // Datos precargados de Google
    val datosGoogle = remember { viewModel.obtenerDatosGoogle() }
    // Decides whether step 1 shows the email and password fields, whether validarPaso1 checks
    // them, and which view model call enviarRegistro makes.
    val esGoogle = datosGoogle != null

    // Paso 1: datos personales (precargados desde Google si aplica)
    var nombre    by remember { mutableStateOf(datosGoogle?.second?.split(" ")?.firstOrNull().orEmpty()) }
    // All words after the first become the surname. "Ana María López" gives "María López", and a
    // single-word name gives "", because drop(1) leaves an empty list.
    var apellido  by remember { mutableStateOf(datosGoogle?.second?.split(" ")?.drop(1)?.joinToString(" ").orEmpty()) }
    // For a Google account, datosGoogle.first fills the email. That email is only displayed and is
    // not sent; see enviarRegistro below.
    var email     by remember { mutableStateOf(datosGoogle?.first.orEmpty()) }
    // Only filled in by hand, and only requested when esGoogle is false.
    var password  by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var localidad by remember { mutableStateOf("") }
    // Passed to the view model exactly as typed, including when it is empty.
    var nroAfiliado by remember { mutableStateOf("") }

    // Paso 2: sindicato
    var sindicatoSeleccionado by remember { mutableStateOf<SindicatoResumen?>(null) }
    // Text of the union search field. It is cleared whenever a union is picked or removed.
    var busquedaSindicato     by remember { mutableStateOf("") }

    // Paso 3: verificación de identidad
    var fotoCaraUri   by remember { mutableStateOf<Uri?>(null) }
    var dniUri        by remember { mutableStateOf<Uri?>(null) }

    // Paso 4: apps de trabajo
    var appsSeleccionadas by remember { mutableStateOf<List<String>>(emptyList()) }
    var capturaAppsUris   by remember { mutableStateOf<Map<String, Uri>>(emptyMap()) }

    // One message shared by all steps, where an empty string means nothing is shown. Moving
    // between steps clears it, so an old error does not carry over.
    var errorMsg         by remember { mutableStateOf("") }
    var registroExitoso  by remember { mutableStateOf(false) }

    // Cargar sindicato si viene un id
    LaunchedEffect(sindicatoId) {
        // Keyed on sindicatoId, so the load repeats only when the argument changes, not on every
        // recomposition.
        if (!sindicatoId.isNullOrBlank()) viewModel.cargarSindicatoPorId(sindicatoId)
    }
    LaunchedEffect(sindicatoPreseleccionado) {
        // Whenever the view model publishes a preloaded union, it replaces the current selection.
        // A null value leaves the selection as it is.
        sindicatoPreseleccionado?.let { sindicatoSeleccionado = it }
    }

    // Reaccionar al resultado
    LaunchedEffect(registroState) {
        // A Success result switches to the confirmation screen. An Error result shows its message
        // on the current step, which is step 4 when submitting. Any other state changes nothing.
        when (val r = registroState) {
            is RegistroAfiliadoResult.Success -> registroExitoso = true
            is RegistroAfiliadoResult.Error   -> errorMsg = r.message
            else -> {}
        }
    }

    // GetContent returns null if the user cancels the picker. The null is ignored, so an earlier
    // pick stays in place, and picking again replaces it.
    val fotoCaraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) fotoCaraUri = uri }
    val dniLauncher      = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) dniUri = uri }

    // Once registration succeeds, the confirmation screen replaces the whole form. The return
    // below stops the form from composing at all.
    if (registroExitoso) {
        Box(Modifier.fillMaxSize().background(FondoOscuro), contentAlignment = Alignment.Center) {
            Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.CheckCircle, null, Modifier.size(80.dp), tint = ExitoVerde)
                Spacer(Modifier.height(24.dp))
                Text("¡Solicitud enviada!", color = TextoPrimario, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text("Tu documentación fue recibida. El administrador la revisará y te notificará cuando seas aprobado.", color = TextoSecundario, fontSize = 15.sp, lineHeight = 22.sp)
                Spacer(Modifier.height(32.dp))
                // Signs out of FirebaseAuth first, then opens Login with popUpTo(0) inclusive.
                // This clears the back stack, so Back cannot return to this form.
                Button(
                    onClick = { FirebaseAuth.getInstance().signOut(); navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } } },
                    colors = ButtonDefaults.buttonColors(containerColor = NaranjaHero),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth().height(52.dp)
                ) { Text("Ir al inicio de sesión", fontWeight = FontWeight.Bold) }
            }
        }
        return
    }

    // The padding comes after verticalScroll, so it is applied inside the scrolling content and
    // moves with it.
    Column(
        modifier = Modifier.fillMaxSize().background(FondoOscuro)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = 48.dp, bottom = 32.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // ── Header con progreso ──
        Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // On steps 2 to 4, the arrow goes back one step and clears the error, and all entered
            // values stay in their remembered state. On step 1 it leaves the screen.
            IconButton(onClick = { if (paso > 1) { paso--; errorMsg = "" } else navController.popBackStack() }) {
                Icon(Icons.Default.ArrowBack, "Volver", tint = TextoPrimario)
            }
            Spacer(Modifier.width(8.dp))
            Column {
                Text("Registrarse como afiliado", color = TextoPrimario, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Paso $paso de 4", color = TextoSecundario, fontSize = 13.sp)
            }
        }

        // The fraction grows a quarter per step. For example, step 2 gives 2 / 4f = 0.5, and step
        // 4 fills the bar.
        LinearProgressIndicator(
            progress = paso / 4f,
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp).height(4.dp),
            color = NaranjaHero,
            trackColor = BordeCard
        )

        // ════════════════════════════════
        // PASO 1 — Datos personales
        // ════════════════════════════════
        if (paso == 1) {
            SeccionTitulo("Datos personales")
            CampoTexto(value = nombre, onValueChange = { nombre = it }, label = "Nombre", icon = Icons.Default.Person)
            CampoTexto(value = apellido, onValueChange = { apellido = it }, label = "Apellido", icon = Icons.Default.Person)
            CampoTexto(value = localidad, onValueChange = { localidad = it }, label = "Ciudad / Localidad", icon = Icons.Default.LocationOn)
            CampoTexto(value = nroAfiliado, onValueChange = { nroAfiliado = it }, label = "N° de afiliado (opcional)", icon = Icons.Default.Badge, keyboardType = KeyboardType.Number)

            // Email and password fields appear only for non-Google users. A Google user instead
            // sees a confirmation card showing the prefilled email.
            if (!esGoogle) {
                Spacer(Modifier.height(8.dp))
                SeccionTitulo("Credenciales de acceso")
                CampoTexto(value = email, onValueChange = { email = it }, label = "Email", icon = Icons.Default.Email, keyboardType = KeyboardType.Email)
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    label = { Text("Contraseña") },
                    leadingIcon = { Icon(Icons.Default.Lock, null, tint = TextoSecundario) },
                    trailingIcon = { TextButton(onClick = { passwordVisible = !passwordVisible }) { Text(if (passwordVisible) "Ocultar" else "Ver", color = NaranjaHero, fontSize = 12.sp) } },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = NaranjaHero, unfocusedBorderColor = BordeCard, focusedTextColor = TextoPrimario, unfocusedTextColor = TextoPrimario, focusedContainerColor = SuperficieCard, unfocusedContainerColor = SuperficieCard, cursorColor = NaranjaHero)
                )
            } else {
                Spacer(Modifier.height(8.dp))
                Card(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = ExitoVerde.copy(alpha = 0.1f))) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.CheckCircle, null, Modifier.size(20.dp), tint = ExitoVerde)
                        Spacer(Modifier.width(10.dp))
                        Text("Conectado con Google: $email", color = ExitoVerde, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }

            // Shows whatever the last validation or the view model left in errorMsg.
            if (errorMsg.isNotEmpty()) {
                Text(errorMsg, color = ErrorRojo, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            }
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    // nroAfiliado is optional and never checked.
                    validarPaso1(esGoogle, nombre, apellido, localidad, email, password, { errorMsg = it }, { paso = it })
                },
                colors = ButtonDefaults.buttonColors(containerColor = NaranjaHero),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Continuar", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        }

        // ════════════════════════════════
        // PASO 2 — Sindicato
        // ════════════════════════════════
        if (paso == 2) {
            SeccionTitulo("Tu sindicato")
            // When a union is selected, its card replaces the search UI. The remove button clears
            // both the selection and the search text, so the search field returns empty.
            if (sindicatoSeleccionado != null) {
                // The non-null assertion is needed because Kotlin cannot smart-cast a delegated
                // var. It holds because of the null check just above.
                val s = sindicatoSeleccionado!!
                Card(Modifier.fillMaxWidth().padding(bottom = 16.dp), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = NaranjaHero.copy(alpha = 0.1f))) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.AccountBalance, null, Modifier.size(32.dp), tint = NaranjaHero)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(s.nombreSindicato, color = TextoPrimario, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            if (!s.descripcion.isBlank()) Text(s.descripcion, color = TextoSecundario, fontSize = 13.sp)
                        }
                        IconButton(onClick = { sindicatoSeleccionado = null; busquedaSindicato = "" }) { Icon(Icons.Default.RemoveCircleOutline, "", tint = ErrorRojo) }
                    }
                }
            } else {
                Text("Buscá tu sindicato o ingresá con el link que te enviaron.", color = TextoSecundario, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp))
                // Each keystroke updates the field, runs a name search, and also passes the raw
                // text to cargarSindicatoPorId, the same call used for the sindicatoId argument.
                OutlinedTextField(
                    value = busquedaSindicato, onValueChange = { buscarSindicato(viewModel, it) { t -> busquedaSindicato = t }; viewModel.cargarSindicatoPorId(it) },
                    label = { Text("Nombre o ID del sindicato (link de invitación)") },
                    leadingIcon = { Icon(Icons.Default.Search, null, tint = TextoSecundario) },
                    singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = NaranjaHero, unfocusedBorderColor = BordeCard, focusedTextColor = TextoPrimario, unfocusedTextColor = TextoPrimario, focusedContainerColor = SuperficieCard, unfocusedContainerColor = SuperficieCard, cursorColor = NaranjaHero)
                )
                // The spinner shows while cargandoSindicatos is true. Whatever results are
                // currently in sindicatos are still drawn below it.
                if (cargandoSindicatos) Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp), color = NaranjaHero) }
                // Tapping a result selects that union through seleccionarSindicato, which also
                // clears the search text.
                sindicatos.forEach { s ->
                    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable { seleccionarSindicato(s, { sindicatoSeleccionado = it }, { busquedaSindicato = it }) }, shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = SuperficieCard)) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.AccountBalance, null, Modifier.size(28.dp), tint = NaranjaHero)
                            Spacer(Modifier.width(12.dp))
                            Column {
                                Text(s.nombreSindicato, color = TextoPrimario, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                if (!s.descripcion.isBlank()) Text(s.descripcion, color = TextoSecundario, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            if (errorMsg.isNotEmpty()) Text(errorMsg, color = ErrorRojo, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            Spacer(Modifier.height(16.dp))
            // Step 2 passes only with a union selected. Its description and apps are not checked.
            Button(
                onClick = {
                    if (sindicatoSeleccionado == null) errorMsg = "Seleccioná un sindicato"
                    else { errorMsg = ""; paso = 3 }
                },
                colors = ButtonDefaults.buttonColors(containerColor = NaranjaHero),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Continuar", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        }

        // ════════════════════════════════
        // PASO 3 — Verificación de identidad
        // ════════════════════════════════
        if (paso == 3) {
            SeccionTitulo("Verificación de identidad")
            Text("Necesitamos verificar que sos un trabajador real. Estas fotos solo las ve el administrador.", color = TextoSecundario, fontSize = 13.sp, modifier = Modifier.padding(bottom = 16.dp))

            // Foto de cara (selfie)
            Card(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = SuperficieCard)) {
                Column(Modifier.padding(16.dp)) {
                    Text("Selfie (foto de tu cara)", color = NaranjaHero, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                    Text("Tomá una selfie clara con buena iluminación.", color = TextoSecundario, fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))
                    // The preview is drawn only after a pick. It is scaled with Crop to fill a
                    // 180dp-high box.
                    if (fotoCaraUri != null) {
                        AsyncImage(model = ImageRequest.Builder(context).data(fotoCaraUri).crossfade(true).build(), contentDescription = "Selfie", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(10.dp)).padding(bottom = 8.dp))
                    }
                    // Once a picture is chosen, the border, text and icon turn to ExitoVerde.
                    // Tapping again opens the picker and replaces the image.
                    OutlinedButton(
                        onClick = { fotoCaraLauncher.launch("image/*") },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, if (fotoCaraUri != null) ExitoVerde else NaranjaHero),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = if (fotoCaraUri != null) ExitoVerde else NaranjaHero)
                    ) { Icon(if (fotoCaraUri != null) Icons.Default.CheckCircle else Icons.Default.PhotoCamera, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(if (fotoCaraUri != null) "Selfie cargada" else "Subir selfie") }
                }
            }

            // DNI frente
            Card(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = SuperficieCard)) {
                Column(Modifier.padding(16.dp)) {
                    Text("DNI (frente)", color = NaranjaHero, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                    Text("Foto clara del frente de tu DNI.", color = TextoSecundario, fontSize = 12.sp, modifier = Modifier.padding(bottom = 12.dp))
                    if (dniUri != null) {
                        AsyncImage(model = ImageRequest.Builder(context).data(dniUri).crossfade(true).build(), contentDescription = "DNI", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(10.dp)).padding(bottom = 8.dp))
                    }
                    OutlinedButton(
                        onClick = { dniLauncher.launch("image/*") },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, if (dniUri != null) ExitoVerde else NaranjaHero),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = if (dniUri != null) ExitoVerde else NaranjaHero)
                    ) { Icon(if (dniUri != null) Icons.Default.CheckCircle else Icons.Default.PhotoCamera, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text(if (dniUri != null) "DNI cargado" else "Subir DNI") }
                }
            }

            if (errorMsg.isNotEmpty()) Text(errorMsg, color = ErrorRojo, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            Spacer(Modifier.height(16.dp))
            // The checks run in order, so with both photos missing only the selfie message
            // appears. Step 4 starts only with both URIs set.
            Button(
                onClick = {
                    when {
                        fotoCaraUri == null -> errorMsg = "Adjuntá tu selfie"
                        dniUri == null      -> errorMsg = "Adjuntá tu DNI"
                        else                -> { errorMsg = ""; paso = 4 }
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = NaranjaHero),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text("Continuar", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
        }

        // ════════════════════════════════
        // PASO 4 — Apps de trabajo
        // ════════════════════════════════
        if (paso == 4) {
            // The apps the chosen union represents. Without a union the list is empty.
            val susApps = sindicatoSeleccionado?.appsRepresentadas ?: emptyList()
            // Keeps the APPS_TRABAJO order and drops any package not listed by the union. If the
            // union lists one package that is not in APPS_TRABAJO, nothing is shown for it.
            val appsFiltradas = APPS_TRABAJO.filter { it.packageName in susApps }

            SeccionTitulo("Tus apps de trabajo")
            Text("Seleccioná las apps con las que trabajás y subí una captura de tu perfil en cada una.", color = TextoSecundario, fontSize = 13.sp, modifier = Modifier.padding(bottom = 16.dp))

            // With nothing to show, "Enviar solicitud" only reports that an app is needed.
            if (appsFiltradas.isEmpty()) {
                Card(Modifier.fillMaxWidth().padding(bottom = 16.dp), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = SuperficieCard)) {
                    Text("Tu sindicato no tiene apps asociadas o se omite este paso.", color = TextoSecundario, fontSize = 13.sp, modifier = Modifier.padding(16.dp), textAlign = TextAlign.Center)
                }
            } else {
                // One card per offered app. Selection state and screenshot are looked up by the
                // app's package name.
                appsFiltradas.forEach { app ->
                    val seleccionada = app.packageName in appsSeleccionadas
                    val capturaUri = capturaAppsUris[app.packageName]
                    // Each card registers its own picker launcher, so the returned image is stored
                    // under this app's package name and no other.
                    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> agregarCapturaApp(app, uri, capturaAppsUris) { capturaAppsUris = it } }
                    Card(Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = if (seleccionada) NaranjaHero.copy(alpha = 0.08f) else SuperficieCard)) {
                        Column(Modifier.padding(16.dp)) {
                            // Tapping the row toggles the app. Deselecting also drops its
                            // screenshot from capturaAppsUris before removing the package from the
                            // list.
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable {
                                if (seleccionada) { capturaAppsUris = capturaAppsUris - app.packageName; appsSeleccionadas = appsSeleccionadas - app.packageName }
                                else appsSeleccionadas = appsSeleccionadas + app.packageName
                            }) {
                                // The checkbox performs the same toggle as the row, so both paths
                                // keep the rule that a screenshot exists only for a selected app.
                                Checkbox(
                                    checked = seleccionada,
                                    onCheckedChange = { checked ->
                                        if (checked) appsSeleccionadas = appsSeleccionadas + app.packageName
                                        else { capturaAppsUris = capturaAppsUris - app.packageName; appsSeleccionadas = appsSeleccionadas - app.packageName }
                                    },
                                    colors = CheckboxDefaults.colors(checkedColor = NaranjaHero, uncheckedColor = TextoSecundario)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(app.nombre, color = if (seleccionada) NaranjaHero else TextoPrimario, fontSize = 15.sp, fontWeight = if (seleccionada) FontWeight.Bold else FontWeight.Normal)
                            }
                            // The screenshot prompt, preview and upload button appear only while
                            // the app is selected.
                            if (seleccionada) {
                                Spacer(Modifier.height(8.dp))
                                Text("Captura de tu perfil en ${app.nombre}", color = TextoSecundario, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
                                if (capturaUri != null) {
                                    AsyncImage(model = ImageRequest.Builder(context).data(capturaUri).crossfade(true).build(), contentDescription = "Captura", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(8.dp)).padding(bottom = 8.dp))
                                }
                                OutlinedButton(onClick = { launcher.launch("image/*") }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), border = BorderStroke(1.dp, if (capturaUri != null) ExitoVerde else NaranjaHero), colors = ButtonDefaults.outlinedButtonColors(contentColor = if (capturaUri != null) ExitoVerde else NaranjaHero)) {
                                    Icon(if (capturaUri != null) Icons.Default.CheckCircle else Icons.Default.PhotoCamera, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text(if (capturaUri != null) "Captura cargada" else "Subir captura")
                                }
                            }
                        }
                    }
                }
            }

            if (errorMsg.isNotEmpty()) Text(errorMsg, color = ErrorRojo, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            Spacer(Modifier.height(16.dp))
            // Submits through enviarRegistro, which shows its first failed check as the error. The
            // button is disabled while isLoading is true.
            Button(
                onClick = {
                    enviarRegistro(
                        esGoogle, viewModel, nombre, apellido, localidad, nroAfiliado, email, password,
                        sindicatoSeleccionado, fotoCaraUri, dniUri, appsSeleccionadas, capturaAppsUris
                    ) { errorMsg = it }
                },
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = NaranjaHero, contentColor = Color.White, disabledContainerColor = NaranjaHero.copy(alpha = 0.5f)),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) {
                // While loading, a small white spinner replaces the label inside the button.
                if (isLoading) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Enviar solicitud", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
            Spacer(Modifier.height(12.dp))
            Text("Tu documentación será revisada por el administrador.", color = TextoSecundario, fontSize = 12.sp)
        }
    }
}

// Handlers behind the registration form's actions. RegistroAfiliadoScreen reads its state and
// passes the current values plus callbacks that write the state back.

private fun validarPaso1(
    esGoogle: Boolean,
    nombre: String, apellido: String, localidad: String,
    email: String, password: String,
    onError: (String) -> Unit,
    onPaso: (Int) -> Unit
) {
    // The checks run in order, and the first failure is reported. The email and password checks
    // apply only when esGoogle is false. For example, the password "abc12" has length 5 and fails.
    // Success clears the error and then moves to step 2.
    when {
        nombre.isBlank()    -> onError("Ingresá tu nombre")
        apellido.isBlank()  -> onError("Ingresá tu apellido")
        localidad.isBlank() -> onError("Ingresá tu localidad")
        !esGoogle && email.isBlank() -> onError("Ingresá tu email")
        !esGoogle && password.length < 6 -> onError("La contraseña debe tener al menos 6 caracteres")
        else -> { onError(""); onPaso(2) }
    }
}

// Updates the search text and asks the view model for matching unions
private fun buscarSindicato(
    viewModel: RegistroAfiliadoViewModel,
    texto: String,
    onBusqueda: (String) -> Unit
) {
    // The field text is updated first, then the same text is sent to buscarSindicatos as the
    // query.
    onBusqueda(texto)
    viewModel.buscarSindicatos(texto)
}

// Picks a union from the results and clears the search text
private fun seleccionarSindicato(
    sindicato: SindicatoResumen,
    onSeleccion: (SindicatoResumen) -> Unit,
    onBusqueda: (String) -> Unit
) {
    // The union is set before the search is cleared, so the selected card takes over and the
    // search UI with its results is no longer shown.
    onSeleccion(sindicato)
    onBusqueda("")
}

// Stores the profile screenshot of an app under its package name; a null result is ignored
private fun agregarCapturaApp(
    app: AppTrabajo,
    uri: Uri?,
    capturaAppsUris: Map<String, Uri>,
    onCapturas: (Map<String, Uri>) -> Unit
) {
    // Adding under an existing key replaces the previous screenshot for that app. For example,
    // picking twice for one app leaves only the second URI.
    if (uri != null) onCapturas(capturaAppsUris + (app.packageName to uri))
}

private fun enviarRegistro(
    esGoogle: Boolean,
    viewModel: RegistroAfiliadoViewModel,
    nombre: String, apellido: String, localidad: String, nroAfiliado: String,
    email: String, password: String,
    sindicatoSeleccionado: SindicatoResumen?,
    fotoCaraUri: Uri?, dniUri: Uri?,
    appsSeleccionadas: List<String>,
    capturaAppsUris: Map<String, Uri>,
    onError: (String) -> Unit
) {
    // The first failing check wins. An empty selection gets its own message before the size check.
    // For example, the selection ["a", "b"] with a screenshot only for "a" passes the first two
    // checks and fails the third.
    when {
        appsSeleccionadas.isEmpty() -> onError("Seleccioná al menos una app con la que trabajás")
        appsSeleccionadas.size < 2 -> onError("Seleccioná al menos 2 apps")
        appsSeleccionadas.any { capturaAppsUris[it] == null } ->
            onError("Subí la captura de perfil de cada app seleccionada")
        else -> {
            onError("")
            // Both calls take the same union uid, photos, apps and screenshot map. The non-Google
            // call also takes email and password between apellido and localidad.
            if (esGoogle) {
                // The non-null assertions rely on step 4 being reachable only after step 2
                // required a union and step 3 required both photos.
                viewModel.registrarConGoogleExistente(
                    nombre, apellido, localidad, nroAfiliado,
                    sindicatoSeleccionado!!.uid, fotoCaraUri!!, dniUri!!,
                    appsSeleccionadas, capturaAppsUris
                )
            } else {
                viewModel.registrar(
                    nombre, apellido, email, password, localidad, nroAfiliado,
                    sindicatoSeleccionado!!.uid, fotoCaraUri!!, dniUri!!,
                    appsSeleccionadas, capturaAppsUris
                )
            }
        }
    }
}

/*
 * Collects a union registration request: union data, legal representative details, a
 * representative photo, login email and password, two PDF documents and the set of apps whose
 * workers the union will represent. All form values live in remembered state inside
 * RegistroSindicatoScreen; the submit button checks them in a fixed order and only then hands
 * everything to RegistroSindicatoViewModel.registrar. The view model's isLoading, registroState
 * and errorSolicitud flows are collected as state. A Success result swaps the whole form for a
 * confirmation view, and an Error result is copied into the inline error text. A separate dialog
 * lets the user ask for an unlisted app through solicitarAltaApp, passing the email typed so far.
 */
package com.belvadex.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth

// ─── REGISTRO SINDICATO ──────────────────────────────────────────────────────

@Composable
fun RegistroSindicatoScreen(
    navController: NavHostController,
    sindicatoViewModel: RegistroSindicatoViewModel = viewModel()
) {
    // Each field is held with remember, so it survives recomposition but is lost when the
    // composable leaves composition; an empty string means the field was not filled, which the
    // submit checks test with isBlank.
    var nombreSindicato by remember { mutableStateOf("") }
    var nombreRepresentante by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var telefono by remember { mutableStateOf("") }
    var cuit by remember { mutableStateOf("") }
    var descripcion by remember { mutableStateOf("") }
    // errorMsg also works as a visibility switch: the red message line is drawn only while it is
    // non-empty, and it is written both by local validation and by an Error result from the view
    // model.
    var errorMsg by remember { mutableStateOf("") }
    // The three document URIs stay null until the matching picker returns content; the upload rows
    // show completion only from a null check, and the submit checks refuse to continue while any
    // of them is null.
    var actaUri by remember { mutableStateOf<Uri?>(null) }
    var resolucionUri by remember { mutableStateOf<Uri?>(null) }
    var fotoRepresentanteUri by remember { mutableStateOf<Uri?>(null) }

    // Selector de Apps
    var appsSeleccionadas by remember { mutableStateOf<List<String>>(emptyList()) }
    // Only one category can be open at a time: null means all are collapsed, otherwise it holds
    // the category whose app grid is shown. appsSeleccionadas above stores package names, not
    // display names.
    var categoriaExpandida by remember { mutableStateOf<String?>(null) }

    // Dialogo solicitud app
    var mostrarDialogoSolicitud by remember { mutableStateOf(false) }
    // Draft text of the app request dialog; it is cleared whenever the dialog is closed through
    // dismiss, Cancel or the final close button.
    var nombreAppSolicitud by remember { mutableStateOf("") }
    var descripcionAppSolicitud by remember { mutableStateOf("") }
    // Switches the dialog from its input form to its result view once Send is pressed; it is set
    // locally right after calling the view model, not from a confirmation.
    var solicitudEnviada by remember { mutableStateOf(false) }

    // These collected flows recompose the screen whenever the view model emits; isLoading disables
    // the submit button and replaces its label with a spinner.
    val isLoading by sindicatoViewModel.isLoading.collectAsState()
    val registroState by sindicatoViewModel.registroState.collectAsState()
    // A non-empty errorSolicitud is shown in the dialog in place of the success view after a
    // request is sent.
    val errorSolicitud by sindicatoViewModel.errorSolicitud.collectAsState()

    // Once true, the early return below skips the whole form, so the user sees only the
    // confirmation and the back-to-login button.
    var registroExitoso by remember { mutableStateOf(false) }

    // Escuchar resultado del registro
    LaunchedEffect(registroState) {
        // The effect restarts each time registroState changes to a different value. Success flips
        // to the confirmation view, Error copies its message into errorMsg, and any other state
        // leaves the screen unchanged.
        when (val estado = registroState) {
            is RegistroResult.Success -> registroExitoso = true
            is RegistroResult.Error -> errorMsg = estado.message
            else -> {}
        }
    }

    // GetContent delivers null when the user backs out of the picker, and because the callback
    // assigns the result directly, cancelling also clears a file chosen earlier.
    val actaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> actaUri = uri }
    val resolucionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> resolucionUri = uri }
    val fotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> fotoRepresentanteUri = uri }

    // ─── DIALOGO SOLICITAR ALTA DE APP ───────────────────────────────────────
    if (mostrarDialogoSolicitud) {
        // The dialog has two phases driven by solicitudEnviada. Before sending it shows the name
        // and description fields with Send and Cancel. After sending it shows either the view
        // model's error or a success icon, with a single close button.
        AlertDialog(
            onDismissRequest = { mostrarDialogoSolicitud = false; nombreAppSolicitud = ""; descripcionAppSolicitud = "" },
            confirmButton = {
                if (!solicitudEnviada) {
                    // Sending requires a non-blank app name, checked both by enabled and again
                    // inside onClick. The description may be empty, and the email is whatever the
                    // main form holds at that moment, possibly blank.
                    Button(
                        onClick = {
                            if (nombreAppSolicitud.isNotBlank()) {
                                // Enviar solicitud de alta al administrador
                                sindicatoViewModel.solicitarAltaApp(nombreAppSolicitud, descripcionAppSolicitud, email)
                                // Setting this right after the call flips the dialog to its result
                                // phase at once; whether the success text or errorSolicitud
                                // appears depends on what the view model has published by the next
                                // recomposition.
                                solicitudEnviada = true
                            }
                        },
                        enabled = nombreAppSolicitud.isNotBlank(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = naranjaHero)
                    ) { Text(stringResource(R.string.send_request), color = Color.White) }
                } else {
                    // Close button of the result phase. It resets all dialog state, including
                    // solicitudEnviada, so reopening the dialog starts again at the input phase.
                    Button(
                        onClick = {
                            mostrarDialogoSolicitud = false
                            nombreAppSolicitud = ""
                            descripcionAppSolicitud = ""
                            solicitudEnviada = false
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = naranjaHero)
                    ) { Text(stringResource(R.string.request_sent), color = Color.White, fontWeight = FontWeight.Bold) }
                }
            },
            dismissButton = {
                if (!solicitudEnviada) {
                    // Cancel is offered only before sending; after sending, the close button in
                    // confirmButton or dismissing outside the dialog are the ways out.
                    TextButton(
                        onClick = { mostrarDialogoSolicitud = false; nombreAppSolicitud = ""; descripcionAppSolicitud = "" }
                    ) { Text(stringResource(R.string.cancel), color = textoSecundario) }
                }
            },
            title = {
                Text(stringResource(R.string.request_app_access), color = textoPrimario, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    // An error string takes precedence over the success view, so a failed request
                    // shows only the message.
                    if (solicitudEnviada && errorSolicitud.isNotEmpty()) {
                        Text(errorSolicitud, color = errorRojo, fontSize = 14.sp)
                    } else if (solicitudEnviada) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(Icons.Filled.CheckCircle, null, tint = exitoVerde, modifier = Modifier.size(48.dp))
                            Spacer(Modifier.height(12.dp))
                            Text("Solicitud enviada. El administrador la revisara.", color = textoSecundario, fontSize = 14.sp)
                        }
                    } else {
                        Text(
                            "Si la app que buscas no esta en el listado, podes solicitar que se agregue.",
                            color = textoSecundario, fontSize = 13.sp,
                            modifier = Modifier.padding(bottom = 12.dp)
                        )
                        // Single-line name field; its blank check gates the Send button above.
                        OutlinedTextField(
                            value = nombreAppSolicitud,
                            onValueChange = { nombreAppSolicitud = it },
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            label = { Text(stringResource(R.string.app_name_required), color = textoSecundario) },
                            singleLine = true, shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = textoPrimario, unfocusedTextColor = textoPrimario,
                                focusedContainerColor = superficieCard, unfocusedContainerColor = superficieCard,
                                cursorColor = naranjaHero,
                                focusedBorderColor = naranjaHero, unfocusedBorderColor = bordeCard
                            )
                        )
                        // Optional description, shown in at most two visible lines; its length is
                        // not limited.
                        OutlinedTextField(
                            value = descripcionAppSolicitud,
                            onValueChange = { descripcionAppSolicitud = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.description_optional), color = textoSecundario) },
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = textoPrimario, unfocusedTextColor = textoPrimario,
                                focusedContainerColor = superficieCard, unfocusedContainerColor = superficieCard,
                                cursorColor = naranjaHero,
                                focusedBorderColor = naranjaHero, unfocusedBorderColor = bordeCard
                            ),
                            maxLines = 2
                        )
                    }
                }
            },
            containerColor = superficieCard
        )
    }

    // Confirmation view that replaces the form; it is reached only through a Success
    // registroState.
    if (registroExitoso) {
        Box(
            modifier = Modifier.fillMaxSize().background(fondoOscuro),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(32.dp)) {
                Icon(Icons.Filled.CheckCircle, null, tint = exitoVerde, modifier = Modifier.size(80.dp))
                Spacer(Modifier.height(24.dp))
                Text("Solicitud enviada!", color = textoPrimario, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Tu solicitud fue recibida y sera revisada en 48 horas habiles.",
                    color = textoSecundario, fontSize = 15.sp
                )
                Spacer(Modifier.height(32.dp))
                // Signs the current Firebase user out before going to login. It then navigates
                // with popUpTo(0) inclusive to clear the back stack, so Back does not return to
                // this screen.
                Button(
                    onClick = { FirebaseAuth.getInstance().signOut(); navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } } },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = naranjaHero)
                ) { Text(stringResource(R.string.back_to_login), fontWeight = FontWeight.Bold, color = Color.White) }
            }
        }
        // Returning early means none of the form below is emitted while the confirmation is shown,
        // though its remembered state is kept.
        return
    }

    // The form is one scrolling column; everything, including the expanded app grids, lives inside
    // it, so long category lists simply lengthen the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize().background(fondoOscuro)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = 48.dp, bottom = 32.dp)
    ) {
        Row(modifier = Modifier.padding(bottom = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back pops this destination; since the fields use remember rather than saved state,
            // whatever was typed is discarded with the screen.
            IconButton(
                onClick = { navController.popBackStack() }
            ) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.cd_back), tint = textoPrimario, modifier = Modifier.size(20.dp)) }
            Spacer(modifier = Modifier.width(8.dp))
            Column { Text("Registrar sindicato", color = textoPrimario, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("Tu solicitud sera revisada por el administrador", color = textoSecundario, fontSize = 13.sp) }
        }

        // Each CampoTexto receives the current value and a lambda that writes back into the
        // matching remembered variable.
        SeccionTitulo("Datos del sindicato")
        CampoTexto(nombreSindicato, { nombreSindicato = it }, "Nombre del sindicato", Icons.Filled.AccountBalance)
        // The description is the only multi-line text field in the form and is optional: the
        // submit checks never test it.
        CampoTexto(descripcion, { descripcion = it }, "Descripcion", Icons.Filled.Description, singleLine = false, modifier = Modifier.height(100.dp))
        // CUIT gets a numeric keyboard, but the code only checks that it is not blank; no format
        // or length check is made here.
        CampoTexto(cuit, { cuit = it }, "CUIT del sindicato", Icons.Filled.Badge, KeyboardType.Number)
        Spacer(Modifier.height(8.dp))

        SeccionTitulo("Representante legal")
        CampoTexto(nombreRepresentante, { nombreRepresentante = it }, "Nombre completo", Icons.Filled.Person)
        CampoTexto(telefono, { telefono = it }, "Telefono de contacto", Icons.Filled.Phone, KeyboardType.Phone)
        // The upload row gets only a boolean, so it can show that a photo was chosen but not which
        // one; tapping it again opens the image picker and replaces the earlier choice.
        DocumentoUpload("Foto del representante legal", Icons.Filled.AddAPhoto, fotoRepresentanteUri != null) { fotoLauncher.launch("image/*") }
        Spacer(Modifier.height(8.dp))

        SeccionTitulo("Credenciales de acceso")
        // Email is checked only for blankness at submit; the keyboard type affects input, not
        // validation.
        CampoTexto(email, { email = it }, "Email", Icons.Filled.Email, KeyboardType.Email)
        // The password field is written inline because it needs the show/hide toggle.
        // passwordVisible switches between no transformation and PasswordVisualTransformation,
        // which masks the characters on screen only.
        OutlinedTextField(
            value = password, onValueChange = {password = it},
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            label = { Text("Contraseña", color = textoSecundario) },
            leadingIcon = { Icon(Icons.Filled.Lock, null, tint = textoSecundario) },
            trailingIcon = { TextButton(onClick={passwordVisible=!passwordVisible}) { Text(if(passwordVisible) stringResource(R.string.hide) else stringResource(R.string.show), color=naranjaHero, fontSize=12.sp) } },
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true,
            shape=RoundedCornerShape(12.dp),
            colors=OutlinedTextFieldDefaults.colors(focusedTextColor=textoPrimario,unfocusedTextColor=textoPrimario,focusedContainerColor=superficieCard,unfocusedContainerColor=superficieCard,cursorColor=naranjaHero,focusedBorderColor=naranjaHero,unfocusedBorderColor=bordeCard)
        )
        Spacer(Modifier.height(8.dp))

        SeccionTitulo("Documentacion")
        Text("Adjunta los documentos que avalen que es un sindicato legalmente constituido.", color=textoSecundario, fontSize=13.sp, modifier=Modifier.padding(bottom=12.dp))
        // Both legal documents are limited to PDF by the MIME type passed to GetContent.
        DocumentoUpload("Acta de constitucion", Icons.Filled.UploadFile, actaUri!=null) { actaLauncher.launch("application/pdf") }
        DocumentoUpload("Resolucion ministerial o inscripcion sindical", Icons.Filled.UploadFile, resolucionUri!=null) { resolucionLauncher.launch("application/pdf") }
        Spacer(Modifier.height(16.dp))

        SeccionTitulo("Apps que va a representar")
        Text("Selecciona las apps cuyos trabajadores va a representar este sindicato.", color=textoSecundario, fontSize=13.sp, modifier=Modifier.padding(bottom=12.dp))
        // For each category, its apps are filtered from APPS_TRABAJO, and the count of chosen
        // package names among them drives the highlight and the badge. Example: with two of five
        // apps in a category selected, seleccionadasEnCat is 2, the border and title turn orange
        // and the badge shows 2.
        CATEGORIAS_APPS.forEach { categoria ->
            val appsDeCategoria = APPS_TRABAJO.filter { it.categoria == categoria }
            val seleccionadasEnCat = appsDeCategoria.count { it.packageName in appsSeleccionadas }
            val expandida = categoriaExpandida == categoria

            // Tapping the header toggles this category. If it was open, categoriaExpandida becomes
            // null; otherwise it takes this category, which closes any other open one.
            Box(
                modifier = Modifier.fillMaxWidth().padding(bottom=4.dp)
                    .border(1.dp, if(seleccionadasEnCat>0) naranjaHero else bordeCard, RoundedCornerShape(10.dp))
                    .background(if(seleccionadasEnCat>0) naranjaHero.copy(alpha=0.08f) else superficieCard, RoundedCornerShape(10.dp))
                    .clickable { categoriaExpandida = if(expandida) null else categoria }
                    .padding(horizontal=16.dp, vertical=12.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(categoria, color = if(seleccionadasEnCat>0) naranjaHero else textoPrimario, fontSize=14.sp, fontWeight=FontWeight.SemiBold)
                        // The count badge appears only when at least one app of the category is
                        // selected.
                        if(seleccionadasEnCat>0) {
                            Spacer(Modifier.width(8.dp))
                            Box(Modifier.background(naranjaHero, RoundedCornerShape(20.dp)).padding(horizontal=8.dp,vertical=2.dp)) {
                                Text(seleccionadasEnCat.toString(), color=Color.White, fontSize=11.sp, fontWeight=FontWeight.Bold)
                            }
                        }
                    }
                    Icon(
                        if(expandida) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null,
                        tint = if(seleccionadasEnCat>0) naranjaHero else textoSecundario
                    )
                }
            }

            // Apps of the open category are laid out two per row with chunked(2); five apps give
            // rows of 2, 2 and 1.
            if(expandida) {
                Column(modifier=Modifier.padding(start=8.dp,bottom=8.dp)) {
                    appsDeCategoria.chunked(2).forEach { fila ->
                        Row(
                            modifier=Modifier.fillMaxWidth().padding(bottom=6.dp),
                            horizontalArrangement=Arrangement.spacedBy(6.dp),
                            verticalAlignment=Alignment.Top
                        ) {
                            fila.forEach { app ->
                                val seleccionada = app.packageName in appsSeleccionadas
                                // A click builds a new list with the package name added or
                                // removed, so the state change is observed. Because the in check
                                // decides between plus and minus, a click never adds the same
                                // package name twice.
                                Box(
                                    modifier=Modifier.weight(1f)
                                        .border(1.dp, if(seleccionada) naranjaHero else bordeCard, RoundedCornerShape(8.dp))
                                        .background(if(seleccionada) naranjaHero.copy(alpha=0.15f) else superficieCard, RoundedCornerShape(8.dp))
                                        .clickable { appsSeleccionadas = if(seleccionada) appsSeleccionadas-app.packageName else appsSeleccionadas+app.packageName}
                                        .padding(10.dp),
                                    contentAlignment=Alignment.Center
                                ) {
                                    Row(
                                        verticalAlignment=Alignment.CenterVertically,
                                        horizontalArrangement=Arrangement.Start
                                    ) {
                                        if(seleccionada) {
                                            Icon(Icons.Filled.Check,null,tint=naranjaHero,modifier=Modifier.size(13.dp))
                                            Spacer(Modifier.width(3.dp))
                                        }
                                        Text(app.nombre,
                                            color=if(seleccionada) naranjaHero else textoPrimario,
                                            fontSize=12.sp,
                                            fontWeight=if(seleccionada) FontWeight.Bold else FontWeight.Normal
                                        )
                                    }
                                }
                            }
                            // A lone app in the last row gets an empty weighted box beside it, so
                            // it takes half the width like the others instead of stretching across
                            // the row.
                            if(fila.size==1) Box(Modifier.weight(1f))
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }

        // The summary lists chosen apps in APPS_TRABAJO order, not in the order they were tapped,
        // and its count is the size of appsSeleccionadas.
        if(appsSeleccionadas.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Card(
                modifier=Modifier.fillMaxWidth(),
                shape=RoundedCornerShape(10.dp),
                colors=CardDefaults.cardColors(containerColor=naranjaHero.copy(alpha=0.1f))
            ) {
                Column(modifier=Modifier.padding(12.dp), horizontalAlignment=Alignment.Start) {
                    Text("Apps seleccionadas (${appsSeleccionadas.size})", color=naranjaHero, fontSize=13.sp, fontWeight=FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        APPS_TRABAJO.filter { it.packageName in appsSeleccionadas }.joinToString(", ") { it.nombre },
                        color=textoSecundario, fontSize=12.sp, lineHeight=18.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Opens the request dialog without changing anything in the main form.
        TextButton(
            onClick = { mostrarDialogoSolicitud = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("No encontras tu app? Solicita que se agregue", color = naranjaHero, fontSize = 13.sp)
        }

        // The error line sits above the submit button and shows either the first failed check or
        // the message of a failed registration.
        if (errorMsg.isNotEmpty()) Text(errorMsg, color = errorRojo, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
        Spacer(Modifier.height(24.dp))

        // The when checks run top to bottom and stop at the first failure, so only one message
        // appears at a time. Example: with name and CUIT filled but no representative name,
        // errorMsg becomes the representative message even if the documents are also missing.
        Button(
            onClick = {
                when {
                    nombreSindicato.isBlank() -> errorMsg = "Ingresa el nombre del sindicato"
                    cuit.isBlank() -> errorMsg = "Ingresa el CUIT del sindicato"
                    nombreRepresentante.isBlank() -> errorMsg = "Ingresa el nombre del representante"
                    telefono.isBlank() -> errorMsg = "Ingresa un telefono de contacto"
                    fotoRepresentanteUri == null -> errorMsg = "Adjunta la foto del representante"
                    email.isBlank() || password.isBlank() -> errorMsg = "Completa email y contraseña"
                    actaUri == null -> errorMsg = "Adjunta el acta de constitucion"
                    resolucionUri == null -> errorMsg = "Adjunta la resolucion ministerial"
                    appsSeleccionadas.isEmpty() -> errorMsg = "Selecciona al menos una app"
                    else -> {
                        // Clearing the error before the call keeps an old validation message from
                        // staying visible while the request runs.
                        errorMsg = ""
                        // The !! assertions rely on the earlier branches: reaching else means the
                        // photo, act and resolution URIs have all been checked against null. The
                        // description is passed even when empty.
                        sindicatoViewModel.registrar(
                            nombreSindicato, descripcion, cuit, nombreRepresentante, telefono,
                            email, password, actaUri!!, resolucionUri!!, fotoRepresentanteUri!!, appsSeleccionadas
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !isLoading,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = naranjaHero,
                contentColor = Color.White,
                disabledContainerColor = naranjaHero.copy(alpha = 0.5f)
            )
        ) {
            // While loading, the button is disabled and shows a spinner, which blocks a second
            // submit during the same request.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("Enviar solicitud", fontSize=16.sp,fontWeight=FontWeight.Bold,color=Color.White)
            }
        }
        Spacer(Modifier.height(16.dp))
        // The 48-hour period is only displayed; nothing in this screen measures it.
        Text("Tu solicitud sera revisada en un plazo de 48 horas habiles.", color=textoSecundario,fontSize=12.sp)
    }
}

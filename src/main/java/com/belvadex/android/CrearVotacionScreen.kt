/*
 * Form for a union to call a strike vote. It lists the union's apps as checkboxes, takes the vote
 * duration and the strike's date, time, length and reason, validates them on press and hands a
 * VotacionInput to VotacionViewModel. The app list comes from CrearVotacionFormViewModel. Creation
 * progress, the creation error and the current vote come from VotacionViewModel. After a
 * successful create, a LaunchedEffect watches those flows and navigates to the new vote, removing
 * this form from the back stack. Every field is remembered local state, so values are lost if the
 * screen leaves composition.
 */
package com.belvadex.android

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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun CrearVotacionScreen(
    navController: NavHostController,
    formViewModel: CrearVotacionFormViewModel = viewModel(),
    votacionViewModel: VotacionViewModel = viewModel()
) {
    // Three flows describe loading the app list: the apps themselves, whether loading is in
    // progress, and its error text.
    val apps by formViewModel.appsDisponibles.collectAsState()
    val cargandoApps by formViewModel.cargandoApps.collectAsState()
    val errorApps by formViewModel.errorApps.collectAsState()
    // estado is the vote VotacionViewModel currently knows; the effect below compares its id with
    // idAntes to spot the newly created one.
    val estado by votacionViewModel.estado.collectAsState()
    val isCreando by votacionViewModel.isCreando.collectAsState()
    val errorCrear by votacionViewModel.errorCrear.collectAsState()

    // Prefilled with tomorrow at the current hour
    val manana = remember { Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.MINUTE, 0) }.time }
    // Holds the package names of the ticked apps. A row adds its package only when it is not
    // present and removes it otherwise, so entries stay unique.
    var seleccionadas by remember { mutableStateOf<List<String>>(emptyList()) }
    // Numbers are held as strings so a field can be cleared. Digits-only filtering happens on each
    // edit, and conversion with a fallback happens on submit.
    var duracionVotacion by remember { mutableStateOf("24") }
    // Both strings come from manana with the same patterns the submit handler joins and parses, so
    // the untouched prefilled values parse.
    var fecha by remember { mutableStateOf(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(manana)) }
    var hora by remember { mutableStateOf(SimpleDateFormat("HH:mm", Locale.getDefault()).format(manana)) }
    var duracionHoras by remember { mutableStateOf("24") }
    var duracionMinutos by remember { mutableStateOf("0") }
    var motivo by remember { mutableStateOf("") }
    // This is the local validation message, separate from errorCrear, which comes from the view
    // model; both can show at once.
    var errorMsg by remember { mutableStateOf("") }
    // Set on press; idAntes is the vote already shown then, so only a new one navigates
    var enviado by remember { mutableStateOf(false) }
    var idAntes by remember { mutableStateOf<String?>(null) }

    // Keyed on all four values so it re-runs when any of them changes. Navigation needs a press, a
    // finished request, no error, and an active vote whose id differs from the one shown before
    // the press. For example, if vote A was active and B is created, idAntes holds A's id and the
    // effect fires once estado becomes Activa with B.
    LaunchedEffect(enviado, isCreando, errorCrear, estado) {
        val e = estado
        if (enviado && !isCreando && errorCrear.isEmpty() && e is VotacionEstado.Activa && e.votacion.id != idAntes) {
            // Cleared before navigating, so a later emission of the same state can't navigate a
            // second time.
            enviado = false
            navController.navigate(Screen.Votacion.createRoute(e.votacion.id)) {
                // inclusive removes this form too, so going back from the vote screen skips the
                // filled-in form.
                popUpTo(Screen.CrearVotacion.route) { inclusive = true }
            }
        }
    }

    Scaffold(
        topBar = {
            BarraSuperior("Crear votación", navController)
        },
        containerColor = fondoOscuro
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            SeccionTitulo("Apps afectadas")
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = superficieCard)
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    // The spinner, error and empty texts exclude each other, but the rows below
                    // are drawn regardless, so a message can appear above apps already in the
                    // list.
                    if (cargandoApps) {
                        Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = naranjaHero)
                        }
                    } else if (errorApps.isNotEmpty()) {
                        Text(errorApps, color = errorRojo, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
                    } else if (apps.isEmpty()) {
                        Text("Tu sindicato no tiene apps representadas", color = textoSecundario, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
                    }
                    apps.forEach { app ->
                        val marcada = app.packageName in seleccionadas
                        Row(
                            modifier = Modifier.fillMaxWidth().toggleable(value = marcada, role = Role.Checkbox) {
                                seleccionadas = if (it) seleccionadas + app.packageName else seleccionadas - app.packageName
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(checked = marcada, onCheckedChange = null, modifier = Modifier.padding(8.dp),
                                colors = CheckboxDefaults.colors(checkedColor = naranjaHero, uncheckedColor = textoSecundario, checkmarkColor = Color.White))
                            Spacer(Modifier.width(4.dp))
                            Text(app.nombre, color = textoPrimario, fontSize = 14.sp)
                        }
                    }
                }
            }

            SeccionTitulo("Votación")
            // Non-digits are dropped as they are typed, so only digits or an empty string reach
            // the state. An empty value, or one too long for an Int, becomes 24 at submit because
            // toIntOrNull returns null.
            CampoTexto(duracionVotacion, { duracionVotacion = it.filter(Char::isDigit) }, "Duración de la votación (horas)", Icons.Filled.HourglassEmpty, KeyboardType.Number)

            SeccionTitulo("Paro")
            // Date and time are free text; they are only checked when the button is pressed.
            CampoTexto(fecha, { fecha = it }, "Fecha del paro (dd/MM/yyyy)", Icons.Filled.CalendarToday)
            CampoTexto(hora, { hora = it }, "Hora del paro (HH:mm)", Icons.Filled.Schedule)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CampoTexto(duracionHoras, { duracionHoras = it.filter(Char::isDigit) }, "Duración del paro (horas)", Icons.Filled.Timer, KeyboardType.Number, modifier = Modifier.weight(1f))
                CampoTexto(duracionMinutos, { duracionMinutos = it.filter(Char::isDigit) }, "Minutos", Icons.Filled.Timer, KeyboardType.Number, modifier = Modifier.weight(1f))
            }
            CampoTexto(motivo, { motivo = it }, "Motivo del paro", Icons.Filled.Description, singleLine = false)

            if (errorMsg.isNotEmpty()) Text(errorMsg, color = errorRojo, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            if (errorCrear.isNotEmpty()) Text(errorCrear, color = errorRojo, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))

            Button(
                onClick = {
                    val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).apply { isLenient = false }
                    val fechaParo = try { sdf.parse("${fecha.trim()} ${hora.trim()}") } catch (_: Exception) { null }
                    errorMsg = when {
                        // Only the first failing check is shown: with no app ticked and an empty
                        // reason, only the app message appears. Because the parser is not lenient,
                        // out-of-range fields fail instead of rolling over into the next month.
                        // Any parse exception becomes null and shows the date message.
                        seleccionadas.isEmpty() -> "Seleccioná al menos una app"
                        motivo.isBlank() -> "Ingresá el motivo"
                        fechaParo == null -> "Fecha u hora inválida"
                        else -> ""
                    }
                    if (errorMsg.isEmpty() && fechaParo != null) {
                        // Remembers which vote was shown before this press, so the effect can tell
                        // the new one apart; it is null when nothing is active.
                        idAntes = (estado as? VotacionEstado.Activa)?.votacion?.id
                        // Set before the call, so the effect is armed before the request emits any
                        // state.
                        enviado = true
                        // appsAfectadas is rebuilt from apps rather than from seleccionadas, so a
                        // ticked package no longer in the loaded list is left out. Empty duration
                        // fields fall back to 24 hours for the vote, 24 hours for the strike and 0
                        // minutes. Minutes are passed as typed, so 90 stays 90.
                        votacionViewModel.crearVotacion(
                            VotacionInput(
                                // Ticked apps keep APPS_TRABAJO's order
                                appsAfectadas = apps.map { it.packageName }.filter { it in seleccionadas },
                                duracionVotacionHoras = duracionVotacion.toIntOrNull() ?: 24,
                                fechaParo = fechaParo,
                                duracionParoHoras = duracionHoras.toIntOrNull() ?: 24,
                                duracionParoMinutos = duracionMinutos.toIntOrNull() ?: 0,
                                motivo = motivo.trim()
                            )
                        )
                    }
                },
                enabled = !isCreando,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = naranjaHero)
            ) {
                // While creating, the button is disabled and shows a spinner, so a second submit
                // can't be sent.
                if (isCreando) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Convocar votación", fontWeight = FontWeight.Bold, color = Color.White)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

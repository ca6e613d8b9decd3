/*
 * Names each navigation destination by its route string, one singleton object per screen. Routes
 * with braces are templates whose placeholders are filled by the matching createRoute.
 */
package com.belvadex.android

sealed class Screen(val route: String) {
    object Onboarding : Screen("onboarding")
    object Login : Screen("login")
    object RegistroSindicato : Screen("registro_sindicato")
    /**
     * The query-string form lets sindicatoId be left out, and createRoute with no argument fills
     * it with the default empty string.
     */
    object RegistroAfiliado : Screen("registro_afiliado?sindicatoId={sindicatoId}") {
        fun createRoute(sindicatoId: String = "") = "registro_afiliado?sindicatoId=$sindicatoId"
    }
    object Rol : Screen("rol")
    object Afiliados : Screen("afiliados")
    object HomeSindicato : Screen("home_sindicato")
    object HomeAfiliado : Screen("home_afiliado")
    /**
     * For example, createRoute("42") yields "votacion/42", which matches this template with
     * votacionId set to 42.
     */
    object Votacion : Screen("votacion/{votacionId}") {
        fun createRoute(id: String) = "votacion/$id"
    }
    object CrearVotacion : Screen("crear_votacion")
    object ParoActivo : Screen("paro_activo/{paroId}") {
        fun createRoute(id: String) = "paro_activo/$id"
    }
    object PerfilSindicato : Screen("perfil_sindicato")
    object PerfilAfiliado : Screen("perfil_afiliado")
    object Suscripcion : Screen("suscripcion")
    object PerfilSindicatoEdit : Screen("perfil_sindicato_edit")
    object PanelAdmin : Screen("panel_admin")
}

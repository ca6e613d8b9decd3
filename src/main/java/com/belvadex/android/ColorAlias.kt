/*
 * Each alias is a top-level val initialised from the matching palette constant, so screens can use
 * either spelling for the same colour.
 */
package com.belvadex.android

// The palette of Color.kt under the lower camel case names most screens read (a file of its own,
// so the JVM getters of the two names don't clash).
val naranjaHero     = NaranjaHero
val amarilloNeon    = AmarilloNeon
val fondoOscuro     = FondoOscuro
val superficieCard  = SuperficieCard
val bordeCard       = BordeCard
val textoPrimario   = TextoPrimario
val textoSecundario = TextoSecundario
val errorRojo       = ErrorRojo
val exitoVerde      = ExitoVerde
val textoBoton      = TextoBoton

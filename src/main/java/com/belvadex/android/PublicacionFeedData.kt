/*
 * Carries the same fields as PublicacionData plus miReaccion, which also defaults to an empty
 * string.
 */
package com.belvadex.android

data class PublicacionFeedData(
    val id: String         = "",
    val texto: String      = "",
    val fecha: String      = "",
    val pulgares: Int      = 0,
    val negativos: Int     = 0,
    val mediaUrl: String   = "",
    val mediaType: String  = "",
    val miReaccion: String = ""
)

/*
 * Plain record whose empty and zero defaults allow construction with no arguments.
 */
package com.belvadex.android

data class PublicacionData(
    val id: String    = "",
    val texto: String = "",
    val fecha: String = "",
    val pulgares: Int  = 0,
    val negativos: Int = 0,
    val mediaUrl: String  = "",
    val mediaType: String = ""
)

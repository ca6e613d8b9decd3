/*
 * Two-way outcome: singleton Success, or Error carrying a message string.
 */
package com.belvadex.android

sealed class RegistroAfiliadoResult {
    object Success : RegistroAfiliadoResult()
    data class Error(val message: String) : RegistroAfiliadoResult()
}

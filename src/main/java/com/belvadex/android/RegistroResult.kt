/*
 * Two-way outcome: singleton Success, or Error carrying a message string.
 */
package com.belvadex.android

sealed class RegistroResult {
    object Success : RegistroResult()
    data class Error(val message: String) : RegistroResult()
}
